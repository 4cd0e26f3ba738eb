package com.dranovan.appoi.view;

import android.app.AlertDialog;
import android.content.Context;

import com.dranovan.appoi.R;

public class DialogTool {

	Context context;

	public DialogTool(Context context) {
		this.context = context;
	}

	/**
	 * A builder with an OK button that closes the dialog; title and message are left to the
	 * caller.
	 */
	public AlertDialog.Builder createAlertBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(R.string.str_confirm, null);
		return builder;
	}

	public void alert(String title, String message) {
		AlertDialog.Builder builder = createAlertBuilder();
		builder.setTitle(title);
		builder.setMessage(message);
		builder.create().show();
	}
}
