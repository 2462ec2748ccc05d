/*
 * Runs one HTTP request off the UI thread and hands the outcome to an HttpListener. The
 * constructor builds a DefaultHttpClient with timeouts and an optional system proxy.
 * doInBackground then picks webPost or webGet from the interface type, reads the body as UTF-8 on
 * a 200 reply, and shuts the client down. For LOGIN and VERIFYSMS, a nonzero Statuscode header
 * diverts the body into errorResult, which onPostExecute reports through onError before the usual
 * onResponse. POST bodies are either form-encoded with an authentication header or a JSON object,
 * depending on which server group the interface falls in.
 */
package com.mobile.group.book.http;

import android.content.Context;
import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.utils.Constants;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.TimeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTask extends AsyncTask<Bundle, Integer, String> {

	private static final String TAG = "HttpAsyncTask";
	/**
	 * Receives the progress, cancel, error and response callbacks, all invoked from AsyncTask's
	 * UI-thread hooks.
	 */
	private HttpListener IListener;
	/**
	 * Decides the method (getType), the path (getInterfaceName), the target server and the body
	 * format of the single request this task makes.
	 */
	private HttpInterface httpInterface;
	/**
	 * Built per task and shut down after the request in doInBackground or onCancelled, so a task
	 * instance cannot be reused.
	 */
	private DefaultHttpClient httpClient;
	private Context mContext;
	/** Statuscode不为0时服务器返回的内容 */
	private String errorResult;

	public HttpAsyncTask(HttpListener IListener,
			HttpInterface httpInterface, boolean needSetProxy, Context mContext) {
		super();
		this.IListener = IListener;
		this.httpInterface = httpInterface;
		this.mContext = mContext;
		getHttpClient(needSetProxy);
	}

	/**
	 * 获取httpClient
	 * @param needSetProxy 是否需要设置代理
	 */
	private void getHttpClient(boolean needSetProxy) {
		HttpParams myParams = new BasicHttpParams();
		// DefaultHttpClient设置超时
		HttpConnectionParams.setConnectionTimeout(myParams, Constants.HTTP_TIME_OUT);
		// The same timeout applies to connecting and to waiting for socket data; a timeout
		// surfaces as an IOException caught in webPost or webGet, leaving the response null.
		HttpConnectionParams.setSoTimeout(myParams, Constants.HTTP_TIME_OUT);
		// 设置代理
		if(needSetProxy){
			// Uses the system-wide default proxy as read at construction time.
			String host = Proxy.getDefaultHost();
			int port = Proxy.getDefaultPort();
			
			HttpHost httpHost = new HttpHost(host,port);
			myParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
		}
		httpClient = new DefaultHttpClient(myParams);
	}

	@Override
	protected String doInBackground(Bundle... params) {
		// Only the first Bundle is used, so execute must be passed at least one.
		Bundle bundle = params[0];
		HttpResponse response = null;
		String result = null;

		// A type that is neither POST nor GET leaves response null, so the task returns null.
		if (httpInterface.getType() == Constants.POST) {
			response = webPost(bundle);
		} else if (httpInterface.getType() == Constants.GET) {
			response = webGet(bundle);
		}
		boolean isHasHeaders = false;
		if (null != response) {
			switch (httpInterface) {
				case VERIFYSMS:
				case LOGIN:
					Header[] headers = response.getAllHeaders();
					for (Header header : headers) {
						// The header name match is case-sensitive, "0" means success, and the
						// first nonzero Statuscode stops the loop.
						if (header.getName().equals("Statuscode") && !header.getValue().equals("0")) {// 请求状态不为成功
							try {
								String exceptionResult = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
								errorResult = exceptionResult;// 在onPostExecute里(UI线程)回调onError
								// Set only after the body has been read, so a failed read falls
								// through to the normal 200 check below.
								isHasHeaders = true;
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						}
					}
					break;
				default:
					break;
			}
			if (!isHasHeaders) {
				// Any status other than 200 leaves result null, and onPostExecute passes that null
				// to onResponse.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {

						result = EntityUtils.toString(response.getEntity(),
								HTTP.UTF_8);
						Log.e(TAG, result);
					} catch (android.net.ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}// 非200和无连接: result为null, 只由onPostExecute的onResponse(null)回调一次
			}
		}

		// Shut down only after the entity has been read into a String; doing it earlier would
		// close the stream under EntityUtils.
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Forwards only the first value of each progress update to the listener.
		IListener.onProgress(values[0]);
		super.onProgressUpdate(values);
	}
	
	public HttpResponse webPost(Bundle bundle) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Every value is stringified with + "", so a null Bundle value is sent as the text "null".
		for (String key : bundle.keySet()) {
			params.add(new BasicNameValuePair(key, bundle.get(key)
					+ ""));
		}

		HttpResponse response = null;
		// Stays 0 when the interface matches none of the cases below; the request then uses the
		// default URL and the JSON branch.
		int platform=0;

		String serverurl = ServerConfig.url("http://203.0.113.1:8080");
		switch (httpInterface) {
			case LOGIN:
			case VERIFYSMS:
				serverurl = ServerConfig.url("http://203.0.113.1:8080");
				platform = 1;
				break;
			case HAND_SHAKE:
			case INFO:
			case GROUP_CREATE:
			case GROUP_INFO:
			case GROUP_JOIN:
			case GROUP_KICK:
			case GROUP_ADD:
			case GROUP_EDIT:
			case GROUP_EXIT:
			case GROUP_NOTIFY_SWITCH:
			case CHAT_SEND:
			case CHAT_SEND_PRIVATE:
			case CHAT_HISTORY:
			case CHAT_DELETE_HISTORY:
			case GROUP_DISSOLVE:
				platform = 3;
				serverurl = ServerConfig.url("http://203.0.113.1:8080");
				break;
			case NEWLIST:
			case GROUPTRANSFER:
			case DATATRANSFER:
			case LOGOTRANSFER:
			case UPDATEUSERINFO:
			case NEWGROUPLIST:
			case ONENEW:
			case GETTERMINALIDAREA:
			case IMSCHECK:
			case TRANSLATES:
			case SAVEUSERGROUP:
			case QUERYUSERGROUP:
			case QUERYLOADING:
			case GETVOIPTIME:
			case SAVEVOIPTIME:
			case UPDATEUSERLOGO:
			case CREATEMEETING:
				platform = 2;
				serverurl = ServerConfig.url("http://203.0.113.2:8010");
				break;
		}
		HttpPost httpPost = new HttpPost(serverurl
				+ httpInterface.getInterfaceName());

		// Groups 1 and 3 send a form-encoded body plus an authentication header computed from the
		// interface, the bundle and the current timestamp; the platform header is "1" for both
		// groups.
		if(platform==1||platform==3){
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.addHeader("charset", "UTF-8");
			httpPost.addHeader("Api-Version", "1.0");
			httpPost.addHeader("Client-Version", "1.0");
			httpPost.addHeader("platform", "1");
			httpPost.addHeader("authentication", ParamUtils.getAuthentication(httpInterface, bundle, TimeUtils.getTimeStamp()));
			try {
				HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				Log.d(TAG, httpPost.getURI()+"~" + EntityUtils.toString(entity));
				httpPost.setEntity(entity);
				response = httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			try {
				JSONObject jsonObject = new JSONObject();
				for (NameValuePair nameValuePair : params) {
					// A "sign" entry becomes a request header and is left out of the JSON body.
					if(nameValuePair.getName().equals("sign")){
						httpPost.setHeader(nameValuePair.getName(), nameValuePair.getValue());
					}else if(nameValuePair.getName().equals("data")||nameValuePair.getName().equals("list")){
						// "data" and "list" must hold JSON array text, so "[1,2]" becomes a nested
						// array; any other text throws JSONException, the request is never sent,
						// and null is returned.
						jsonObject.put(nameValuePair.getName(), new JSONArray(nameValuePair.getValue()));
					}else{
						jsonObject.put(nameValuePair.getName(), nameValuePair.getValue());
					}
				}
				httpPost.setHeader(HTTP.CONTENT_TYPE, "text/xml");
				StringEntity contactsEntity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
				Log.e(TAG, httpPost.getURI()+"~" + EntityUtils.toString(contactsEntity));
				httpPost.setEntity(contactsEntity);
				response = httpClient.execute(httpPost);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	public HttpResponse webGet(Bundle bundle) {

		HttpResponse response = null;
		// GET always targets this one base URL, whatever the interface.
		String serverurl = ServerConfig.url("http://203.0.113.1:8080");

		String getUrl = serverurl + httpInterface.getInterfaceName();

		getUrl = webGetUrl(getUrl, bundle);

		HttpGet httpGet = new HttpGet(getUrl);
		Log.d("WebGetURL: ", getUrl);
		try {
			response = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Builds the query string from the bundle: the first pair gets ?, later pairs get &, and
	 * values are URL-encoded as UTF-8 (null becomes empty) while keys stay raw. For example, base
	 * /x with a=1 and b="x y" gives /x?a=1&b=x+y. An empty bundle returns the URL unchanged, and
	 * pair order follows the Bundle's key set.
	 */
	public static String webGetUrl(String getUrl, Bundle bundle) {

		int count = 0;
		for (String key : bundle.keySet()) {
			if (count == 0) {
				getUrl += "?";
			} else {
				getUrl += "&";
			}
			Object value = bundle.get(key);
			try {
				getUrl += key + "=" + URLEncoder.encode(value == null ? "" : String.valueOf(value), HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			count++;
		}

		return getUrl;
	}

	@Override
	protected void onCancelled() {
		// Closes the client's connections. AsyncTask calls this instead of onPostExecute, so the
		// listener gets onCanel and no onResponse.
		httpClient.getConnectionManager().shutdown();

		IListener.onCanel(httpInterface);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		// When a nonzero Statuscode was seen, result is null, so the listener gets onError
		// followed by onResponse with null.
		if (errorResult != null) {
			IListener.onError(httpInterface, HttpAsyncTask.ERROR_CODE_PLUGIN, errorResult);
		}
		IListener.onResponse(httpInterface, result,mContext);
		super.onPostExecute(result);
	}

	/**
	 * Error code passed to onError when LOGIN or VERIFYSMS returns a nonzero Statuscode header.
	 */
	public static final int ERROR_CODE_PLUGIN = 60000;

}
