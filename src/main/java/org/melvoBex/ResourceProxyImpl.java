/*
 * Supplies osmdroid strings, bitmaps and drawables from this app's own resources when a resource
 * of the same name exists, and falls back to osmdroid's defaults otherwise.
 */
package org.melvoBex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	private final Context mContext;

	public ResourceProxyImpl(Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	@Override
	public String getString(ResourceProxy.string pResId) {
		try {
			// Reflection finds the static R.string field named exactly like the enum constant, and
			// getInt(null) reads its id; any exception, such as a missing field, falls back to the
			// default text.
			final Field field = R.string.class.getDeclaredField(pResId.name());
			final int id = field.getInt(null);
			return mContext.getString(id);
		} catch (final Exception e) {
			return super.getString(pResId);
		}
	}

	@Override
	public Bitmap getBitmap(ResourceProxy.bitmap pResId) {
		try {
			// Same name lookup in R.drawable; a missing drawable yields the library's bitmap.
			final Field field = R.drawable.class.getDeclaredField(pResId.name());
			final int id = field.getInt(null);
			return BitmapFactory.decodeResource(mContext.getResources(), id);
		} catch (final Exception e) {
			return super.getBitmap(pResId);
		}
	}

	@Override
	public Drawable getDrawable(ResourceProxy.bitmap pResId) {
		try {
			final Field field = R.drawable.class.getDeclaredField(pResId.name());
			final int id = field.getInt(null);
			return mContext.getResources().getDrawable(id);
		} catch (final Exception e) {
			return super.getDrawable(pResId);
		}
	}

}
