package org.melvoBex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SocialOptions extends Activity implements View.OnClickListener {

	public ApplicationContext _context;

	// Constants
	/** The log identifier tag */
	private static final String TAG = "weGlidetwitt";

	/** The browser callback */
	private static final String CALLBACK_URL = "twitterweglide:///";

	/**
	 * Twitters request token for this application when it opens a browser
	 * window to ask a user to log in and authorise.
	 */
	private RequestToken mReqToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.social_networks);
		super.onCreate(savedInstanceState);
		_context = (ApplicationContext) getApplicationContext();
		setButtons();
		setTwitterValues();
	}

	private void setButtons() {
		// connect with twitter button
		ImageButton twitter = (ImageButton) findViewById(R.id.twitter_imageButtonConnect);
		twitter.setOnClickListener(this);
		ImageButton twitterDisconnect = (ImageButton) findViewById(R.id.twitter_imageButtonDisconnect);
		twitterDisconnect.setOnClickListener(this);
		// Button send twitt button
		Button sendTwittButton = (Button) findViewById(R.id.buttontwitt);
		sendTwittButton.setOnClickListener(this);
	}

	public void setTwitterValues() {
		Log.d(TAG, "set twitter values");
		TextView twitterUsername = (TextView) findViewById(R.id.twitter_username);
		ImageView imgAvatar = (ImageView) findViewById(R.id.twitterAvatar);

		// "-1" marks the signed-out state. The disconnect button writes it.
		if (_context.twitterUsername.equals("-1")) {
			twitterUsername.setText(R.string.reseau_social_nonconnecte);
			Log.d(TAG, "not connected");
			imgAvatar.setImageDrawable(null);
		} else {
			initTwitter();
			Log.d(TAG, "avatarURL: " + _context.getTwitterImageURL());
			twitterUsername.setText(_context.twitterUsername);
			ImageDownloader imageManager = new ImageDownloader();
			imageManager.download(_context.getTwitterImageURL(), imgAvatar);
			Log.d(TAG, "connected");
		}
		Log.d(TAG, "set twitter values done");
	}

	/**
	 * Creates a Twitter instance with the application consumer key and secret
	 * and logs the user in, either with the stored or with new credentials.
	 */
	public void initTwitter() {
		Log.i(TAG, "Loading initTwitter");
		// Each call replaces any earlier Twitter instance in the shared context.
		_context.mTwitter = new TwitterFactory().getInstance();
		Log.i(TAG, "Got Twitter4j");
		_context.mTwitter.setOAuthConsumer(	_context.TWITTER_CONSUMER_KEY, _context.TWITTER_CONSUMER_SECRET);
		Log.i(TAG, "Inflated Twitter4j");
		
		// The stored session is reused only if both the token and the secret are set. Otherwise
		// the browser login starts.
		if (!_context.twitterSecret.equals("-1") && !_context.twitterToken.equals("-1")) { 
			Log.i(TAG, "Repeat User");
			loginAuthorisedUser();  // Sign in with loaded OAuth tokens
		} else { 
			Log.i(TAG, "New User");
			loginNewUser(); // Get some new OAuth tokens
		}
	}

	/**
	 * Login a User who's account we already have access to. 
	 * This is done via the stored AccessToken. 
	 */
	private void loginAuthorisedUser() {
		Log.i(TAG, "using stored token");
		AccessToken at = new AccessToken(_context.twitterToken, _context.twitterSecret);
		Log.i(TAG, "log in as : "+at.getScreenName() );
		_context.mTwitter.setOAuthAccessToken(at);
	}

	/**
	 * Login a new user not authorised with melvoBex. This is done via a web page
	 * of the Twitter site that we launch. 
	 */
	private void loginNewUser() {
		try {
			Log.i(TAG, "Request App Authentication");

			// The request token is fetched on the UI thread, so network
			// access there has to be allowed.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			    StrictMode.setThreadPolicy(policy);
			}
			
			// Kept in a field because authoriseNewUser needs this same request token to trade the
			// verifier.
			mReqToken = _context.mTwitter.getOAuthRequestToken(CALLBACK_URL);

			Log.i(TAG, "Starting Webview to login to twitter");

			// Displays a web page where the user can deny or accept the permission asked.
			WebView twitterSite;
			twitterSite = new WebView(this);
			twitterSite.loadUrl(mReqToken.getAuthenticationURL());
			// The WebView replaces the whole layout until authoriseNewUser inflates
			// social_networks again.
			setContentView(twitterSite);

		} catch (TwitterException e) {
			Toast.makeText(this, "Twitter Login error, try again later", Toast.LENGTH_SHORT).show();
		} 
	}
	
	

	/**
	 * When the twitter response comes in, twitter sends us a oAuthVerifier via
	 * the callback url. We then grab this verifier and use it to gain
	 * permanent access to the user's twitter account.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "New Intent Arrived");
		dealWithTwitterResponse(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// onResume also runs after onNewIntent. Wiring the buttons here covers the layout inflated
		// again after login; while the login WebView is shown there are no buttons to wire.
		if (findViewById(R.id.buttontwitt) != null) {
			setButtons();
		}
	}
	
	/**
	 * Twitters response includes an oauth_verifier which we require to access
	 * the users token.
	 */
	private void dealWithTwitterResponse(Intent intent) {
		Uri uri = intent.getData();
		// Only callback URIs are handled. If oauth_verifier is absent, the verifier is null.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			authoriseNewUser(verifier);
		}
	}

	/**
	 * Access the user's twitter account using the details passed in the
	 * verifier.
	 */
	private void authoriseNewUser(String verifier) {
		try {
			AccessToken at = _context.mTwitter.getOAuthAccessToken(mReqToken, verifier);
			_context.mTwitter.setOAuthAccessToken(at);
			saveAccessToken(at);
			Log.i(TAG, "new user: "+at.getScreenName() );
			// The layout is restored after the login WebView. Its button listeners are attached by
			// the onResume that follows.
			setContentView(R.layout.social_networks);
			setTwitterValues();
			_context.tweetMessage();
		} catch (TwitterException e) {
			Toast.makeText(this, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the user's token, secret and name in the settings, so losing
	 * context or quitting the app doesnt require another login.
	 */
	private void saveAccessToken(AccessToken at) {
		// Token and secret are kept even if the name lookup below fails. In that case
		// twitterUsername keeps its old value, possibly "-1", and the screen still shows not
		// connected.
		_context.twitterToken= at.getToken();
		_context.twitterSecret=at.getTokenSecret();
		try {
			_context.twitterUsername=_context.mTwitter.showUser(at.getScreenName()).getName();
			Log.i(TAG, "twitter user: "+_context.twitterUsername);
		} catch (TwitterException e) {
			Toast.makeText(this, "twitter getName exception", Toast.LENGTH_SHORT).show();
		}
		_context.saveSettings();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Handles the connect, disconnect and tweet buttons.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.twitter_imageButtonConnect:
			Log.i(TAG, _context.twitterUsername);
			initTwitter();
			break;
		case R.id.twitter_imageButtonDisconnect:
			Log.i(TAG, "deconnexion");
			// Reset to the "-1" sentinel, so the next connect goes through the browser login.
			_context.twitterToken = "-1";
			_context.twitterUsername = "-1";
			_context.twitterSecret = "-1";
			_context.mTwitter = null;
			_context.saveSettings();
			((TextView) findViewById(R.id.twitter_username)).setText(R.string.reseau_social_nonconnecte);
			ImageView imgAvatar = (ImageView) findViewById(R.id.twitterAvatar);
			imgAvatar.setImageDrawable(null);
			break;

		case R.id.buttontwitt:
			// Without stored tokens, initTwitter opens the login page and the username stays "-1",
			// so no tweet is sent here. The tweet is sent from authoriseNewUser instead.
			initTwitter();
			if (!_context.twitterUsername.equals("-1")) {
				_context.tweetMessage();
			} 
			break;
		}
	}

	/**
	 * Returns to the calling activity with RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// The result is always RESULT_OK, whatever happened in this activity.
		setResult(RESULT_OK, returnIntent);	
	    finish();
	}
}
