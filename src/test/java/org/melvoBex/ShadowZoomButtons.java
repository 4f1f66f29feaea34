/*
 * Under Robolectric, replaces four ZoomButtonsController methods with versions that do nothing, so
 * that osmdroid's MapView can be built and used; isVisible always answers false.
 */
package org.melvoBex;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * A fix of the host: Robolectric's ZoomButtonsController skips the real constructor, so the calls
 * that osmdroid's MapView makes on it would fail. Here they do nothing.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}

	@Implementation
	protected boolean isVisible() {
		return false;
	}
}
