/*
 * Runs ExampleActivity under Robolectric: setup takes it through onCreate, and idling the main
 * looper for three seconds lets the queued loads, shows and timeouts run, so the printed events
 * appear.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the example: it builds the Activity and lets its main looper run for a few
 * seconds, while the Activity prints its events.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
