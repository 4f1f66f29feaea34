/*
 * Drives the Options screen as a user would, then builds a second instance to check that every
 * choice was kept: the selected action, nickname, group, LiveTrack24 account and the two check
 * boxes. It also checks that the LiveTrack24 account fields are visible only while their check box
 * is ticked. The first instance goes through pause, stop and destroy before the second is built,
 * so whatever Options saves on the way out is already in place.
 */
package org.melvoBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends HostTest {

	@Test
	public void choicesAreSavedAndShownOnTheNextStart() {
		ActivityController<Options> controller = Robolectric.buildActivity(Options.class).setup();
		Options options = controller.get();
		// One button per paragliding action, keyed by action number; key 1 starts selected because
		// action 1 is the default that loadSettings gives.
		assertEquals(ApplicationContext.TABLEAU_APPLIS_PARAPENTE.length, options.buttonActionMap.size());
		assertTrue(options.buttonActionMap.get(1).isSelected());
		// Selecting another button deselects the previous one, so only one action is chosen at a
		// time.
		options.buttonActionMap.get(2).performClick();
		assertTrue(options.buttonActionMap.get(2).isSelected());
		assertFalse(options.buttonActionMap.get(1).isSelected());

		((EditText) options.findViewById(R.id.nickText)).setText("Julie");
		((EditText) options.findViewById(R.id.editTextGroup)).setText("Les Choucas");
		// The account fields stay hidden until the LiveTrack24 check box is ticked.
		assertEquals(View.GONE, options.findViewById(R.id.editUserLT).getVisibility());
		options.findViewById(R.id.chklt24).performClick();
		assertEquals(View.VISIBLE, options.findViewById(R.id.editUserLT).getVisibility());
		((EditText) options.findViewById(R.id.editUserLT)).setText("pilote74");
		((EditText) options.findViewById(R.id.editPassLT)).setText("fly-high");
		options.findViewById(R.id.chkBalises).performClick();
		options.findViewById(R.id.chkGroup).performClick();
		// Ends the first screen; its settings should come back on the next start.
		controller.pause().stop().destroy();

		Options again = Robolectric.buildActivity(Options.class).setup().get();
		assertTrue(again.buttonActionMap.get(2).isSelected());
		assertFalse(again.buttonActionMap.get(1).isSelected());
		assertEquals("Julie", ((TextView) again.findViewById(R.id.nickText)).getText().toString());
		assertEquals("Les Choucas", ((TextView) again.findViewById(R.id.editTextGroup)).getText().toString());
		assertEquals("pilote74", ((TextView) again.findViewById(R.id.editUserLT)).getText().toString());
		assertEquals("fly-high", ((TextView) again.findViewById(R.id.editPassLT)).getText().toString());
		// With LiveTrack24 already ticked, the account-creation link stays hidden.
		assertEquals(View.GONE, again.findViewById(R.id.lt24_createaccount).getVisibility());
		assertTrue(((CheckBox) again.findViewById(R.id.chklt24)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.chkBalises)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.chkGroup)).isChecked());
		assertEquals(View.VISIBLE, again.findViewById(R.id.editPassLT).getVisibility());
		// Unticking hides the account fields again.
		again.findViewById(R.id.chklt24).performClick();
		assertEquals(View.GONE, again.findViewById(R.id.editPassLT).getVisibility());
	}
}
