/*
 * After startOverAnnecy, advances the looper by a minute, gives background threads half a second
 * of real time and idles again so late results are applied. It then prints the map centre and each
 * overlay item with its snippet and point, and saves the whole window as a PNG. NATIVE graphics
 * mode makes Robolectric draw real pixels, so the picture shows the map and its markers.
 */
package org.melvoBex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, against the stand-ins of stubs/: lets the
 * Receiver run through its first updates over Annecy, where a user moves the map, prints what the map shows and writes a picture of the
 * screen to target/start.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends HostTest {

	@Test
	public void start() throws Exception {
		MainActivity activity = startOverAnnecy();
		// A minute of looper time lets the Receiver's later updates come due, as nextUpdate does
		// in ReceiverTest.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// Real time for the background work those updates started; their results are posted to the
		// looper, which the next line idles.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("The map, centred on " + activity.mOsmv.getMapCenter() + ", shows:");
		for (int i = 0; i < activity.receiver._sitesOverlay.size(); i++) {
			OverlayItem item = activity.receiver._sitesOverlay.getItem(i);
			System.out.println("  " + item.getTitle() + " (" + item.getSnippet() + ") at " + item.getPoint());
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory; if the target folder does not exist,
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/start.png");
	}
}
