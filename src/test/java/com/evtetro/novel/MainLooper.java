package com.evtetro.novel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: waits on the app's background threads, which post their results to the main looper. */
public final class MainLooper {
	private MainLooper() {
	}

	/** Runs the main looper until the condition holds; the test fails after 20 seconds. */
	public static void waitFor(BooleanSupplier done) {
		waitFor(Duration.ZERO, done);
	}

	/** As waitFor, moving the looper's clock on by step each round (for work posted with a delay). */
	public static void waitFor(Duration step, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("condition not reached in time");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(step);
		}
	}
}
