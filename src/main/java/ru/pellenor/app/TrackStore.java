/*
 * Stores GPS recordings in a "tracks" folder in app-private storage, keeping one JSON metadata
 * file and one CSV point log per track, both named by the track id. create makes and saves a
 * recording Track. addPoint filters each Location, appends an accepted fix to the CSV, updates the
 * Track's last position and distance, then rewrites its metadata, so the Track object passed in is
 * the state shared across calls. load, list and readPoints read these files back, exportGpx turns
 * the CSV into a GPX 1.1 track split by segment number, and delete removes all three files.
 */
package ru.pellenor.app;

import android.content.Context;
import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class TrackStore {
    static final String PREFS = "recording";
    static final String ACTIVE_ID = "active_id";

    /**
     * One stored fix as readPoints returns it, keeping only the coordinates and the segment
     * number; time, elevation and accuracy stay in the CSV.
     */
    static class Point {
        final double lat; final double lon; final int segment;
        Point(double lat, double lon, int segment) {
            this.lat = lat;
            this.lon = lon;
            this.segment = segment;
        }
    }

    private final File root;
    TrackStore(Context c) {
        // The constructor throws if the directory is missing and cannot be made, so every later
        // method can assume root exists.
        root = new File(c.getFilesDir(), "tracks");
        if (!root.exists() && !root.mkdirs()) throw new IllegalStateException("Cannot create track directory");
    }

    /**
     * Mutable metadata of one recording; all times are epoch milliseconds, and a zero end or pause
     * start means that value is not set.
     */
    static class Track {
        String id;
        long startedAtMs;
        long endedAtMs;
        long pausedMs;
        long pauseStartedAtMs;
        long lastAtMs;
        String status;
        int segment;
        int points;
        double lastLat;
        double lastLon;
        float lastAccuracyM;
        double distanceM;
        String sportType;
        /**
         * Elapsed active time up to now, or up to endedAtMs once set, minus closed pauses and any
         * pause still open. Example: start 1000, now 61000, pausedMs 5000 and a pause open since
         * 50000 give 61000 - 1000 - 5000 - 11000 = 44000.
         */
        long durationMs(long now) {
            long e = endedAtMs > 0 ? endedAtMs : now;
            long currentPause = pauseStartedAtMs > 0 ? Math.max(0, e - pauseStartedAtMs) : 0;
            return Math.max(0, e - startedAtMs - pausedMs - currentPause);
        }
    }

    Track create(String sport) throws Exception {
        Track t = new Track();
        // The id is the creation millis, a dash and the first 8 hex characters of a random UUID,
        // which is exactly the shape load and readPoints accept.
        t.id = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
        t.startedAtMs = System.currentTimeMillis();
        t.status = "recording";
        t.sportType = SportTypes.contains(sport) ? sport : SportTypes.DEFAULT;
        // Saved at once so the new recording appears in list before any point arrives.
        save(t);
        return t;
    }

    Track load(String id) {
        // The id becomes part of a file name, so anything not shaped like a created id is refused
        // before a path is built.
        if (id == null || !id.matches("[0-9]+-[a-f0-9]{8}")) return null;
        File f = meta(id);
        if (!f.exists()) return null;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            Track t = new Track();
            t.id = id;
            // With the org.json opt methods, a missing key reads as zero for the long and int
            // fields and as NaN for the double ones.
            t.startedAtMs = o.optLong("startedAtMs");
            t.endedAtMs = o.optLong("endedAtMs");
            t.pausedMs = o.optLong("pausedMs");
            t.pauseStartedAtMs = o.optLong("pauseStartedAtMs");
            t.lastAtMs = o.optLong("lastAtMs");
            t.lastLat = o.optDouble("lastLat");
            t.lastLon = o.optDouble("lastLon");
            t.lastAccuracyM = (float) o.optDouble("lastAccuracyM");
            t.distanceM = o.optDouble("distanceM");
            t.points = o.optInt("points");
            t.segment = o.optInt("segment");
            // A file without a status counts as finished, and an unknown sport falls back to the
            // default.
            t.status = o.optString("status", "finished");
            t.sportType = o.optString("sportType", SportTypes.DEFAULT);
            if (!SportTypes.contains(t.sportType)) t.sportType = SportTypes.DEFAULT;
            return t;
        } catch (Exception ignored) {
            return null;
        }
    }

    void save(Track t) throws Exception {
        JSONObject o = new JSONObject();
        o.put("startedAtMs", t.startedAtMs);
        o.put("endedAtMs", t.endedAtMs);
        o.put("pausedMs", t.pausedMs);
        o.put("pauseStartedAtMs", t.pauseStartedAtMs);
        o.put("lastAtMs", t.lastAtMs);
        o.put("lastLat", t.lastLat);
        o.put("lastLon", t.lastLon);
        o.put("lastAccuracyM", t.lastAccuracyM);
        o.put("distanceM", t.distanceM);
        o.put("points", t.points);
        o.put("segment", t.segment);
        o.put("status", t.status);
        o.put("sportType", t.sportType);
        // The JSON is written and synced to a temporary file first and only then moved over the
        // real one, so a crash while writing leaves the earlier metadata file whole.
        File tmp = new File(root, t.id + ".json.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        Files.move(tmp.toPath(), meta(t.id).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    boolean addPoint(Track t, Location loc) throws Exception {
        // Only tracks in recording status take points, and fixes with no accuracy or an accuracy
        // radius above 60 m are dropped.
        if (!"recording".equals(t.status) || !loc.hasAccuracy() || loc.getAccuracy() > 60) return false;
        long ts = loc.getTime();
        long now = System.currentTimeMillis();
        // Timestamps must increase strictly, may run at most 10 s ahead of the device clock, and
        // may be at most one minute earlier than the start.
        if (ts <= t.lastAtMs || ts > now + 10_000 || ts < t.startedAtMs - 60_000) return false;
        // The first point has no predecessor, so it is kept without speed or distance checks.
        if (t.lastAtMs > 0) {
            float[] d = new float[1];
            Location.distanceBetween(t.lastLat, t.lastLon, loc.getLatitude(), loc.getLongitude(), d);
            long deltaMs = ts - t.lastAtMs;
            // An implied speed above 45 m/s rejects the fix as a jump; for example, 100 m in 2000
            // ms is 50 m/s and is dropped.
            if (deltaMs <= 0 || (d[0] / (deltaMs / 1000f)) > 45f) return false;
            // A move shorter than the mean of both accuracy radii, and never shorter than 4 m,
            // counts as noise: with radii 10 and 6 the bar is 8 m, so a 7 m step is ignored and
            // the last point stays unchanged.
            if (d[0] < Math.max(4f, (t.lastAccuracyM + loc.getAccuracy()) / 2f)) return false;
            t.distanceM += d[0];
        }
        String ele = loc.hasAltitude() ? String.format(Locale.US, "%.2f", loc.getAltitude()) : "";
        // Each row holds time, latitude, longitude, elevation or an empty field, accuracy and
        // segment, which are the six fields readPoints and exportGpx both require.
        String row = String.format(Locale.US, "%d,%.8f,%.8f,%s,%.1f,%d\n",
            ts, loc.getLatitude(), loc.getLongitude(), ele, loc.getAccuracy(), t.segment);
        // The row is appended and synced before the in-memory Track advances, so the metadata
        // saved next never counts a point the CSV lacks.
        try (FileOutputStream out = new FileOutputStream(pointsFile(t.id), true)) {
            out.write(row.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        t.lastAtMs = ts;
        t.lastLat = loc.getLatitude();
        t.lastLon = loc.getLongitude();
        t.lastAccuracyM = loc.getAccuracy();
        t.points++;
        save(t);
        return true;
    }

    File gpxFile(String id) {
        return new File(root, id + ".gpx");
    }

    List<Point> readPoints(String id) {
        List<Point> out = new ArrayList<>();
        // An invalid id gives an empty list, as does a missing file.
        File f = id == null || !id.matches("[0-9]+-[a-f0-9]{8}") ? null : pointsFile(id);
        if (f == null || !f.exists()) return out;
        try (BufferedReader r = reader(f)) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] a = line.split(",", -1);
                // Rows without exactly six fields are skipped; a parse error ends the loop, and
                // the points read so far are returned.
                if (a.length == 6) out.add(new Point(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Integer.parseInt(a[5])));
            }
        } catch (Exception ignored) { }
        return out;
    }

    void delete(String id) throws Exception {
        // Deletion goes ahead only when the metadata loads, so the files of an unreadable track
        // are left in place.
        Track t = load(id);
        if (t == null) return;
        Files.deleteIfExists(gpxFile(id).toPath());
        Files.deleteIfExists(pointsFile(id).toPath());
        Files.deleteIfExists(meta(id).toPath());
    }

    File exportGpx(Track t) throws Exception {
        File out = gpxFile(t.id);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8);
             BufferedReader r = reader(pointsFile(t.id))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            w.write("<gpx version=\"1.1\" creator=\"PELLENOR Android\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>PELLENOR ");
            w.write(SportTypes.label(t.sportType)); w.write(" "); w.write(Instant.ofEpochMilli(t.startedAtMs).toString()); w.write("</name>");
            // segment starts at -1 so the first row always opens a trkseg; each change of number
            // closes the open one and opens another, so segments 0, 0, 1 yield two trkseg elements
            // of two points and one point.
            int segment = -1; String line;
            while ((line = r.readLine()) != null) {
                String[] a = line.split(",");
                if (a.length != 6) continue;
                int s = Integer.parseInt(a[5]);
                if (s != segment) {
                    if (segment >= 0) w.write("</trkseg>");
                    w.write("<trkseg>");
                    segment = s;
                }
                // Coordinates and elevation are copied as the CSV text, and the time is written as
                // an ISO-8601 instant.
                w.write("<trkpt lat=\""); w.write(a[1]); w.write("\" lon=\""); w.write(a[2]); w.write("\">");
                if (!a[3].isEmpty()) { w.write("<ele>"); w.write(a[3]); w.write("</ele>"); }
                w.write("<time>"); w.write(Instant.ofEpochMilli(Long.parseLong(a[0])).toString()); w.write("</time></trkpt>");
            }
            if (segment >= 0) w.write("</trkseg>");
            w.write("</trk></gpx>");
        }
        return out;
    }

    List<Track> list() {
        // Only names ending in .json pass the filter, so leftover .json.tmp files from save are
        // not listed.
        File[] files = root.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return Collections.emptyList();
        List<Track> tracks = new ArrayList<>();
        for (File f : files) {
            Track t = load(f.getName().replace(".json", ""));
            if (t != null) tracks.add(t);
        }
        // Newest recording first.
        tracks.sort((a,b) -> Long.compare(b.startedAtMs, a.startedAtMs));
        return tracks;
    }

    private File meta(String id) { return new File(root, id + ".json"); }
    private File pointsFile(String id) { return new File(root, id + ".csv"); }
    private BufferedReader reader(File f) throws Exception {
        // Opening for reading creates the file if it is missing, which lets callers read a track
        // that has no points yet.
        if (!f.exists()) f.createNewFile();
        return new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
    }
}
