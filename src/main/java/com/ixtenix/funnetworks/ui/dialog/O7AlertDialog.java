/*
 * Wraps an O7AlertDialogView in a Dialog: callers set the view up through getAlertDialogView, then
 * init installs it as content and wires the close, neutral and positive buttons to the view's
 * listeners. Listeners are looked up at click time, so one set after init still fires, and a
 * button with none does nothing.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

public class O7AlertDialog extends Dialog {

	private final O7AlertDialogView alertDialogView;

	public O7AlertDialog(Activity activity) {
		super(activity);
		alertDialogView = new O7AlertDialogView(activity);
	}

	public O7AlertDialogView getAlertDialogView() {
		return alertDialogView;
	}

	/** Puts the view in the dialog and hands this dialog to each button's listener. */
	public void init() {
		// Must run before setContentView, since Android rejects window features once content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(alertDialogView);
		final O7AlertDialogView v = alertDialogView;
		v.buttonClose.setOnClickListener(b -> {
			if (v.onCloseButtonListener != null)
				v.onCloseButtonListener.onCloseButton(this);
		});
		v.buttonNeutral.setOnClickListener(b -> {
			if (v.onNeutralButtonListener != null)
				v.onNeutralButtonListener.onNeutralButton(this);
		});
		v.buttonPositive.setOnClickListener(b -> {
			if (v.onPositiveButtonListener != null)
				v.onPositiveButtonListener.onPositiveButton(this);
		});
	}
}
