package com.jallador.m2active;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command (./run APP_FOLDER): runs the app packed as the APK's assets
 * (-Dapp.assets) under Robolectric, then prints the screen's view tree and the log. Its name keeps
 * it out of the tests that surefire runs by default.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** How long the app runs after the start, in real time, as on a phone. */
    private static final Duration RUN_TIME = Duration.ofSeconds(5);

    /** The pause between two turns of the main looper. */
    private static final long TURN_MILLIS = 10;

    /** What Robolectric itself logs, left out of the report. */
    private static final List<String> HOST_TAGS = Arrays.asList("LifecycleMonitor", "OverlayConfig");

    @Test
    public void run() throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // app has started before the clock runs.
        M2ActiveClient client = Robolectric.buildActivity(M2ActiveClient.class).setup().get();
        // The main looper runs what is posted to it (also from other threads) and the delayed
        // work that falls due, with its clock kept in step with the wall clock.
        long last = System.nanoTime();
        long end = last + RUN_TIME.toNanos();
        while (last < end) {
            // The sleep lets threads other than the main one make progress between turns.
            Thread.sleep(TURN_MILLIS);
            long now = System.nanoTime();
            // Advances the looper's clock by the real time since the last turn, so work delayed by
            // 100 ms runs after about 100 ms of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }

        StringBuilder report = new StringBuilder("\n== Screen ==\n");
        // Starts at the activity's content frame, so the window decor is left out of the report.
        describe(client.getWindow().getDecorView().findViewById(android.R.id.content), 0, report);
        report.append("== Log ==\n");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (HOST_TAGS.contains(item.tag)) {
                continue;
            }
            report.append(levelName(item.type)).append('/').append(item.tag).append(": ").append(item.msg).append('\n');
            // A logged exception is shown by its toString on an indented line, without the stack
            // trace.
            if (item.throwable != null) {
                report.append("    ").append(item.throwable).append('\n');
            }
        }
        System.out.print(report);
        System.out.flush();
    }

    /** One line per view: its class, its text when it shows one, its place and size in pixels. */
    private static void describe(View view, int depth, StringBuilder report) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int i = 0; i < depth; i++) {
            report.append("  ");
        }
        String name = view.getClass().getSimpleName();
        // Anonymous classes have an empty simple name; the full class name is shown for them
        // instead.
        report.append(name.isEmpty() ? view.getClass().getName() : name);
        if (view instanceof TextView) {
            report.append(" \"").append(((TextView) view).getText()).append('"');
        }
        report.append(" at ").append(at[0]).append(',').append(at[1])
                .append(" size ").append(view.getWidth()).append('x').append(view.getHeight());
        if (view.getVisibility() != View.VISIBLE) {
            report.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        report.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, report);
            }
        }
    }

    private static String levelName(int type) {
        switch (type) {
        case android.util.Log.VERBOSE: return "V";
        case android.util.Log.DEBUG: return "D";
        case android.util.Log.INFO: return "I";
        case android.util.Log.WARN: return "W";
        case android.util.Log.ERROR: return "E";
        // Log.ASSERT and any other level.
        default: return "A";
        }
    }
}
