/*
 * Setters for the text, icon and typeface that a pull-to-refresh loading layout shows, with labels
 * for pulling, releasing, refreshing and the last update time.
 */
package com.mobile.group.book.widget.pulllistview;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * 下拉刷新拓展接口
 *
 */
public interface ILoadingLayout
{


  // Setters

  public void setLastUpdatedLabel(CharSequence label);

  public void setLoadingDrawable(Drawable drawable);

  public void setPullLabel(CharSequence pullLabel);

  public void setRefreshingLabel(CharSequence refreshingLabel);

  public void setReleaseLabel(CharSequence releaseLabel);

  public void setTextTypeface(Typeface tf);
}
