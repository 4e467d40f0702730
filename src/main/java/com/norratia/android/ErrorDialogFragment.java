/*
 * Builds an alert dialog from the "title" and "message" arguments, with an OK button whose label
 * is looked up by resource name.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A title, a message and one OK button. Both strings are kept as arguments, so the dialog can be
 * rebuilt when its activity is recreated.
 */
public class ErrorDialogFragment extends DialogFragment {
	
	/**
	 * The framework recreates fragments through this empty constructor and restores the saved
	 * arguments, which is why the other constructor keeps nothing in fields.
	 */
	public ErrorDialogFragment() {
		super();
	}
	
	public ErrorDialogFragment(String title, String message) {
		Bundle arguments = new Bundle();
		arguments.putString("title", title);
		arguments.putString("message", message);
		setArguments(arguments);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(Norratia.getResourceId("string", "norratiaOk"), null)
				.create();
	}
}
