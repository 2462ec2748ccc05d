/*
 * Shows either a title-less dialog holding a ListView of options that reports the chosen index, or
 * a plain message box with one confirm button. The list dialog closes before the callback runs. It
 * can also be cancelled by a touch outside, and then alertDo is not called.
 */
package com.mobile.group.book.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 弹出框: 选项菜单(返回所选的序号)和提示信息
 */
public class AlertUtils {

	public interface OnAlertSelectId {
		/**
		 * @param whichButton 所选项在items中的序号
		 */
		void onClick(int whichButton);
	}

	/**
	 * 选项菜单, title不为空时显示在第一行(不可选)
	 */
	public static void showAlert(Context context, String title, String[] items,
			final OnAlertSelectId alertDo) {
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// AlertAdapter 把非空标题放在第0行, 选项往后移一行
		final int offset = (title != null && !title.equals("")) ? 1 : 0;
		ListView list = new ListView(context);
		list.setAdapter(new AlertAdapter(context, title, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dlg.dismiss();
				// Example: with a title, tapping list row 2 reports index 1, the second item.
				alertDo.onClick(position - offset);
			}
		});
		dlg.setContentView(list);
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}

	/**
	 * 提示信息框
	 */
	public static void showMessageAlert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("确定", null).show();
	}
}
