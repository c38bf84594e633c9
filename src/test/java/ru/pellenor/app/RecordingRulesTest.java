/*
 * Checks, under Robolectric, which location fixes TrackStore accepts into a track, how a track's
 * duration leaves out paused time, and how SportTypes maps codes to labels. In the first test each
 * fix is judged against the state that earlier accepted fixes leave behind, such as the last time
 * and position, so the order of the calls matters.
 */
package ru.pellenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TrackStore's point filters and duration, and the sport types. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
    /**
     * Builds a gps fix at a fixed longitude. Any accuracy of 0 or less leaves accuracy unset,
     * which is how the "no accuracy" case is made.
     */
    private static Location fix(double latitude, long time, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        location.setTime(time);
        if (accuracy > 0) location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void addPointKeepsOnlyPlausibleFixes() throws Exception {
        TrackStore store = new TrackStore(RuntimeEnvironment.getApplication());
        TrackStore.Track track = store.create("Run");
        long now = System.currentTimeMillis();
        assertFalse("no accuracy", store.addPoint(track, fix(55.75, now, 0)));
        assertFalse("too inaccurate", store.addPoint(track, fix(55.75, now, 61)));
        assertFalse("from the future", store.addPoint(track, fix(55.75, now + 11_000, 5)));
        assertFalse("before the start", store.addPoint(track, fix(55.75, track.startedAtMs - 61_000, 5)));
        // The first accepted fix, 10 s in the past. The time, speed and jitter checks below all
        // compare against it.
        assertTrue(store.addPoint(track, fix(55.75, now - 10_000, 5)));
        assertFalse("time must move on", store.addPoint(track, fix(55.7502, now - 10_000, 5)));
        // 0.0009° of latitude is about 100 m covered in 2 s, roughly 50 m/s.
        assertFalse("faster than 45 m/s", store.addPoint(track, fix(55.7509, now - 8_000, 5)));
        // 0.00002° is about 2.2 m, which is less than the 10 m accuracy the fix reports.
        assertFalse("jitter below the accuracy", store.addPoint(track, fix(55.75002, now - 8_000, 10)));
        // 0.0002° is about 22.3 m in 2 s, roughly 11 m/s. That is accepted, and it is the distance
        // checked below.
        assertTrue(store.addPoint(track, fix(55.7502, now - 8_000, 5)));
        assertEquals(2, track.points);
        assertEquals(22.3, track.distanceM, 0.3);
        assertEquals(2, store.readPoints(track.id).size());
        track.status = "paused";
        // A paused track takes no points, and reloading it shows the stored count is still 2.
        assertFalse("paused", store.addPoint(track, fix(55.7504, now - 6_000, 5)));
        assertEquals(2, store.load(track.id).points);
    }

    @Test
    public void durationLeavesPausesOut() {
        TrackStore.Track track = new TrackStore.Track();
        track.startedAtMs = 0;
        track.pausedMs = 60_000;
        track.pauseStartedAtMs = 540_000;
        // Worked through: 600000 − 0 − 60000 closed pause − (600000 − 540000) open pause = 480000.
        assertEquals(480_000, track.durationMs(600_000));
        track.endedAtMs = 570_000;
        // Once the track has ended, the open pause runs only to 570000 and not to the later now:
        // 570000 − 60000 − 30000 = 480000.
        assertEquals(480_000, track.durationMs(900_000));
        track.pausedMs = 900_000;
        // Pauses longer than the elapsed time give 0 rather than a negative duration.
        assertEquals(0, track.durationMs(900_000));
    }

    @Test
    public void sportTypesKnowTheirCodes() {
        assertEquals("Гревел", SportTypes.label("GravelRide"));
        // Both null and an unknown code fall back to the same label.
        assertEquals("Велосипед", SportTypes.label(null));
        assertEquals("Велосипед", SportTypes.label("Quidditch"));
        assertTrue(SportTypes.contains("Ride"));
        assertFalse(SportTypes.contains("Rid"));
        assertFalse(SportTypes.contains(null));
        // Group entries are pipe-separated with the code first. The default code is the first
        // entry of the "ВЕЛОСИПЕД" group.
        assertEquals(SportTypes.DEFAULT, SportTypes.GROUPS.get("ВЕЛОСИПЕД")[0].split("\\|")[0]);
    }
}
