/*
 * Uploads one local file as a multipart POST on a background thread and reports percent progress
 * while it sends. It then maps the server's JSON "ret" code to a toast and a listener call. The
 * listener sees onPreExecute first, then onProgress as the entity reports bytes sent, then onError
 * or onComplete with the returned url. The Message given to the constructor is passed unchanged to
 * every progress and result callback. On ret 104 the task logs in again with the stored phone,
 * device id and SMS code, saves the new token, and starts a fresh upload with the same arguments.
 */
package com.mobile.group.book.upload;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.Preferences;
import com.mobile.group.book.http.HttpAsyncTask;
import com.mobile.group.book.http.HttpInterface;
import com.mobile.group.book.http.HttpListener;
import com.mobile.group.book.http.ParamUtils;
import com.mobile.group.book.http.ParseUtils;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.utils.ToastUtil;
import com.mobile.group.book.utils.Utils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String> {

	private Activity mContext;
	private String mFilePath;
	/**
	 * Set inside doInBackground before the request is executed, so it is the denominator for every
	 * progress percentage.
	 */
	private long mTotalSize;
	private IUploadListener mIUploadListener;
	private Message message;

	public HttpMultipartPost(Activity context, String filePath,
			IUploadListener mIUploadListener, Message message) {
		super();
		mContext = context;
		mFilePath = filePath;
		this.mIUploadListener = mIUploadListener;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		mIUploadListener.onPreExecute();
	}

	@Override
	protected String doInBackground(HttpResponse... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		httpClient.getParams().setParameter("http.protocol.version",
				HttpVersion.HTTP_1_1);
		HttpPost httpPost = new HttpPost(ServerConfig.url("http://203.0.113.10:8899/upload"));
		httpPost.setHeader("Connection", "Keep-Alive");
		// The stored user token is sent with each upload. When the server rejects it, ret 104
		// triggers autoLogin.
		httpPost.setHeader("access_token", Preferences.getUserToken(mContext));
		String result = null;
		try {
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Converts bytes sent to a whole percent. For example, 512 of 2048
							// bytes gives 0.25 × 100, which is 25.
							publishProgress((int) (((float) num / mTotalSize) * 100));
						}
					});
			multipartContent.addPart("file", new FileBody(new File(mFilePath)));
			// Must be read before execute, because the progress listener fires during the transfer
			// and divides by this value.
			mTotalSize = multipartContent.getContentLength();
			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			result = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			// A null result makes onPostExecute report onError.
			return null;
		} finally {
			// Runs on both success and failure, so the connections of this per-task client are
			// released either way.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		mIUploadListener.onProgress(progress[0], message);
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			mIUploadListener.onError(message);
		} else {
			try {
				JSONObject object = new JSONObject(result);
				// A missing or non-integer "ret" throws JSONException, which is reported through
				// onError.
				int ret = object.getInt("ret");
				switch (ret) {
				case 100:
					ToastUtil.showShortToast(mContext, "上传文件不存在或超过大小限制");
					mIUploadListener.onError(message);
					break;
				case 101:
					ToastUtil.showShortToast(mContext, "文件创建失败");
					mIUploadListener.onError(message);
					break;
				case 102:
					ToastUtil.showShortToast(mContext, "文件写入失败");
					mIUploadListener.onError(message);
					break;
				case 103:
					ToastUtil.showShortToast(mContext, "文件存入FastDFS失败");
					mIUploadListener.onError(message);
					break;
				case 104:
					ToastUtil.showShortToast(mContext, "access_token验证失败");
					mIUploadListener.onError(message);
					// onError has already been sent for this attempt. If re-login succeeds, a new
					// task later sends its own callbacks for the same Message.
					autoLogin();
					break;
				case 105:
					ToastUtil.showShortToast(mContext, "请求方式不正确");
					mIUploadListener.onError(message);
					break;
				default:
					// Any ret outside 100–105 counts as success and needs a "url" field. If the
					// field is absent, the JSONException path reports onError instead.
					mIUploadListener.onComplete(object.getString("url"),
							mFilePath, message);
					break;
				}
			} catch (JSONException e) {
				mIUploadListener.onError(message);
				e.printStackTrace();
			} catch (Exception e) {
				// Exceptions other than JSONException are only printed, so the listener receives
				// neither onError nor onComplete.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends a login request built from the stored phone, device id and SMS code. On a parsed token
	 * it saves the credentials and retries the upload.
	 */
	private void autoLogin() {
		Bundle bundle = ParamUtils.login(Preferences.getPhone(mContext),
				Utils.getImei(mContext),
				Preferences.getSmsCode(mContext), 0);
		HttpAsyncTask task = new HttpAsyncTask(new HttpListener() {

			@Override
			public void onResponse(HttpInterface httpInterface, String result,
					Context context) {
				if (result != null) {
					try {
						// Only a successfully parsed token leads to saving and retrying. A
						// JSONException here is printed and the upload is not retried.
						String accessToken = ParseUtils.parseLogin(result);
						Preferences.saveLoginInfo(context,
								Preferences.getPhone(mContext),
								Preferences.getSmsCode(mContext), accessToken);
						// an AsyncTask runs only once, so the retry needs a new task
						new HttpMultipartPost(mContext, mFilePath,
								mIUploadListener, message).execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onError(HttpInterface httpInterface, int statusCode,
					String content) {
				ToastUtil.showShortToastInThread(mContext,
						"您的账号已在其他设备登录，请注销后重新登录");
			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onCanel(HttpInterface httpInterface) {

			}
		}, HttpInterface.LOGIN, false, mContext);
		task.execute(bundle);

	}

}
