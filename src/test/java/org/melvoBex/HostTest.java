/*
 * Gives every Robolectric test the same setup: Stubs.start once per class, no active network
 * before each test, and helpers that drive the paused main looper. startOverAnnecy builds
 * MainActivity and positions the map. waitFor polls a condition while letting the results that
 * background tasks post to the main thread be delivered.
 */
package org.melvoBex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.melvoBex.stubs.Stubs;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: the stand-ins of stubs/ running before the app starts, the device offline so
 * that osmdroid fetches no map tiles, and the main looper run while the app's tasks work. Every
 * Robolectric test extends it: the tests share a sandbox, in which the app reads the stand-ins'
 * addresses once.
 */
public abstract class HostTest {

	@BeforeClass
	public static void startStubs() throws IOException {
		Stubs.start();
	}

	@Before
	public void offline() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/** Starts the app, moves the map over Annecy as a user would, and lets the Receiver run its first update. */
	static MainActivity startOverAnnecy() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted during setup before the map is moved.
		shadowOf(Looper.getMainLooper()).idle();
		activity.mOsmv.getController().setZoom(10);
		activity.mOsmv.getController().setCenter(new GeoPoint(45.88, 6.18));
		// Advances the looper clock by half a second, so messages delayed up to that long come
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitFor(() -> activity.receiver._sitesOverlay != null);
		return activity;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 250 times, 20 ms apart, about five seconds in all, idling the looper each
		// round; the final assert fails the test if the condition still does not hold.
		for (int round = 0; round < 250 && !condition.getAsBoolean(); round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
