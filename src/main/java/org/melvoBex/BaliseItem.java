/*
 * A weather-station marker: it adds altitude, wind and temperature readings to BaseItem, and its
 * constructor passes everything on to BaseItem, which sets the marker.
 */
package org.melvoBex;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

/**
 * A weather station (balise) on the map.
 */
public class BaliseItem extends BaseItem {
	public double altitude;
	public double vitesseMaxi;
	public double vitesseMoyenne;
	public double directionMaxi;
	public int directionMoyenne;
	public int temperature;

	public BaliseItem(String title, String snippet, GeoPoint point, Drawable marker) {
		super(title, snippet, point, marker);
	}
}
