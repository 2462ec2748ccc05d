package com.mobile.group.book.ott.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.activity.BaseHttpActivity;

public class ScanResultActivity extends BaseHttpActivity {
	private ImageView twoDCode = null;
	private TextView result = null;
	private TextView resultTitle = null;
	private String resultStr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_result_activity);
		twoDCode = (ImageView) findViewById(R.id.two_d_code);
		result = (TextView) findViewById(R.id.two_d_code_result);
		resultTitle = (TextView) findViewById(R.id.two_d_code_result_title);
		if (getIntent() != null) {
			// The image arrives as encoded bytes; if they cannot be decoded, decodeByteArray gives
			// null and the image view is left empty.
			if (getIntent().getByteArrayExtra("bitmap") != null) {
				byte[] bikeByte = getIntent().getByteArrayExtra("bitmap");
				Bitmap bitmap = BitmapFactory.decodeByteArray(bikeByte, 0,
						bikeByte.length);
				twoDCode.setImageBitmap(bitmap);
			}
			if (getIntent().getStringExtra("result") != null) {
				resultStr = getIntent().getStringExtra("result");
				result.setText(resultStr);
				resultTitle.setText(resultStr);
			}

		}
		initActionBar("二维码结果", 0);
		setBtnLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (resultStr != null && resultStr.startsWith("http://")) {
			result.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The URI is read from the tapped view's current text, which at this point
					// matches resultStr.
					String result = ((TextView) v).getText().toString();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
					startActivity(intent);
				}
			});
		}	
	}
}
