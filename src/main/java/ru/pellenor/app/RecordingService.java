/*
 * Records a single active track as a foreground location service. Start, pause, resume and stop
 * arrive as intent actions to onStartCommand, which reloads the active track from the id kept in
 * shared preferences. While the track status is "recording", GPS and network fixes go to
 * onLocationChanged, which hands them to TrackStore.addPoint and refreshes the notification when a
 * point is kept. State changes are saved through TrackStore and announced with an app-only
 * ACTION_CHANGED broadcast. Stopping closes any open pause, marks the track finished, clears the
 * active id and exports GPX.
 */
package ru.pellenor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

public class RecordingService extends Service implements LocationListener {
  static final String ACTION_START = "ru.pellenor.app.START";
  static final String ACTION_PAUSE = "ru.pellenor.app.PAUSE";
  static final String ACTION_RESUME = "ru.pellenor.app.RESUME";
  static final String ACTION_STOP = "ru.pellenor.app.STOP";
  static final String ACTION_CHANGED = "ru.pellenor.app.CHANGED";
  static final String EXTRA_SPORT_TYPE = "sport_type";
  private static final String CHANNEL = "recording";
  private static final int NOTIFICATION_ID = 1001;

  private TrackStore store;
  private LocationManager locations;
  private TrackStore.Track track;

  @Override
  public void onCreate() {
    super.onCreate();
    store = new TrackStore(this);
    locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Запись поездки", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Показывает, что RIDELOG записывает маршрут");
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system restarts a sticky service with a null intent, which is treated as a start. The
    // saved active track is then reloaded rather than a new one created.
    String action = intent == null ? ACTION_START : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      finish();
      return START_NOT_STICKY;
    }
    try {
      SharedPreferences preferences = getSharedPreferences(TrackStore.PREFS, MODE_PRIVATE);
      // The track is re-read from storage on every command instead of trusting the field, so
      // commands work on the last saved state.
      track = store.load(preferences.getString(TrackStore.ACTIVE_ID, null));
      if (track == null) {
        // With no active track, only START creates one; a stray PAUSE or RESUME just stops the
        // service.
        if (!ACTION_START.equals(action)) { stopSelf(); return START_NOT_STICKY; }
        track = store.create(intent == null ? SportTypes.DEFAULT : intent.getStringExtra(EXTRA_SPORT_TYPE));
        // commit writes synchronously, so the new id is stored before the service goes foreground.
        preferences.edit().putString(TrackStore.ACTIVE_ID, track.id).commit();
      }
      // Android Q added the typed startForeground overload, and the location type is declared
      // there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(NOTIFICATION_ID, notification());

      // Transitions apply only from the matching state, so a repeated PAUSE or RESUME leaves the
      // track unchanged.
      if (ACTION_PAUSE.equals(action) && "recording".equals(track.status)) {
        track.status = "paused";
        track.pauseStartedAtMs = System.currentTimeMillis();
        store.save(track);
      } else if (ACTION_RESUME.equals(action) && "paused".equals(track.status)) {
        // Example: a track paused at t and resumed 90 s later adds 90000 ms to pausedMs.
        track.pausedMs += System.currentTimeMillis() - track.pauseStartedAtMs;
        // Each resume bumps the segment counter, for example from 0 to 1 after the first pause.
        track.pauseStartedAtMs = 0; track.lastAtMs = 0; track.segment += 1; track.status = "recording";
        store.save(track);
      }
      updateLocationRequests();
      getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
      changed();
    } catch (Exception error) {
      Log.e("RIDELOG", "Cannot start recording", error);
      stopSelf(); return START_NOT_STICKY;
    }
    return START_STICKY;
  }

  private void updateLocationRequests() {
    // Old requests are dropped first. After a pause no listener remains, and after a resume fresh
    // ones are registered without duplicates.
    locations.removeUpdates(this);
    if (track == null || !"recording".equals(track.status)) return;
    // Without fine-location permission nothing is requested, yet the track stays "recording" and
    // no points arrive.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
    // GPS is asked for every 2 s or 2 m and network for every 5 s or 10 m. Both may run, and fixes
    // from either reach onLocationChanged on the main thread.
    if (locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 2, this, Looper.getMainLooper());
    if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this, Looper.getMainLooper());
  }

  @Override public void onLocationChanged(Location location) {
    if (track == null) return;
    try {
      // addPoint reports whether the point was kept, and only then are the notification and
      // listeners updated. Errors are logged and the service keeps running.
      if (store.addPoint(track, location)) { getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification()); changed(); }
    } catch (Exception error) { Log.e("RIDELOG", "Cannot save track point", error); }
  }

  private Notification notification() {
    Intent open = new Intent(this, MainActivity.class); open.putExtra("show_recording", true);
    PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String title = track != null && "paused".equals(track.status) ? "Запись на паузе" : "Записываем: " + SportTypes.label(track == null ? SportTypes.DEFAULT : track.sportType);
    // Locale.US keeps a dot separator. For example, distanceM 12345 shows as "12.35 км".
    String text = track == null ? "RIDELOG" : String.format(Locale.US, "%.2f км · %d точек", track.distanceM / 1000.0, track.points);
    return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_recording).setContentTitle(title).setContentText(text).setOngoing(true).setContentIntent(content).build();
  }

  private void finish() {
    locations.removeUpdates(this);
    try {
      SharedPreferences preferences = getSharedPreferences(TrackStore.PREFS, MODE_PRIVATE);
      track = store.load(preferences.getString(TrackStore.ACTIVE_ID, null));
      if (track != null) {
        track.endedAtMs = System.currentTimeMillis();
        // Stopping while paused counts the open pause too: a stop 60 s after pausing adds 60000
        // ms.
        if (track.pauseStartedAtMs > 0) { track.pausedMs += track.endedAtMs - track.pauseStartedAtMs; track.pauseStartedAtMs = 0; }
        track.status = "finished"; store.save(track);
        // The active id is cleared before the export, so the next START creates a new track even
        // if exportGpx throws.
        preferences.edit().remove(TrackStore.ACTIVE_ID).commit();
        store.exportGpx(track);
      }
    } catch (Exception error) { Log.e("RIDELOG", "Cannot finish recording", error); }
    // The broadcast and shutdown still run when loading or saving failed.
    changed();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * setPackage limits delivery to receivers in this app.
   */
  private void changed() { sendBroadcast(new Intent(ACTION_CHANGED).setPackage(getPackageName())); }

  @Override public void onDestroy() {
    // This covers shutdowns via stopSelf that never go through finish.
    locations.removeUpdates(this);
    super.onDestroy();
  }

  /**
   * Binding is refused, so the service is controlled only through start intents.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
