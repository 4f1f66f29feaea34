/*
 * A person's map marker: BaseItem plus altitude, speed, action, club and cle. club starts as an
 * empty string, not null.
 */
package org.melvoBex;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

/**
 * A person on the map, from the app's server or from LiveTrack24.
 */
public class customItem extends BaseItem {
	public String cle;
	public int altitude;
	public double speed;
	public int action;
	public String club = "";

	public customItem(String title, String snippet, GeoPoint point, Drawable marker) {
		super(title, snippet, point, marker);
	}
}
