/*
 * Robolectric shadow of Activity that sends showDialog, dismissDialog and removeDialog straight to
 * the framework's own Activity methods, so the platform's managed-dialog bookkeeping runs;
 * everything else is left to ShadowActivity.
 */
package com.melvidex.photo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Robolectric's Activity shadow calls onPrepareDialog before the dialog's onCreate and only once. This
 * hands the managed dialogs back to Android's own Activity code, which creates, then prepares on every show.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	/**
	 * Robolectric injects the activity being shadowed, on which the direct calls are made.
	 */
	@RealObject
	private Activity realActivity;

	@Implementation
	protected boolean showDialog(int aId, Bundle aArgs) {
		return reflector(ManagedDialogs.class, realActivity).showDialog(aId, aArgs);
	}

	@Implementation
	protected void dismissDialog(int aId) {
		reflector(ManagedDialogs.class, realActivity).dismissDialog(aId);
	}

	@Implementation
	protected void removeDialog(int aId) {
		reflector(ManagedDialogs.class, realActivity).removeDialog(aId);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int aId, Bundle aArgs);

		@Direct
		void dismissDialog(int aId);

		@Direct
		void removeDialog(int aId);
	}
}
