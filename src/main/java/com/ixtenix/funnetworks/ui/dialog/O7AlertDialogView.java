/*
 * Inflates the o7_alert_dialog layout into itself and keeps the title, message and three buttons
 * found in it. Setters only store text, visibility and listeners; this class never calls the
 * listeners, O7AlertDialog.init does, reading the package-private fields at click time.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;

public class O7AlertDialogView extends FrameLayout {

	public interface OnNeutralButtonListener {
		public void onNeutralButton(Dialog dialog);
	}

	public interface OnPositiveButtonListener {
		public void onPositiveButton(Dialog dialog);
	}

	public interface OnCloseButtonListener {
		public void onCloseButton(Dialog dialog);
	}

	private final TextView title;
	private final TextView message;
	/**
	 * Package-private so O7AlertDialog.init can attach click handlers to them.
	 */
	final Button buttonClose;
	final Button buttonNeutral;
	final Button buttonPositive;
	/**
	 * Null until set; while null, a click on the matching button does nothing.
	 */
	OnNeutralButtonListener onNeutralButtonListener;
	OnPositiveButtonListener onPositiveButtonListener;
	OnCloseButtonListener onCloseButtonListener;

	public O7AlertDialogView(Context context) {
		super(context);
		// Passing this as the root attaches the layout's views to this FrameLayout, so the lookups
		// below find them; a cast throws ClassCastException if the layout gives a view of another
		// type.
		inflate(context, R.layout.o7_alert_dialog, this);
		title = (TextView) findViewById(R.id.o7AlertDialogTitle);
		message = (TextView) findViewById(R.id.o7AlertDialogMessage);
		buttonClose = (Button) findViewById(R.id.o7AlertDialogButtonClose);
		buttonNeutral = (Button) findViewById(R.id.o7AlertDialogButtonNeutral);
		buttonPositive = (Button) findViewById(R.id.o7AlertDialogButtonPositive);
	}

	public void showButtonClose(boolean show) {
		// GONE also frees the button's space in the layout, unlike INVISIBLE.
		buttonClose.setVisibility(show ? VISIBLE : GONE);
	}

	public void setTitle(String text, boolean show) {
		title.setText(text);
		title.setVisibility(show ? VISIBLE : GONE);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setOnNeutralButtonListener(OnNeutralButtonListener listener) {
		onNeutralButtonListener = listener;
	}

	public void setOnPositiveButtonListener(OnPositiveButtonListener listener) {
		onPositiveButtonListener = listener;
	}

	public void setOnCloseButtonListener(OnCloseButtonListener listener) {
		onCloseButtonListener = listener;
	}

	public Button getButtonNeutral() {
		return buttonNeutral;
	}

	public Button getButtonPositive() {
		return buttonPositive;
	}
}
