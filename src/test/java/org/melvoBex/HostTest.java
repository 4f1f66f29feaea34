package org.melvoBex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.melvoBex.stubs.Stubs;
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

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int round = 0; round < 250 && !condition.getAsBoolean(); round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
