package org.melvoBex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class SimpleWidgetConfigActivity extends Activity {
	public static final String PREF_NAME = "melvoBex_prefs";
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("melvobex", "WidgetChooserActivity.onCreate");
		super.onCreate(savedInstanceState);

		mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

		// Get the widget ID from the Intent that launched this activity
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras, the ID stays INVALID_APPWIDGET_ID.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// invalid widget ID
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish(); // abort the activity
		}

		// Explicitly set RESULT_CANCELED
		setResult(RESULT_CANCELED);

		// Set the view layout resource
		Log.d("melvobex", "configuration du widget");
		// By this point the result is RESULT_CANCELED, so leaving without picking an icon returns
		// a cancelled result to the widget host.
		setContentView(R.layout.gridview_widget_layout);

		// Set the configuration choice
		GridView gridview = (GridView) findViewById(R.id.gridview_widget);
		gridview.setAdapter(new ImageAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.d("melvobex", "called end of config widget");
				ApplicationContext _context = (ApplicationContext) getApplicationContext();
				// The icon choice is stored by adapter item id, while the drawable below is chosen
				// by grid position.
				_context.setWidgetIconId(id);

				// It is the responsibility of the configuration activity to
				// update the app widget
				Context context = SimpleWidgetConfigActivity.this;
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				// The widget is drawn here before returning, because the host does not send an
				// update for a widget that has a configuration activity.
				SimpleWidgetProvider.updateAppWidget(context, appWidgetManager,
						mAppWidgetId, ImageAdapter.getDrawableId(position));

				Log.d("melvobex", "sending position");
				// Return the original widget ID
				Intent resultValue = new Intent();
				// The result must carry the same widget ID that was received.
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});
	}
}
