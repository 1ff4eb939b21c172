/*
 * Finds and reads the views the app builds in code for Robolectric tests. It also supplies two
 * shared helpers: signIn, which stores a member session, and waitFor, which pumps the main looper
 * until a condition holds. Lookups walk the view tree depth-first and keep only shown views, so
 * hidden panels and rows drop out of both text and button searches.
 */
package com.almetor.sharkagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads the views that the app builds in code. */
final class Screen {
    private Screen() {
    }

    /**
     * A pre-order walk, so list order follows layout order; tests that pick get(0) or get(1) rely
     * on this.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    static <T extends View> List<T> all(Activity activity, Class<T> type) {
        return all(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // isShown requires the view and every ancestor to be visible, so children of a hidden
        // parent are skipped too, although the walk still descends into them.
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Buttons and EditTexts are TextViews, so their labels and typed text appear as well, one
        // line each.
        for (TextView item : all(view, TextView.class)) out.append(item.getText()).append('\n');
        return out.toString();
    }

    static boolean has(Activity activity, String text) {
        return text(activity.getWindow().getDecorView()).contains(text);
    }

    static Button button(Activity activity, String label) {
        return button(activity.getWindow().getDecorView(), label);
    }

    /**
     * Matches by prefix and returns the first match in tree order. On failure it includes the
     * current screen text, so the error shows what was there instead.
     */
    static Button button(View root, String label) {
        for (Button button : all(root, Button.class)) {
            if (button.getText().toString().startsWith(label)) return button;
        }
        throw new AssertionError("no button " + label + " in\n" + text(root));
    }

    /** Saves a valid member session, as a successful login does. */
    static void signIn() {
        // Issued with the current time, so validation against the clock succeeds.
        MemberSession session = OfflineMemberSession.issue(
                "member@members.example", System.currentTimeMillis(), new byte[32]);
        new SecureSessionStore(RuntimeEnvironment.getApplication()).saveToken(session.token);
    }

    /** Runs the main looper until the condition holds; worker threads post their results there. */
    static void waitFor(BooleanSupplier condition) {
        // A twenty-second deadline. The condition is checked after each idle step, so it is tried
        // at least once.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // The main looper's clock follows real time, so delayed work comes due as it would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The real sleep gives worker threads time to finish and post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
