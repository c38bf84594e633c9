package ru.pellenor.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pellenor.stubs.StubApiServer;

/** Starts the stand-in API once for the whole run and drives screens the way a user does. */
final class TestApi {
    private TestApi() {}

    /** Must run before ApiClient is first used: the address is read once. */
    static synchronized String start() throws Exception {
        String base = System.getProperty("pellenor.apiBaseUrl");
        if (base == null) {
            int port = new StubApiServer(StubApiServer.loadSeed()).start(0);
            base = "http://127.0.0.1:" + port;
            System.setProperty("pellenor.apiBaseUrl", base);
        }
        return base;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the network works on other threads. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(15);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("Timed out waiting for " + what);
    }

    static void waitForText(View root, String text) {
        waitUntil("\"" + text + "\"", () -> find(root, text) != null);
    }

    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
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

    /** Clicks the shown view with this text, or the nearest clickable parent, and idles. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("No \"" + text + "\" on screen:\n" + screen(root), view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void type(View root, String hint, String value) {
        for (TextView view : texts(root)) {
            if (view.getHint() != null && view.getHint().toString().contains(hint)) {
                view.setText(value);
                idle();
                return;
            }
        }
        fail("No field \"" + hint + "\"");
    }
}
