/*
 * Wraps a ProgressDialog in a support DialogFragment; onCreateDialog builds it with getTag() as
 * its message, so the text follows the tag given to show().
 */
package com.mobile.group.book.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * 进度框: 转圈加一行文字, 文字是show(…, tag)时给的tag
 */
public class LoadingDialogFragment extends DialogFragment {

	public LoadingDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getTag());
		return dialog;
	}
}
