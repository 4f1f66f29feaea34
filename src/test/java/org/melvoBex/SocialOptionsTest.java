/*
 * Covers the Twitter screen against the stub Twitter service: first sign-in through the login
 * page, tweeting and signing out, and a start with a stored token that skips the login page. Each
 * test first clears the stub's list of posted statuses. The sign-in test replays the browser's
 * part: it fetches the WebView's last URL without following redirects and hands the redirect
 * target to the activity as a new VIEW intent.
 */
package org.melvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvoBex.stubs.Stubs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SocialOptionsTest extends HostTest {
	ApplicationContext context;

	@Before
	public void settings() {
		context = (ApplicationContext) RuntimeEnvironment.getApplication();
		Stubs.twitter.statuses.clear();
	}

	private String username(Activity social) {
		return ((TextView) social.findViewById(R.id.twitter_username)).getText().toString();
	}

	@Test
	public void newUserConnectsTweetsAndDisconnects() throws Exception {
		context.nickname = "Julie";
		ActivityController<SocialOptions> controller = Robolectric.buildActivity(SocialOptions.class).setup();
		SocialOptions social = controller.get();
		// With no token, the name line shows the not-connected text.
		assertEquals(context.getString(R.string.reseau_social_nonconnecte), username(social));

		social.findViewById(R.id.twitter_imageButtonConnect).performClick();
		// the login page sends the browser on to the callback
		WebView page = (WebView) shadowOf(social).getContentView();
		// the user leaves the login page and comes back to it
		controller.pause().resume();
		// Redirects are not followed, so the Location header, the callback URI, can be read and
		// passed on.
		HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		browser.setInstanceFollowRedirects(false);
		// Android pauses the activity to hand it the callback
		controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))).resume();

		// The callback completed sign-in, and the name now comes from the stub account.
		assertEquals("Pilote d'Annecy", username(social));
		ImageView avatar = social.findViewById(R.id.twitterAvatar);
		// The avatar loads asynchronously, so the test waits before checking its size.
		waitFor(() -> avatar.getDrawable() != null);
		assertEquals(48, avatar.getDrawable().getIntrinsicWidth());
		String tweet = context.getString(R.string.tweet, "Julie");
		social.findViewById(R.id.buttontwitt).performClick();
		// After the click, the stub's list must hold exactly two copies of the nickname tweet.
		assertEquals(List.of(tweet, tweet), Stubs.twitter.statuses);

		social.findViewById(R.id.twitter_imageButtonDisconnect).performClick();
		assertEquals(context.getString(R.string.reseau_social_nonconnecte), username(social));
		assertNull(avatar.getDrawable());
		// Signing out puts the token back to -1, the value that loadSettings treats as no account.
		assertEquals("-1", context.twitterToken);
		social.onBackPressed();
		// Back ends the screen with RESULT_OK, the result that MainActivity's
		// startActivityForResult receives.
		assertEquals(Activity.RESULT_OK, shadowOf(social).getResultCode());
	}

	@Test
	public void storedTokenConnectsWithoutTheLoginPage() throws Exception {
		// Setting the token, secret and username directly makes the screen start already signed
		// in, with no WebView.
		context.twitterToken = "4242-stored";
		context.twitterSecret = "secret";
		context.twitterUsername = "Pilote d'Annecy";
		SocialOptions social = Robolectric.buildActivity(SocialOptions.class).setup().get();
		assertFalse(shadowOf(social).getContentView() instanceof WebView);
		assertEquals("Pilote d'Annecy", username(social));
		ImageView avatar = social.findViewById(R.id.twitterAvatar);
		waitFor(() -> avatar.getDrawable() != null);
		assertEquals(48, avatar.getDrawable().getIntrinsicWidth());
		social.findViewById(R.id.buttontwitt).performClick();
		// The list was cleared in settings(), so the single click gives a single status.
		assertTrue(Stubs.twitter.statuses.size() == 1);
	}
}
