/*
 * The base map marker for people and weather stations: an osmdroid OverlayItem whose drawable is
 * set at construction, plus public fields that callers fill in. The static getDrawableId methods
 * turn an action number into a drawable id by looking up resource names. initiatePopupWindow shows
 * the item's title and snippet over a MainActivity's map.
 */
package org.melvoBex;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * An item of the map: a person or a weather station.
 */
public class BaseItem extends OverlayItem {
	public String nickname;
	public double latitude;
	public double longitude;
	/**
	 * ReceiverTest reads this as the drawable resource id of the item's marker, for example
	 * R.drawable.marker_1 for a person with action 1.
	 */
	public int id;

	public BaseItem(String title, String snippet, GeoPoint point, Drawable marker) {
		super(title, snippet, point);
		setMarker(marker);
	}

	public void setId(int id) {
		this.id = id;
	}

	/** The button image of an action. */
	public static int getDrawableId(int action) {
		return getDrawableId(action, false);
	}

	/**
	 * The image of an action, its map marker when marker is true. An action without images of its
	 * own gets those of action 0.
	 */
	public static int getDrawableId(int action, boolean marker) {
		try {
			// Reads the field named marker_ or bouton_ followed by the action from R.drawable; for
			// example, action 60 with marker set reads R.drawable.marker_60. Any exception, such
			// as a missing field, retries the lookup with action 0.
			return R.drawable.class.getField((marker ? "marker_" : "bouton_") + action).getInt(null);
		} catch (Exception e) {
			return getDrawableId(0, marker);
		}
	}

	/** Shows the title and the details of this item over the map; a tap closes it. */
	public void initiatePopupWindow(MainActivity activity) {
		TextView text = new TextView(activity);
		text.setText(getTitle() + "\n" + getSnippet());
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.WHITE);
		text.setPadding(20, 20, 20, 20);
		// The popup is focusable, so it takes touches; the click listener on the text is what
		// dismisses it.
		final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		// Always centred on the map view, whatever the item's position on screen.
		popup.showAtLocation(activity.mOsmv, Gravity.CENTER, 0, 0);
	}
}
