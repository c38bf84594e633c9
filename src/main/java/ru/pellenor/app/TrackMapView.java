/*
 * Draws a recorded track over OpenStreetMap tiles. setTrack loads the track's points from the
 * store, and onDraw projects them to Web Mercator, picks a zoom that fits them, paints the
 * covering tiles and then the path and end marker. Tiles come from tile(), which checks a memory
 * cache, then a disk cache, and otherwise starts a download on a three-thread pool. Finished
 * downloads are posted back to the UI thread, where they update the cache, the loading set and
 * retryAfter and trigger a redraw. onDetachedFromWindow shuts the pool down.
 */
package ru.pellenor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.LruCache;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TrackMapView extends View {
  /**
   * Colour of the inner track stroke and the end-marker fill.
   */
  private static final int ORANGE = Color.rgb(255, 74, 0);
  /**
   * Seven days in milliseconds; disk tiles older than this are still shown but downloaded again.
   */
  private static final long TILE_AGE_MS = 7L * 24 * 60 * 60 * 1000;

  private final TrackStore store;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * With the default sizeOf of one per entry, at most 24 decoded bitmaps stay in memory.
   */
  private final LruCache<String, Bitmap> tiles = new LruCache<>(24);
  /**
   * Keys whose download is in flight; only changed on the UI thread, in tile() and in posted
   * runnables.
   */
  private final Set<String> loading = new HashSet<>();
  /**
   * Per tile key, the wall-clock time before which a failed download is not tried again.
   */
  private final Map<String, Long> retryAfter = new HashMap<>();
  private final ExecutorService network = Executors.newFixedThreadPool(3);
  private final float density;
  private final File cacheDir;

  private String trackId;
  /**
   * -1 never equals a real point count, so the first track is always loaded.
   */
  private int pointCount = -1;
  private List<TrackStore.Point> points;

  TrackMapView(Context context, TrackStore store) {
    super(context);
    this.store = store;
    this.density = getResources().getDisplayMetrics().density;
    this.cacheDir = new File(context.getCacheDir(), "osm_tiles");
    cacheDir.mkdirs();
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  void setTrack(TrackStore.Track track) {
    if (track == null) return;
    // Points are reread only when the track id or its point count differs from the last load.
    if (track.id.equals(trackId) && track.points == pointCount) return;
    trackId = track.id;
    pointCount = track.points;
    points = store.readPoints(track.id);
    invalidate();
  }

  @Override protected void onDetachedFromWindow() {
    // Interrupts running downloads and drops queued ones when the view leaves the window.
    network.shutdownNow();
    super.onDetachedFromWindow();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    canvas.drawColor(Color.WHITE);
    // With no points, nothing can be projected, so only a waiting message and the attribution are
    // drawn.
    if (points == null || points.isEmpty()) {
      paint.setColor(Color.BLACK);
      paint.setTextSize(17 * density);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      canvas.drawText("ОЖИДАЕМ GPS…", 20 * density, height / 2f, paint);
      drawAttribution(canvas);
      return;
    }

    // One tile in screen pixels, so a 256-pixel tile is drawn at 256 density-independent pixels.
    float tile = 256 * density;
    // Mercator coordinates lie in 0..1, so these inverted starting bounds are replaced by the
    // first point.
    double minX = 1, minY = 1, maxX = 0, maxY = 0;
    for (TrackStore.Point point : points) {
      double x = mercatorX(point.lon);
      double y = mercatorY(point.lat);
      minX = Math.min(minX, x); maxX = Math.max(maxX, x);
      minY = Math.min(minY, y); maxY = Math.max(maxY, y);
    }
    float pad = 72 * density;
    // Largest zoom (17 down to 3) at which the whole track fits inside the padded view.
    int zoom = 17;
    while (zoom > 3) {
      double worldWidth = (maxX - minX) * (1 << zoom) * tile;
      double worldHeight = (maxY - minY) * (1 << zoom) * tile;
      // Example with tile 256, width 1080 and pad 72 (limit 1008) and an x span of 0.001: zoom 12
      // gives 1048.6, too wide, so zoom 11 gives 524.3 and stops. A single point has span 0 and
      // stays at 17.
      if (!(worldWidth > Math.max(1, width - pad)) && !(worldHeight > Math.max(1, height - pad))) break;
      zoom--;
    }
    double worldSize = (1 << zoom) * tile;
    double centerX = (minX + maxX) / 2;
    double centerY = (minY + maxY) / 2;
    // World-pixel position of the view's top-left corner, chosen so the centre of the track bounds
    // lands in the middle of the view.
    double left = centerX * worldSize - width / 2f;
    double top = centerY * worldSize - height / 2f;
    // Tile indices are clamped to 0..2^zoom-1, so no tiles are requested outside the grid and the
    // map does not wrap.
    int firstTileX = Math.max(0, (int) Math.floor(left / tile));
    int firstTileY = Math.max(0, (int) Math.floor(top / tile));
    int lastTileX = Math.min((1 << zoom) - 1, (int) Math.floor((left + width) / tile));
    int lastTileY = Math.min((1 << zoom) - 1, (int) Math.floor((top + height) / tile));

    for (int y = firstTileY; y <= lastTileY; y++) {
      for (int x = firstTileX; x <= lastTileX; x++) {
        float drawX = (float) (x * tile - left);
        float drawY = (float) (y * tile - top);
        // The key also names the disk file, so it must stay unique per zoom and tile coordinates.
        String key = zoom + "-" + x + "-" + y;
        Bitmap image = tile(key, zoom, x, y);
        if (image != null) {
          paint.setColor(Color.WHITE);
          canvas.drawBitmap(image, null, new RectF(drawX, drawY, drawX + tile, drawY + tile), paint);
        } else {
          paint.setColor(0xffeeeeee);
          canvas.drawRect(drawX, drawY, drawX + tile, drawY + tile, paint);
          paint.setColor(0xffdddddd);
          paint.setStyle(Paint.Style.STROKE);
          canvas.drawRect(drawX, drawY, drawX + tile, drawY + tile, paint);
          paint.setStyle(Paint.Style.FILL);
        }
      }
    }

    Path path = new Path();
    int previousSegment = -1;
    for (TrackStore.Point point : points) {
      float x = (float) (mercatorX(point.lon) * worldSize - left);
      float y = (float) (mercatorY(point.lat) * worldSize - top);
      // A change of segment starts a new subpath, so separate segments are not joined by a line.
      if (point.segment != previousSegment) path.moveTo(x, y); else path.lineTo(x, y);
      previousSegment = point.segment;
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setColor(Color.BLACK);
    // The wider black stroke under the orange one leaves a 1.5-density-pixel outline on each side.
    paint.setStrokeWidth(8 * density);
    canvas.drawPath(path, paint);
    paint.setColor(ORANGE);
    paint.setStrokeWidth(5 * density);
    canvas.drawPath(path, paint);
    paint.setStyle(Paint.Style.FILL);

    // The marker sits on the last point, the newest position in the list.
    TrackStore.Point last = points.get(points.size() - 1);
    float markerX = (float) (mercatorX(last.lon) * worldSize - left);
    float markerY = (float) (mercatorY(last.lat) * worldSize - top);
    paint.setColor(Color.BLACK);
    canvas.drawCircle(markerX, markerY, 10 * density, paint);
    paint.setColor(ORANGE);
    canvas.drawCircle(markerX, markerY, 7 * density, paint);
    drawAttribution(canvas);
  }

  // Memory cache first, then disk cache; a stale disk tile is still shown while a fresh copy downloads.
  private Bitmap tile(String key, int zoom, int x, int y) {
    Bitmap cached = tiles.get(key);
    if (cached != null) return cached;
    File file = new File(cacheDir, key + ".png");
    if (file.exists()) {
      cached = BitmapFactory.decodeFile(file.getAbsolutePath());
      if (cached != null) {
        tiles.put(key, cached);
        // A fresh disk tile is returned without a download; a stale one falls through so it is
        // shown while being refreshed.
        if (System.currentTimeMillis() - file.lastModified() <= TILE_AGE_MS) return cached;
      }
    }
    // Skips the download while the retry pause runs or when add returns false because the key is
    // already loading.
    if (System.currentTimeMillis() < retryAfter.getOrDefault(key, 0L) || !loading.add(key)) return cached;
    network.execute(() -> {
      HttpURLConnection connection = null;
      boolean loaded = false;
      try {
        URL url = new URL(String.format(Locale.US, "https://tile.openstreetmap.org/%d/%d/%d.png", zoom, x, y));
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "TrackApp-Android/0.2 (+https://tracker.example)");
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        // Non-200 responses end the task early; the finally block still records the failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        // Writing to a temp file and renaming means a partial download never takes the final name
        // read by tile().
        File temp = new File(cacheDir, key + ".tmp");
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
        if (!temp.renameTo(file)) temp.delete();
        Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (image != null) {
          loaded = true;
          // Posted to the UI thread, where invalidate must run, so the next draw picks the bitmap
          // up from the cache.
          post(() -> {
            tiles.put(key, image);
            invalidate();
          });
        }
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
        // Copied into an effectively final local so the posted lambda can read it.
        boolean success = loaded;
        // A failed download is not retried for a minute.
        post(() -> {
          // Clearing the key lets a later draw request the tile again.
          loading.remove(key);
          if (!success) retryAfter.put(key, System.currentTimeMillis() + 60_000);
        });
      }
    });
    // Returns the stale bitmap or null, so onDraw shows the old tile or the placeholder until the
    // download is posted.
    return cached;
  }

  private void drawAttribution(Canvas canvas) {
    String text = "© OpenStreetMap contributors";
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextSize(10 * density);
    float width = paint.measureText(text);
    float x = getWidth() - width - 8 * density;
    float y = getHeight() - 5 * density;
    paint.setColor(Color.WHITE);
    // A white box from just left of and above the text to the view's bottom-right corner keeps the
    // text readable over tiles.
    canvas.drawRect(x - 4 * density, y - 12 * density, getWidth(), getHeight(), paint);
    paint.setColor(Color.BLACK);
    canvas.drawText(text, x, y, paint);
  }

  // Web Mercator x in the range 0..1.
  private static double mercatorX(double longitude) {
    // Example: longitude -180 maps to 0, 0 to 0.5, and 180 to 1.
    return (longitude + 180) / 360;
  }

  // Web Mercator y in the range 0..1, latitude clamped to the projection's limits.
  private static double mercatorY(double latitude) {
    // Clamping to ±85.05112878 keeps y within 0..1 and avoids the infinity at the poles; latitude
    // 0 gives log(0 + 1) = 0, so y = 0.5.
    latitude = Math.max(-85.05112878, Math.min(85.05112878, latitude));
    double rad = Math.toRadians(latitude);
    return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2;
  }
}
