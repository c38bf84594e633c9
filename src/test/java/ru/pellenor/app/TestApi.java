package ru.pellenor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.pellenor.stubs.StubApiServer;

/** Starts the stand-in API once for the whole run and drives screens the way a user does. */
public final class TestApi {
    private static StubApiServer server;
    private static String base;
    /** The screen last asked for, shown when a wait times out. */
    private static View shown;

    private TestApi() {}

    /**
     * Must run before ApiClient is first used: the address is read once, in each Robolectric
     * sandbox, and each sandbox starts its own stand-in.
     */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = new StubApiServer(StubApiServer.loadSeed());
            base = "http://127.0.0.1:" + server.start(0);
            System.setProperty("pellenor.apiBaseUrl", base);
        }
        return base;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in is started first, so the app's address points at it. */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static View root(ActivityController<MainActivity> controller) {
        shown = controller.get().getWindow().getDecorView();
        return shown;
    }

    /**
     * Runs the action with the stand-in down, then starts it again on the same port with its data
     * and sessions, as a site back from an outage.
     */
    public static void offline(ThrowingRunnable action) throws Throwable {
        server.stop();
        try {
            action.run();
        } finally {
            server.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        }
    }

    /** Runs the action while the stand-in answers nothing: it serves one call at a time. */
    static void whileServerBusy(Runnable action) {
        synchronized (server) {
            action.run();
        }
    }

    static void assertShows(View root, String text) {
        assertNotNull("No \"" + text + "\" on screen:\n" + screen(root), find(root, text));
    }

    /** Signs in through the account tab's form, as a user does, and waits for the signed-in screen. */
    static void signIn(View root, String email, String password) {
        click(root, "АККАУНТ");
        type(root, "Почта", email);
        type(root, "Пароль", password);
        click(root, "ВОЙТИ");
        waitForText(root, "ВЫЙТИ ИЗ АККАУНТА");
    }

    /** Clicks the button labelled so inside the nearest group that shows a text starting so. */
    static void clickNear(View root, String text, String button) {
        for (int depth = 1; depth < 6; depth++) {
            for (TextView view : texts(root)) {
                if (!view.getText().toString().startsWith(text)) continue;
                View group = view;
                for (int up = 0; up < depth && group.getParent() instanceof ViewGroup; up++) group = (View) group.getParent();
                TextView target = find(group, button);
                if (target != null) {
                    target.performClick();
                    idle();
                    return;
                }
            }
        }
        fail("No \"" + button + "\" near \"" + text + "\":\n" + screen(root));
    }

    /** Answers yes in the dialog on screen. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds; the network works on other threads. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // Advancing the clock also runs the panels' debounced searches.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("Timed out waiting for " + what + (shown == null ? "" : ", on screen:\n" + screen(shown)));
    }

    static void waitForText(View root, String text) {
        waitUntil("\"" + text + "\"", () -> find(root, text) != null);
    }

    /** The shown texts, without what was typed into fields. */
    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found, false);
        return found;
    }

    private static void collect(View view, List<TextView> found, boolean fields) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (view instanceof EditText) == fields) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found, fields);
        }
    }

    /** The first shown text view whose text contains the given text. */
    static TextView find(View root, String text) {
        for (TextView view : texts(root)) if (view.getText().toString().contains(text)) return view;
        return null;
    }

    static String screen(View root) {
        StringBuilder all = new StringBuilder();
        for (TextView view : texts(root)) {
            String text = view.getText().toString().trim();
            if (!text.isEmpty()) all.append(text).append('\n');
        }
        return all.toString();
    }

    /**
     * Clicks the last clickable view showing exactly this text (the tab bar comes last), else the
     * first view containing it, or its nearest clickable parent; then idles.
     */
    static void click(View root, String text) {
        View view = null;
        for (TextView candidate : texts(root)) {
            if (candidate.isClickable() && candidate.getText().toString().equals(text)) view = candidate;
        }
        if (view == null) view = find(root, text);
        assertNotNull("No \"" + text + "\" on screen:\n" + screen(root), view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** The shown field whose hint contains the given text. */
    static EditText field(View root, String hint) {
        List<TextView> fields = new ArrayList<>();
        collect(root, fields, true);
        for (TextView view : fields) {
            if (view.getHint() != null && view.getHint().toString().contains(hint)) return (EditText) view;
        }
        throw new AssertionError("No field \"" + hint + "\"");
    }

    static void type(View root, String hint, String value) {
        field(root, hint).setText(value);
        idle();
    }
}
