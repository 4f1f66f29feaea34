/*
 * Checks the widget's configuration flow. A SimpleWidgetConfigActivity opened for a new widget id
 * returns RESULT_OK with that id once an icon is tapped, and draws the widget with that icon. The
 * choice is stored, so a widget created later gets the same icon from SimpleWidgetProvider.
 * Without a widget id, the screen finishes at once with RESULT_CANCELED. icon() reads which
 * drawable resource a widget's image view was created from.
 */
package org.melvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends HostTest {

	private static int icon(ShadowAppWidgetManager widgets, int widgetId) {
		ImageView icon = widgets.getViewFor(widgetId).findViewById(R.id.widget_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pickedIconDrawsTheWidgetAndIsKept() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int widgetId = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		SimpleWidgetConfigActivity config = Robolectric.buildActivity(SimpleWidgetConfigActivity.class, intent).setup().get();

		GridView grid = config.findViewById(R.id.gridview_widget);
		// Simulates a tap on position 2, whose id is also 2; the expected drawable is then
		// ImageAdapter.getDrawableId(2), the marker of action 3.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, grid.getAdapter().getItemId(2));

		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(ImageAdapter.getDrawableId(2), icon(widgets, widgetId));
		// the provider's update draws the stored icon, and a tap opens the app
		int other = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
		assertEquals(ImageAdapter.getDrawableId(2), icon(widgets, other));
		// The click fires the widget's PendingIntent, which should start MainActivity.
		widgets.getViewFor(other).findViewById(R.id.widget_icon).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutAWidgetIdItEndsCancelled() {
		SimpleWidgetConfigActivity config = Robolectric.buildActivity(SimpleWidgetConfigActivity.class).setup().get();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
	}
}
