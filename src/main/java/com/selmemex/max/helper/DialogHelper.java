package com.selmemex.max.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {

	/**
	 * Builds and shows a spinner dialog with the message; callers keep it and show it again later.
	 */
	public static ProgressDialog showProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		// Shown before it is returned, so callers only keep it to hide or dismiss it.
		dialog.show();
		return dialog;
	}

	/** Hides a dialog that may never have been created. */
	public static void hideDialog(Dialog dialog) {
		if (dialog != null) {
			// hide keeps the dialog, so it can be shown again; dismiss ends it.
			dialog.hide();
		}
	}

	/** Dismisses a dialog that may never have been created. */
	public static void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
