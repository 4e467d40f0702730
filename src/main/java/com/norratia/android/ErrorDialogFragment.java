package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A title, a message and one OK button.
 */
public class ErrorDialogFragment extends DialogFragment {
	
	private final String title;
	private final String message;
	
	public ErrorDialogFragment(String title, String message) {
		this.title = title;
		this.message = message;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(Norratia.getResourceId("string", "norratiaOk"), null)
				.create();
	}
}
