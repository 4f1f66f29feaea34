/*
 * Checks a freshly started MainActivity: it uses a ResourceProxyImpl shared with its MapView,
 * shows the map as the only content child, and carries the Receiver's path overlay with a single
 * point. It also checks that menu items 1 and 2 start Options and SocialOptions.
 */
package org.melvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostTest {

	@Test
	public void startShowsTheMapWithThePathAndOpensBothScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(activity.mResourceProxy instanceof ResourceProxyImpl);
		assertSame(activity.mResourceProxy, activity.mOsmv.getResourceProxy());
		assertSame(activity.mOsmv, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(activity.mOsmv.getOverlays().contains(activity.receiver.myPath));
		// Right after setup, the path already holds exactly one point.
		assertEquals(1, activity.receiver.myPath.getNumberOfPoints());

		// Ids 1 and 2 are MainActivity's MENU_OPTIONS and MENU_SOCIAL; each click should record
		// one started activity.
		shadowOf(activity).clickMenuItem(1);
		assertEquals(Options.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(2);
		assertEquals(SocialOptions.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
