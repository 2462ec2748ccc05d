/*
 * Shows a web page, taken from the "url" Intent extra, in an embedded WebView with back, forward,
 * refresh and share controls. Links open inside the same WebView, and mUrl tracks the last one.
 * The progress callback shows a progress bar and, once a load reaches 100, enables back and
 * forward only when the WebView's history allows them. A single onClick dispatches every button by
 * view id. Analytics page tracking runs in onResume and onPause.
 */
package com.mobile.group.book.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.mobile.group.book.R;
import com.mobile.group.book.utils.CommonMethod;
import com.umeng.analytics.MobclickAgent;

public class NewsContentNextActivity extends BaseActionBarActivity  implements View.OnClickListener{
	private WebView mWebView;
	private ImageButton mPreButton;
	private ImageButton mNextButton;
	private ImageButton mRefreshButton;
	private ProgressBar mProgressBar;
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initView, which loads this URL into the WebView.
		mUrl = getIntent().getStringExtra("url"); 
		setContentView(R.layout.activity_newscontent);
		initView();
	}
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		initActionBar("新闻内容", 0, 0 ,R.drawable.btn_news_share_normal);
		setBtnLeftOnClickListener(this);
		setBtnRightOnClickListener(this);
		mPreButton = (ImageButton) findViewById(R.id.pre);
		mNextButton = (ImageButton) findViewById(R.id.next);
		mRefreshButton  = (ImageButton) findViewById(R.id.refresh);
		// Both start disabled and change state only when the progress callback sees a finished
		// load.
		mPreButton.setEnabled(false);
		mNextButton.setEnabled(false);
		mPreButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mRefreshButton.setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mWebView.loadUrl(mUrl);
		// Every link opens inside this WebView, and mUrl follows it as the fallback that sharing
		// uses when the WebView has no URL yet. Returning true marks the navigation as handled here.
		mWebView.setWebViewClient(new WebViewClient() {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			mUrl = url;
			mWebView.loadUrl(url);
			return true;
		}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				// Any intermediate progress keeps the bar visible; at 100 it is hidden and the
				// navigation buttons are brought in line with canGoBack and canGoForward.
				mProgressBar.setVisibility(View.VISIBLE);
	    		mProgressBar.setProgress(newProgress);
				if(newProgress == 100){
					mProgressBar.setVisibility(View.GONE);
					if(mWebView.canGoBack()){
						mPreButton.setEnabled(true);
					}else{
						mPreButton.setEnabled(false);
					}
					if(mWebView.canGoForward()){
						mNextButton.setEnabled(true);
					}else{
						mNextButton.setEnabled(false);
					}
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The page name must match the one passed to onPageStart in onResume so the two calls pair
		// up.
		MobclickAgent.onPageEnd("NewsContentNextActivity"); 
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("NewsContentNextActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves the activity; it does not step back through the WebView history, which only
		// the pre button does.
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// The title bar buttons and the bottom navigation buttons all share this listener, so each
		// id needs its own branch here.
		if(v.getId() == R.id.btn_title_left){
				finish();
		}else if(v.getId() == R.id.btn_title_right){
			// Shares the URL of the page now shown, falling back to the last recorded URL.
			String shareUrl = mWebView.getUrl() != null ? mWebView.getUrl() : mUrl;
			CommonMethod.shareToOther(this, "（分享来自@通讯助手）"+shareUrl, 2);
		}else if(v.getId() == R.id.pre){
			mWebView.goBack();
		}else if(v.getId() == R.id.next){
			mWebView.goForward();
		}else if(v.getId() == R.id.refresh){
			mWebView.reload();
		}
	}
	
}
