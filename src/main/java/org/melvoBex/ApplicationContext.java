/*
 * Keeps the app-wide settings and server endpoints as public fields that the activities, the
 * widget and the Receiver read and write directly. onCreate fills them once per process from the
 * shared preferences. A caller that changes a field must call saveSettings for the change to
 * outlive the process; setWidgetIconId does this itself. The two Twitter helpers need mTwitter to
 * be set first, and they log a TwitterException instead of throwing it.
 */
package org.melvoBex;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * The application: the settings and constants shared by the activities and the Receiver. The
 * settings are stored in the preferences named SimpleWidgetConfigActivity.PREF_NAME.
 */
public class ApplicationContext extends Application {

	/** The app's server; the system property melvobex.api points it at another address. */
	private static final String SERVER = System.getProperty("melvobex.api", "http://localhost:8080/");
	/**
	 * Static, so it is built from SERVER once, when the class loads; changing the system property
	 * after that has no effect on it.
	 */
	public static String API_GET_VERSION = SERVER + "version.txt";
	/**
	 * These are instance fields, so they can be reassigned at run time; ReceiverTest points
	 * API_GET_NUMBER at another page this way.
	 */
	public String API = SERVER;
	public String API_GET = "get.php";
	public String API_GET_BALISES = "getBalises.php";
	public String API_GET_NUMBER = "getNumber.php";
	public String CHARSET = "UTF-8";

	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY"; // TODO mettre ici la clef de l'application Twitter
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET"; // TODO mettre ici le secret de l'application Twitter

	// The actions of each application variant, in display order
	public static final int[] TABLEAU_APPLIS_PARAPENTE = { 1, 2, 3, 60, 7, 4, 0 };
	/**
	 * Like the paragliding list, each list ends with action 0, the action whose images
	 * BaseItem.getDrawableId falls back on.
	 */
	public static final int[] TABLEAU_APPLIS_CHASSE = { 20, 44, 0 };
	public static final int[] TABLEAU_APPLIS_BALLADES = { 20, 32, 21, 0 };
	public static final int[] TABLEAU_APPLIS_NEIGE = { 22, 62, 20, 0 };

	/**
	 * Holds an action number from the lists above; loadSettings defaults it to
	 * TABLEAU_APPLIS_PARAPENTE[0], which is action 1.
	 */
	public int action;
	public int state = 0;
	public boolean pause = false;
	public boolean modification = false;
	public boolean rechargementBalisesNecessaire = false;
	public String nickname;
	public String club;
	public boolean filterGroup;
	public boolean displayBalises;
	public boolean useLT24;
	public int widgetIconId;

	/** LiveTrack24's API v2; the system property melvobex.lt24 points it at another address. */
	public String LT24_API = System.getProperty("melvobex.lt24", "http://api.livetrack24.com/api/v2/op/");
	public String LT24_username;
	public String LT24_password;
	public String LT24_DeviceID;
	public String LT24_ut = "-1";
	public boolean LT24_connectionerror = false;

	/**
	 * Not persisted, unlike the token, secret and username below, so after a restart it is null
	 * until something sets it again, and the Twitter helpers cannot be used before then.
	 */
	public Twitter mTwitter;
	/**
	 * After loadSettings, the value -1 means no account is signed in; SocialOptionsTest expects
	 * this value back after a sign-out.
	 */
	public String twitterToken;
	public String twitterSecret;
	public String twitterUsername;

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity or widget reads the fields, so they always hold either stored
		// values or the defaults below.
		loadSettings();
	}

	public void loadSettings() {
		SharedPreferences settings = getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, MODE_PRIVATE);
		action = settings.getInt("action", TABLEAU_APPLIS_PARAPENTE[0]);
		nickname = settings.getString("nickname", "");
		club = settings.getString("club", "");
		filterGroup = settings.getBoolean("filterGroup", false);
		displayBalises = settings.getBoolean("displayBalises", false);
		useLT24 = settings.getBoolean("useLT24", false);
		LT24_username = settings.getString("LT24_username", "melvobex");
		LT24_password = settings.getString("LT24_password", "");
		// A new random UUID is only the default while nothing is stored, and it is kept only once
		// saveSettings runs; until then each loadSettings call produces a different ID.
		LT24_DeviceID = settings.getString("LT24_DeviceID", UUID.randomUUID().toString());
		twitterToken = settings.getString("twitterToken", "-1");
		twitterSecret = settings.getString("twitterSecret", "-1");
		twitterUsername = settings.getString("twitterUsername", "-1");
		widgetIconId = settings.getInt("widgetIconId", 0);
	}

	public void saveSettings() {
		// Writes every field in one editor, and commit blocks until the write finishes, so any
		// later loadSettings call sees all of the values together.
		getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, MODE_PRIVATE).edit()
				.putInt("action", action)
				.putString("nickname", nickname)
				.putString("club", club)
				.putBoolean("filterGroup", filterGroup)
				.putBoolean("displayBalises", displayBalises)
				.putBoolean("useLT24", useLT24)
				.putString("LT24_username", LT24_username)
				.putString("LT24_password", LT24_password)
				.putString("LT24_DeviceID", LT24_DeviceID)
				.putString("twitterToken", twitterToken)
				.putString("twitterSecret", twitterSecret)
				.putString("twitterUsername", twitterUsername)
				.putInt("widgetIconId", widgetIconId)
				.commit();
	}

	public void setWidgetIconId(long id) {
		// Narrowed from long, the type of adapter item ids; ImageAdapter's ids are grid positions,
		// so they fit in an int.
		widgetIconId = (int) id;
		saveSettings();
	}

	/** Tweets the user's nickname through the signed-in Twitter account. */
	public void tweetMessage() {
		try {
			// Formats R.string.tweet with the nickname as its argument; SocialOptionsTest builds
			// its expected status with the same call.
			mTwitter.updateStatus(getString(R.string.tweet, nickname));
		} catch (TwitterException e) {
			Log.e("melvobex", "tweet: " + e);
		}
	}

	/** The avatar of the signed-in account, at the Twitter host that twitter4j is configured with. */
	public String getTwitterImageURL() {
		try {
			// Joins the REST base URL, users/profile_image/ and the screen name. getScreenName can
			// throw TwitterException, and in that case the method returns null, which callers must
			// handle.
			return mTwitter.getConfiguration().getRestBaseURL() + "users/profile_image/" + mTwitter.getScreenName();
		} catch (TwitterException e) {
			Log.e("melvobex", "twitter screen name: " + e);
			return null;
		}
	}
}
