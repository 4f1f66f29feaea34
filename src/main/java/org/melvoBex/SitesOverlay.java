/*
 * Map overlay of site items where a single tap opens the item's popup window over the given
 * activity.
 */
package org.melvoBex;

import android.os.Handler;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class SitesOverlay extends ItemizedIconOverlay<OverlayItem> {

	MainActivity _activity;
	Handler handler = new Handler();

	public SitesOverlay(final MainActivity activity,
			ResourceProxy pResourceProxy, ArrayList<OverlayItem> items) {
		super(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			// Every item must be a BaseItem, or this cast fails; returning true marks the tap as
			// handled.
			public boolean onItemSingleTapUp(final int index, OverlayItem item) {
				((BaseItem) item).initiatePopupWindow(activity);
				return true;
			}

			// Long presses are left unhandled.
			public boolean onItemLongPress(final int index, OverlayItem item) {
				return false;
			}
		}, pResourceProxy);
	}
}
