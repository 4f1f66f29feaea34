/*
 * Runs the Receiver against the stub servers and checks what its overlay shows over Annecy: nearby
 * people, the group filter, weather stations and their switch, LiveTrack24 login, a marker tap,
 * the glider count and the version file. Each test sets fields on the shared ApplicationContext
 * before startOverAnnecy, so the first update already sees them. nextUpdate advances the looper
 * clock by a given delay and waits for the overlay again; shown() collects the overlay titles.
 */
package org.melvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest extends HostTest {
	ApplicationContext context;
	MainActivity activity;

	@Before
	public void settings() {
		// The same application object the activity will use, so fields set here take effect
		// without being saved.
		context = (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	private void nextUpdate(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		waitFor(() -> activity.receiver._sitesOverlay != null);
	}

	private Set<String> shown() {
		// A TreeSet makes the comparison independent of overlay order and collapses repeated
		// titles.
		Set<String> titles = new TreeSet<String>();
		for (int i = 0; i < activity.receiver._sitesOverlay.size(); i++) {
			titles.add(activity.receiver._sitesOverlay.getItem(i).getTitle());
		}
		return titles;
	}

	@Test
	public void peopleNearTheCentreAreShownWithTheirMarkers() throws InterruptedException {
		activity = startOverAnnecy();
		assertEquals(Set.of("Julie", "Marc", "Paul", "Sophie"), shown());
		// listeItem is keyed by a string per person, here a1.
		customItem julie = activity.receiver.listeItem.get("a1");
		assertEquals(R.drawable.marker_1, julie.id);
		// The marker is 50 pixels scaled by altitude / 4000 + 1.5, about 2.1 for 2400 m; the
		// expected width repeats that float arithmetic and its truncation to int exactly.
		assertEquals((int) (50 * (float) (2400 / 4000f + 1.5)), ((BitmapDrawable) julie.getMarker(0)).getBitmap().getWidth());
		assertEquals("Les Choucas", julie.club);
	}

	@Test
	public void filterGroupShowsOnlyTheUsersGroup() throws InterruptedException {
		// With the filter on, only people whose club matches remain: two of the four.
		context.club = "Les Choucas";
		context.filterGroup = true;
		activity = startOverAnnecy();
		assertEquals(Set.of("Julie", "Marc"), shown());
	}

	@Test
	public void stationsAreShownOnlyWhileDisplayBalises() throws InterruptedException {
		context.displayBalises = true;
		activity = startOverAnnecy();
		// Waits for both stations to load, then advances the clock by a minute for an update that
		// draws them.
		waitFor(() -> activity.receiver.listeBalises.size() == 2);
		nextUpdate(60000);
		waitFor(() -> shown().contains("Planfait"));
		assertTrue(shown().contains("Col de la Forclaz"));
		// listeBalises is keyed by an int id, here 101.
		assertEquals(68, ((BitmapDrawable) activity.receiver.listeBalises.get(101).getMarker(0)).getBitmap().getWidth());

		// Turning the setting off removes the stations at the next update, with no restart.
		context.displayBalises = false;
		nextUpdate(60000);
		waitFor(() -> !shown().contains("Planfait"));
	}

	private void liveTrack24() throws Exception {
		// Runs one LiveTrack24 task directly, blocks up to ten seconds for its background work,
		// then idles the looper so its main-thread result is applied.
		Receiver.leonardoRequests task = activity.receiver.new leonardoRequests();
		task.execute();
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startWithLiveTrack24(String password) throws Exception {
		context.useLT24 = true;
		context.LT24_username = "pilote74";
		context.LT24_password = password;
		activity = startOverAnnecy();
		liveTrack24();
	}

	@Test
	public void liveTrack24UsersAreShownAfterLogin() throws Exception {
		// The password contains a slash, and login is still expected to succeed.
		startWithLiveTrack24("fly/high");
		assertTrue(shown().containsAll(Set.of("alvaro", "lucia")));
		// The second LiveTrack24 user is drawn with the marker of action 21.
		assertEquals(R.drawable.marker_21, activity.receiver.listeItemLeo.get("lucia").id);

		// the next call answers a new question once more and goes on in the same session
		activity.receiver.listeItemLeo.clear();
		liveTrack24();
		assertEquals(Set.of("alvaro", "lucia"), activity.receiver.listeItemLeo.keySet());
		assertFalse(context.LT24_connectionerror);
	}

	@Test
	public void liveTrack24WithAWrongPasswordShowsNobody() throws Exception {
		startWithLiveTrack24("wrong");
		// A rejected login adds no LiveTrack24 person.
		assertTrue(activity.receiver.listeItemLeo.isEmpty());
	}

	@Test
	public void aTapOnAMarkerOpensItsPopup() throws InterruptedException {
		activity = startOverAnnecy();
		customItem julie = activity.receiver.listeItem.get("a1");
		// just above the point, where the marker stands
		Point point = activity.mOsmv.getProjection().toPixels(julie.getPoint(), null);
		point.offset(0, -5);
		// the screen draws the map, and with it the markers where a tap finds them
		activity.mOsmv.draw(new Canvas(Bitmap.createBitmap(activity.mOsmv.getWidth(), activity.mOsmv.getHeight(), Bitmap.Config.ARGB_8888)));
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same spot, 50 ms apart, form a single tap.
		activity.mOsmv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		activity.mOsmv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
		// One second of looper time lets the map recognise the tap and open the popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The text is the title, a line break, then the snippet, here the altitude in metres.
		assertEquals("Julie\n2400.0 m", ((TextView) popup.getContentView()).getText().toString());
	}

	@Test
	public void numberOfGliders() throws InterruptedException {
		activity = startOverAnnecy();
		// The stub's count, 5, is checked separately from the four people shown.
		assertEquals(5, activity.receiver.getNumberOfGliders());
		// an answer that is no number counts nobody
		context.API_GET_NUMBER = "missing.php";
		assertEquals(0, activity.receiver.getNumberOfGliders());
	}

	@Test
	public void lastVersion() {
		// A static call that needs no activity; the returned text keeps its trailing newline.
		assertEquals("2.1\n", Receiver.getLastVersion());
	}
}
