package com.zalralor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, its clock going on, until work done on other threads shows.
 */
public final class Await {
	public static void until(String what, BooleanSupplier done) {
		// 300 rounds of 50 ms idling and 50 ms sleep: about 15 s of real time at most.
		for (int i = 0; i < 300; i++) {
			// Moves the looper's clock on so delayed posts run; the sleep below lets other threads
			// proceed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt fails the test.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
