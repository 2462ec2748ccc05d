package com.mobile.group.book.ott.activity;

import android.app.Activity;

/**
 * 选择所有的文件
 */
public class SelectAllFileActivity extends Activity {
}
