/*
 * Lets the user pick one action from a column of image buttons and edit the nickname, club, group
 * filter and LiveTrack24 settings, all held in fields of the shared ApplicationContext. onCreate
 * loads the settings, builds one button per action code of the variant and fills the fields from
 * the context. A button click deselects the old button, stores the new action and saves at once.
 * Checkbox changes only update context fields, and onStop copies the text fields back and saves
 * everything.
 */
package org.melvoBex;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The options activity, used to set the options.
 */
public class Options extends Activity {
	/**
	 * Application object whose fields hold every setting this screen reads and writes.
	 */
	ApplicationContext _context;
	EditText nicknameText = null;
	EditText LT_usernameText = null;
	EditText LT_passwordText = null;
	EditText clubText = null;
	/**
	 * Maps each action code to its button so the selected state can be moved when the action
	 * changes; filled only in onCreate.
	 */
	HashMap<Integer, ImageButton> buttonActionMap = new HashMap<Integer, ImageButton>();
	HashMap<Integer, ImageButton> buttonStateMap = new HashMap<Integer, ImageButton>();

	/**
	 * Builds the action selection buttons and fills the user settings fields
	 * for the application variant.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// application variant selecting the layout and the action list
		int applicationVariant = 1025;

		LinearLayout scrollView;

		// The variant is fixed at 1025, so this and the later switches take their default
		// branches: the options layout and the TABLEAU_APPLIS_PARAPENTE list.
		switch (applicationVariant) {
		case 1026:
		case 2026:
			setContentView(R.layout.options_chasse);
			scrollView =  (LinearLayout) findViewById(R.id.chasse_linearLayout1);
			break;
		default:
			setContentView(R.layout.options);
			scrollView =  (LinearLayout) findViewById(R.id.linearLayout1);
		}

		super.onCreate(savedInstanceState);

		_context = (ApplicationContext) getApplicationContext();
		_context.loadSettings();

		float scale = _context.getResources().getDisplayMetrics().density;

		int[] tableau_applis;
		switch (applicationVariant) {
		case 1026:
		case 2026:
			tableau_applis = ApplicationContext.TABLEAU_APPLIS_CHASSE;
			break;
		case 1027:
			tableau_applis = ApplicationContext.TABLEAU_APPLIS_BALLADES;
			_context.action = 20;
			break;
		case 1029:
			tableau_applis = ApplicationContext.TABLEAU_APPLIS_NEIGE;
			break;
		default:
			tableau_applis = ApplicationContext.TABLEAU_APPLIS_PARAPENTE;
		}
		// One full-width button per action code, in array order, with its image taken from that
		// action code.
		for (int action : tableau_applis) {
			ImageButton bouton = new ImageButton(_context);
			bouton.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			bouton.setImageResource(BaseItem.getDrawableId(action));
			bouton.setBackgroundResource(R.drawable.bouton_background);
			bouton.setAdjustViewBounds(true);
			// Density turns dp into pixels: at density 2.0 the 60 dp height cap becomes 120 px.
			bouton.setMaxHeight((int) (60 * scale));
			bouton.setScaleType(ImageView.ScaleType.FIT_XY);
			bouton.setClickable(true);

			Log.d("melvobex", "Option: bouton=" + bouton);
			// If an action code appears twice in the array, the later button replaces the earlier
			// one in the map, and only that one can be selected or deselected.
			buttonActionMap.put(action, bouton); // gain access to the ImageButton
												// later
			MyClickListener clk = new MyClickListener(action);
			Log.d("melvobex", "" + clk);
			bouton.setOnClickListener(clk);
			scrollView.addView(bouton);
		}

		switch (applicationVariant) {
		case 1026:
		case 2026:
			nicknameText = (EditText) findViewById(R.id.chasse_nickText);
			clubText = (EditText) findViewById(R.id.chasse_editTextGroup);
			break;
		default:
			nicknameText = (EditText) findViewById(R.id.nickText);
			clubText = (EditText) findViewById(R.id.editTextGroup);

			// LT24 settings
			LT_passwordText = (EditText) findViewById(R.id.editPassLT);
			LT_usernameText = (EditText) findViewById(R.id.editUserLT);
			// The username "melvobex" counts as the default. Only another username is shown in the
			// fields and hides the create-account hint.
			if (!_context.LT24_username.equals("melvobex")) {
				// Both fields are filled only when a non-default username is stored; otherwise
				// they stay empty and onStop saves whatever the user typed.
				LT_passwordText.setText(_context.LT24_password);
				LT_usernameText.setText(_context.LT24_username);
				((TextView) findViewById(R.id.lt24_createaccount))
						.setVisibility(View.GONE);
			}

			// LT24 map location checkbox
			CheckBox chkBalises = (CheckBox) findViewById(R.id.chkBalises);
			// Toggling writes displayBalises straight into the context; it reaches storage on the
			// next saveSettings, for example in onStop.
			chkBalises.setChecked(_context.displayBalises);
			chkBalises
					.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							// The CheckBox has just been clicked
							_context.displayBalises = ((CheckBox) v)
									.isChecked();
						}
					});

			// use live track 24 service checkbox
			CheckBox chkLT24 = (CheckBox) findViewById(R.id.chklt24);
			chkLT24.setChecked(_context.useLT24);
			// Credential fields start shown or hidden from the stored useLT24 flag, and the
			// listener below keeps them in step when the box is toggled.
			LT_passwordText.setVisibility(_context.useLT24 ? View.VISIBLE
					: View.GONE);
			LT_usernameText.setVisibility(_context.useLT24 ? View.VISIBLE
					: View.GONE);
			chkLT24.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// The CheckBox has just been clicked
					_context.useLT24 = ((CheckBox) v).isChecked();

					// hide/show the user/pass
					LT_passwordText.setVisibility(_context.useLT24 ? View.VISIBLE
							: View.GONE);
					LT_usernameText.setVisibility(_context.useLT24 ? View.VISIBLE
							: View.GONE);
				}
			});
		}

		// Both branches above set nicknameText and clubText, so these calls use the views of
		// whichever layout was loaded.
		nicknameText.setText(_context.nickname);
		clubText.setText(_context.club);

		CheckBox chkGroup;
		switch (applicationVariant) {
		case 1026:
		case 2026:
			chkGroup = (CheckBox) findViewById(R.id.chkGroup);
			break;
		default:
			chkGroup = (CheckBox) findViewById(R.id.chkGroup);
		}
		chkGroup.setChecked(_context.filterGroup);
		chkGroup.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				_context.filterGroup = ((CheckBox) v).isChecked();
			}
		});

		// Settings are loaded again right before the selection, so the highlighted button follows
		// the stored action.
		_context.loadSettings();
		// The stored action must be one of the codes the buttons were built for; map.get returns
		// null for any other code and setSelected would then throw.
		buttonActionMap.get(_context.action).setSelected(true); // select
																// action
																// button
	}

	/**
	 * Unsets the action selection button.
	 */
	public void unsetActionFocus() {
		// Deselects the button of the action currently in the context, so it has to run before the
		// context action changes, or the old button stays selected.
		ImageButton btn = buttonActionMap.get(_context.action);
		btn.setSelected(false);
	}

	/**
	 * unsets the state button.
	 */
	public void unsetStateFocus() {
		// Stores the nickname typed so far before the state button's selection is cleared.
		_context.nickname = nicknameText.getText().toString();
		_context.saveSettings();

		ImageButton btn = buttonStateMap.get(_context.state);
		btn.setSelected(false);
	}

	/**
	 * When we leave the Option activity we save the Options to the persistent
	 * store.
	 */
	@Override
	protected void onStop() {
		// save the user preferences
		if (nicknameText != null)
			_context.nickname = nicknameText.getText().toString();
		// Null checks let onStop run in any layout; the 1026/2026 branch never looks up the
		// LiveTrack24 fields, so they stay null there.
		if (LT_usernameText != null)
			_context.LT24_username = LT_usernameText.getText().toString();
		if (LT_passwordText != null)
			_context.LT24_password = LT_passwordText.getText().toString();

		if (nicknameText != null)
			_context.nickname = nicknameText.getText().toString();
		if (clubText != null)
			_context.club = clubText.getText().toString();

		// One save writes the text fields copied above together with any checkbox changes already
		// made in the context, before super.onStop runs.
		_context.saveSettings();

		super.onStop();
	}

	/**
	 * Processes the user action button press.
	 */
	public class MyClickListener implements View.OnClickListener {
		/**
		 * Action code given at creation; fixed for the lifetime of the button.
		 */
		private int _action;

		public MyClickListener(int action) {
			_action = action;
		}

		public void onClick(View v) {
			// Order matters: the previous button is found by the old action code and deselected
			// before _action replaces it, then the clicked view is selected and the settings are
			// saved at once, so the choice persists without waiting for onStop.
			unsetActionFocus();
			_context.action = _action;
			_context.modification = true;
			v.setSelected(true);
			_context.saveSettings();
			Log.i("melvoBex", "action: " + _action);

		}
	}

}
