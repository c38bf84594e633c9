/*
 * Robolectric tests that drive MainActivity through TestApi helpers, finding views by their
 * visible text, against the server whose base TestApi.start() returns. They cover sign-in errors
 * and sign-out, the Intervals.icu connection and FTP forms, leaving the account tab while requests
 * are held, the media upload limit and a proxy's bare 413, and a recorded ride with pause and
 * resume. RecordingService gets its commands by hand: each click on СТАРТ, ПАУЗА, ПРОДОЛЖИТЬ or
 * СТОП queues an intent, which the test takes with getNextStartedService and passes to
 * startCommand with a rising start id.
 */
package ru.pellenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.pellenor.app.TestApi.assertShows;
import static ru.pellenor.app.TestApi.click;
import static ru.pellenor.app.TestApi.clickNear;
import static ru.pellenor.app.TestApi.confirm;
import static ru.pellenor.app.TestApi.field;
import static ru.pellenor.app.TestApi.root;
import static ru.pellenor.app.TestApi.type;
import static ru.pellenor.app.TestApi.waitForText;
import static ru.pellenor.app.TestApi.waitUntil;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import ru.pellenor.app.core.network.ApiClient;

/** The account and recording jobs, and the calls that have no screen, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndRecordingTest {
    /** A picture as a gallery app hands it over: a content URI with a type and a name. */
    public static final class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every URI reports image/png, which the upload test expects back as media type "image".
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Each query gives one row with only the display name, built from the URI's last segment,
         * so a URI ending in /3 is named "финиш 3.png"; the upload test expects exactly that name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"финиш " + uri.getLastPathSegment() + ".png"});
            return cursor;
        }
        /**
         * Writes are not supported: insert gives null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void signInRefusesAWrongStepAndAMissingServerThenSignsInAndOut() throws Throwable {
        View root = root(TestApi.launch(new Intent()));
        click(root, "АККАУНТ");
        type(root, "Почта", "nobody@pellenor.test");
        type(root, "Пароль", "whatever");
        click(root, "ВОЙТИ");
        // An unknown address and then a wrong password each give their own message.
        waitForText(root, "Аккаунт с этой почтой не найден.");
        type(root, "Почта", "anna@pellenor.test");
        click(root, "ВОЙТИ");
        waitForText(root, "Неверный пароль.");
        // Neither failed attempt may leave a session behind.
        assertFalse(ApiClient.hasSession());

        type(root, "Пароль", "anna-ride-2026");
        // With the server unreachable, the correct password must give the no-connection message
        // rather than a sign-in.
        TestApi.offline(() -> {
            click(root, "ВОЙТИ");
            waitForText(root, "Нет связи с сервером. Проверьте интернет.");
        });
        // The same typed password then signs in once the server answers again.
        click(root, "ВОЙТИ");
        waitForText(root, "ВЫЙТИ ИЗ АККАУНТА");
        assertTrue(ApiClient.hasSession());
        click(root, "ЛЕНТА");
        waitForText(root, "Готовлюсь к Гран-при");

        click(root, "АККАУНТ");
        click(root, "ВЫЙТИ ИЗ АККАУНТА");
        // After sign-out the account tab shows the sign-in form and the feed again asks for an
        // account.
        assertShows(root, "Войдите, чтобы видеть ленту");
        assertFalse(ApiClient.hasSession());
        click(root, "ЛЕНТА");
        assertShows(root, "Войдите в аккаунт, чтобы видеть подписки.");
    }

    @Test
    public void intervalsStatusConnectAndDisconnect() throws Exception {
        View root = root(TestApi.launch(new Intent()));
        TestApi.signIn(root, "boris@pellenor.test", "boris-ride-2026");
        waitForText(root, "ОТКЛЮЧИТЬ INTERVALS.ICU");
        // This account starts connected, and the form shows its saved athlete ID.
        assertEquals("123456", field(root, "Athlete ID").getText().toString());
        click(root, "ОТКЛЮЧИТЬ INTERVALS.ICU");
        confirm();
        waitForText(root, "Intervals.icu отключён.");

        type(root, "Athlete ID", "athlete-7");
        type(root, "API-ключ", "key-0123456789");
        click(root, "СОХРАНИТЬ ПОДКЛЮЧЕНИЕ");
        // assertShows, not waitForText, so the refusal of "athlete-7" must show at once.
        assertShows(root, "Введите числовой Athlete ID, до 12 цифр.");
        // "i777" is accepted, so a leading "i" before the digits passes the check that refused
        // "athlete-7".
        type(root, "Athlete ID", "i777");
        click(root, "СОХРАНИТЬ ПОДКЛЮЧЕНИЕ");
        waitForText(root, "Intervals.icu подключён и проверен.");
        assertShows(root, "ОТКЛЮЧИТЬ INTERVALS.ICU");
    }

    @Test
    public void leavingTheAccountTabMidRequestLoadsAgainAndGivesTheButtonsBack() throws Exception {
        // The second launch opens signed in on the feed, so the session outlives the first
        // activity.
        TestApi.signIn(root(TestApi.launch(new Intent())), "anna@pellenor.test", "anna-ride-2026");
        View root = root(TestApi.launch(new Intent()));
        waitForText(root, "Готовлюсь к Гран-при");
        // The tab is left and reopened while its loading request is held; it must still load
        // afterwards.
        TestApi.whileServerBusy(() -> {
            click(root, "АККАУНТ");
            click(root, "ЛЕНТА");
            click(root, "АККАУНТ");
        });
        waitForText(root, "Не подключено");
        type(root, "Athlete ID", "i5");
        type(root, "API-ключ", "key-0123456789");
        click(root, "СОХРАНИТЬ ПОДКЛЮЧЕНИЕ");
        waitForText(root, "ОТКЛЮЧИТЬ INTERVALS.ICU");

        type(root, "API-ключ", "key-0123456789");
        // Three saves start while the server is held, then the tab is left and reopened.
        TestApi.whileServerBusy(() -> {
            click(root, "СОХРАНИТЬ ПОДКЛЮЧЕНИЕ");
            click(root, "ОТКЛЮЧИТЬ INTERVALS.ICU");
            confirm();
            click(root, "СОХРАНИТЬ ДАННЫЕ");
            click(root, "ЛЕНТА");
            click(root, "АККАУНТ");
        });
        // Each button must be usable again after the interrupted requests, and a save error is
        // shown.
        for (String button : new String[]{"СОХРАНИТЬ ПОДКЛЮЧЕНИЕ", "ОТКЛЮЧИТЬ INTERVALS.ICU", "СОХРАНИТЬ ДАННЫЕ"}) {
            assertTrue(button, TestApi.find(root, button).isEnabled());
        }
        assertShows(root, "Не удалось сохранить. Проверьте соединение.");
    }

    @Test
    public void trainerProfileLoadsRefusesFtp40AndSaves() throws Exception {
        View root = root(TestApi.launch(new Intent()));
        TestApi.signIn(root, "vera@pellenor.test", "vera-ride-2026");
        // This account's saved FTP is 210.
        waitUntil("the saved FTP", () -> field(root, "FTP").getText().toString().equals("210"));
        type(root, "FTP", "40");
        click(root, "СОХРАНИТЬ ДАННЫЕ");
        // 40 is below the 50 to 600 W range, so the refusal shows at once.
        assertShows(root, "FTP должен быть от 50 до 600 Вт.");
        type(root, "FTP", "250");
        click(root, "СОХРАНИТЬ ДАННЫЕ");
        waitForText(root, "Данные сохранены.");

        // A fresh activity must read 250 back, proving the save reached the server.
        View again = root(TestApi.launch(new Intent()));
        click(again, "АККАУНТ");
        waitUntil("the new FTP", () -> field(again, "FTP").getText().toString().equals("250"));
    }

    @Test
    public void rideMediaUploadsUntilTheLimit() throws Throwable {
        View root = root(TestApi.launch(new Intent()));
        TestApi.signIn(root, "vera@pellenor.test", "vera-ride-2026");
        // The provider's authority matches the URIs below.
        Robolectric.setupContentProvider(Photos.class, "ru.pellenor.test.photos");
        Context context = RuntimeEnvironment.getApplication();
        // Eleven streams are registered so the eleventh upload can be tried past the ten-file
        // limit.
        for (int i = 1; i <= 11; i++) {
            shadowOf(context.getContentResolver()).registerInputStream(Uri.parse("content://ru.pellenor.test.photos/" + i),
                new ByteArrayInputStream(("photo " + i).getBytes(StandardCharsets.UTF_8)));
        }
        for (int i = 1; i <= 10; i++) {
            // Each result echoes the provider's type as "image" and its display name.
            JSONObject media = ActivityMediaUpload.upload(context, "r31", Uri.parse("content://ru.pellenor.test.photos/" + i));
            assertEquals("image", media.getString("type"));
            assertEquals("финиш " + i + ".png", media.getString("name"));
        }
        try {
            // The eleventh file is refused with an IllegalStateException carrying the limit
            // message.
            ActivityMediaUpload.upload(context, "r31", Uri.parse("content://ru.pellenor.test.photos/11"));
            fail("the 11th file was taken");
        } catch (IllegalStateException refused) {
            assertEquals("К заезду можно добавить не больше 10 файлов", refused.getMessage());
        }

        // A proxy in front of the site refuses a big file with a bare 413 and no body.
        int port = Uri.parse(TestApi.start()).getPort();
        TestApi.offline(() -> {
            // The client keeps idle connections for 5 s and does not retry a streamed upload on one
            // that the stopped stand-in closed, so the upload waits to reach the proxy anew.
            Thread.sleep(5_100);
            // The proxy binds the same loopback port, so the upload reaches it through the
            // unchanged base URL.
            HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            proxy.createContext("/", exchange -> {
                // The whole body is read before answering so the client's write completes; -1
                // sends the 413 with no body.
                exchange.getRequestBody().readAllBytes();
                exchange.sendResponseHeaders(413, -1);
                exchange.close();
            });
            proxy.start();
            try {
                ActivityMediaUpload.upload(context, "r31", Uri.parse("content://ru.pellenor.test.photos/1"));
                fail("the proxy's refusal was taken");
            } catch (IllegalStateException refused) {
                // A bare 413 must still become the file-too-large message.
                assertEquals("Файл слишком большой", refused.getMessage());
            } finally {
                // Stopping at once frees the port before the offline block ends.
                proxy.stop(0);
            }
        });
    }

    @Test
    public void rideIsRecordedPausedResumedStoppedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location and notification permissions are granted so the service can start tracking and
        // post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        View root = root(TestApi.launch(new Intent()));
        click(root, "ЗАПИСЬ");
        Spinner sports = null;
        // The last Spinner among the touchables is the sport picker.
        for (View view : root.getTouchables()) if (view instanceof Spinner) sports = (Spinner) view;
        int gravel = 0;
        while (!sports.getAdapter().getItem(gravel).toString().startsWith("Гревел")) gravel++;
        sports.setSelection(gravel);
        // The listener is called by hand so the choice applies without waiting for the spinner to
        // report it.
        sports.getOnItemSelectedListener().onItemSelected(sports, null, gravel, gravel);

        click(root, "СТАРТ");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.ACTION_START, start.getAction());
        // Choosing Гревел must send the sport type "GravelRide" in the start intent.
        assertEquals("GravelRide", start.getStringExtra(RecordingService.EXTRA_SPORT_TYPE));
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create();
        LocationManager locations = service.get().getSystemService(LocationManager.class);
        // The GPS provider is enabled before startCommand so the service can ask it for updates.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service.startCommand(0, 1);
        // Three fixes 0.0002° of latitude apart, about 22 m each, make two gaps, about 44 m, shown
        // as "0,04 км".
        for (int i = 1; i <= 3; i++) move(locations, 55.75 + i * 0.0002, i * 2500L);
        TestApi.idle();
        assertShows(root, "ИДЁТ ЗАПИСЬ · Гревел");
        assertShows(root, "0,04 км");

        click(root, "ПАУЗА");
        // Start id 2 delivers the pause intent that the click queued.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        TestApi.idle();
        assertShows(root, "НА ПАУЗЕ");
        click(root, "ПРОДОЛЖИТЬ");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        // Two more fixes after resuming add one gap of about 22 m, about 67 m in all, which the
        // saved list shows as "0,07 км".
        for (int i = 1; i <= 2; i++) move(locations, 55.76 + i * 0.0002, i * 2500L);
        click(root, "СТОП");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        TestApi.idle();

        assertShows(root, "Запись не идёт.");
        TrackStore.Track saved = new TrackStore(app).list().get(0);
        String gpx = new String(Files.readAllBytes(new TrackStore(app).gpxFile(saved.id).toPath()), StandardCharsets.UTF_8);
        // The pause splits the track into two segments; splitting with -1 keeps a trailing empty
        // part, so the count is parts minus one.
        assertEquals(2, gpx.split("<trkseg>", -1).length - 1);
        // Five points: three before the pause and two after it.
        assertEquals(5, gpx.split("<trkpt ", -1).length - 1);
        clickNear(root, "0,07 км", "УДАЛИТЬ");
        confirm();
        assertShows(root, "Сохранённых поездок пока нет.");
        assertTrue(new TrackStore(app).list().isEmpty());
    }

    /**
     * A GPS fix taken ahead ms from now (22 m a step at 2.5 s: 9 m/s), delivered 2.5 s after the
     * last one, as the service asks for one every 2 s.
     */
    private static void move(LocationManager locations, double latitude, long ahead) {
        // The main looper moves 2.5 s on first, so each fix comes after the service's 2 s update
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis() + ahead);
        // The fix carries the current elapsed-realtime clock, read after the idle above.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        TestApi.idle();
    }

    @Test
    public void notificationIntentOpensRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, RecordingService.class).setAction(RecordingService.ACTION_START);
        // Starting recording posts the notification with id 1001, whose content intent is taken
        // apart below.
        Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001).contentIntent).getSavedIntent();

        ActivityController<MainActivity> controller = TestApi.launch(open);
        // Launching with that intent opens the recording screen for the default sport.
        assertShows(root(controller), "ИДЁТ ЗАПИСЬ · Велосипед");
        click(root(controller), "ЛЕНТА");
        // The same intent delivered to the running activity, after a move to the feed, brings back
        // the recording tab.
        controller.newIntent(open);
        assertShows(root(controller), "СОХРАНЁННЫЕ ПОЕЗДКИ");
    }
}
