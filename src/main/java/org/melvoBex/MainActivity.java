/*
 * Shows a full-screen osmdroid map, creates the Receiver that fills it, and adds the Receiver's
 * path overlay to the map. The options menu opens Options or SocialOptions for a result, using the
 * menu item id as the request code.
 */
package org.melvoBex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

/**
 * The map of the people and weather stations near its centre, kept up to date by the Receiver.
 */
public class MainActivity extends Activity {
	private static final int MENU_OPTIONS = 1;
	private static final int MENU_SOCIAL = 2;

	MapView mOsmv;
	ResourceProxy mResourceProxy;
	Receiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same proxy object is passed to the MapView, and MainActivityTest checks that the two
		// are identical.
		mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		// The middle argument is the tile size in pixels.
		mOsmv = new MapView(this, 256, mResourceProxy);
		setContentView(mOsmv);
		// The Receiver gets this activity and the app-wide settings object; its myPath must exist
		// by the time the constructor returns, because the next line adds it to the map.
		receiver = new Receiver(this, (ApplicationContext) getApplicationContext());
		mOsmv.getOverlays().add(receiver.myPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_OPTIONS, Menu.NONE, R.string.menu_options);
		menu.add(Menu.NONE, MENU_SOCIAL, Menu.NONE, R.string.menu_social);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item other than MENU_OPTIONS opens SocialOptions.
		Class<?> screen = item.getItemId() == MENU_OPTIONS ? Options.class : SocialOptions.class;
		startActivityForResult(new Intent(this, screen), item.getItemId());
		return true;
	}
}
