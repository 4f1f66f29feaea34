/*
 * Supplies the widget-icon grid: position i shows the map marker of the i-th paragliding action.
 * The item id is just the position, which SimpleWidgetProvider later turns back into a drawable
 * through getDrawableId.
 */
package org.melvoBex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The icons that the widget can show: the map markers of the actions.
 */
public class ImageAdapter extends BaseAdapter {
	private final Context mContext;

	public ImageAdapter(Context context) {
		mContext = context;
	}

	public static int getDrawableId(int position) {
		return BaseItem.getDrawableId(ApplicationContext.TABLEAU_APPLIS_PARAPENTE[position], true);
	}

	public int getCount() {
		return ApplicationContext.TABLEAU_APPLIS_PARAPENTE.length;
	}

	public Object getItem(int position) {
		return getDrawableId(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled view when the grid offers one; the cast holds because this adapter
		// only ever creates ImageViews.
		ImageView imageView = convertView == null ? new ImageView(mContext) : (ImageView) convertView;
		imageView.setImageResource(getDrawableId(position));
		return imageView;
	}
}
