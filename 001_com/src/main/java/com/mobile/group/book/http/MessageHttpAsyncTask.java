/*
 * Runs one HTTP request off the main thread and hands the outcome to a MessageHttpListener on the
 * UI thread. The constructor builds a private client with timeouts and an optional system proxy.
 * doInBackground then picks webPost or webGet from the interface's type, checks the response and
 * shuts the client down. webPost chooses a base URL and a body format for each interface: either a
 * signed form or a JSON object. recordError stores the error state on the worker thread, and
 * onPostExecute reads it to call either onError or onResponse, passing along the Message given at
 * construction.
 */
package com.mobile.group.book.http;

import android.content.Context;
import android.net.Proxy;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mobile.group.book.ServerConfig;
import com.mobile.group.book.ott.types.Message;
import com.mobile.group.book.utils.Constants;
import com.mobile.group.book.utils.Log;
import com.mobile.group.book.utils.TimeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHttpAsyncTask extends AsyncTask<Bundle, Integer, String> {
	private static final String TAG = "HttpAsyncTask";
	private DefaultHttpClient httpClient;
	private MessageHttpListener IListener;
	private HttpInterface httpInterface;
	private Context mContext;
	/**hmsg成员变量**/
	private Message mMessage;
	/**
	 * Written by recordError in doInBackground and read in onPostExecute, which AsyncTask runs
	 * after the background work.
	 */
	private boolean mHasError;
	private int mErrorCode;
	private String mErrorResult;
	/**
	 * Error code reported when a LOGIN or VERIFYSMS response carries a nonzero Statuscode header;
	 * the response body becomes the error text.
	 */
	public static final int ERROR_CODE_PLUGIN = 60000;
	
	
	public MessageHttpAsyncTask(MessageHttpListener IListener, HttpInterface httpInterface, boolean needSetProxy, Context context, Message message) {
		super();
		this.IListener = IListener;
		this.httpInterface = httpInterface;
		this.mContext = context; 
		this.mMessage = message;
		// Each task owns its client, and doInBackground or onCancelled shuts it down, so a new
		// task is needed per request.
		this.getHttpClient(needSetProxy);
	}

	private void getHttpClient(boolean needSetProxy) {
		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, Constants.HTTP_TIME_OUT);
		HttpConnectionParams.setSoTimeout(myParams, Constants.HTTP_TIME_OUT);
		if(needSetProxy)
		{
			String proxyIp = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			HttpHost proxy = new HttpHost(proxyIp, proxyPort);
			myParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		httpClient = new DefaultHttpClient(myParams);
	}

	@Override
	protected String doInBackground(Bundle... params) {
		// Only the first bundle is used as the request parameters.
		Bundle param = params[0];
		HttpResponse response = null;
		// type 1 is POST, type 2 is GET
		if (httpInterface.getType() == Constants.POST) {
			response = webPost(param);
		} else if (httpInterface.getType() == Constants.GET) {
			response = webGet(param);
		}
		String result = null;
		if (response != null) {
			boolean isHasHeaders = false;
			// For LOGIN and VERIFYSMS, the first Statuscode header whose value is not "0" turns
			// the body into an error, and the HTTP status is no longer checked.
			switch (httpInterface) {
			case VERIFYSMS:
			case LOGIN:
				Header[] headers = response.getAllHeaders();
				for (Header header : headers) {
					if (header.getName().equals("Statuscode") && !header.getValue().equals("0")) {
						try {
							String errorResult = EntityUtils.toString(response.getEntity(), "UTF-8");
							recordError(ERROR_CODE_PLUGIN, errorResult);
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
				// Only status 200 is a success; any other status is recorded as the error code
				// with no error text.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						result = EntityUtils.toString(response.getEntity(), "UTF-8");
					} catch (android.net.ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					recordError(response.getStatusLine().getStatusCode(), null);
				}
			}
		} else {
			// A null response covers both a failed execute and an unhandled request type.
			recordError(100000, null);
		}
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		IListener.onProgress(values[0]);
		super.onProgressUpdate(values);
	}

	public HttpResponse webPost(Bundle bundle) {
		// Base URL for any interface not listed in the switch below, which also keeps serverType 0
		// and so takes the JSON branch.
		String serverurl = ServerConfig.url("http://203.0.113.1:8080");
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : bundle.keySet()) {
			// Every value is turned into text by string concatenation, so a null value is sent as
			// "null".
			pairs.add(new BasicNameValuePair(key, bundle.get(key) + ""));
		}
		int serverType = 0;
		switch (httpInterface) {
		case LOGIN :
		case VERIFYSMS :
			serverType = 1;
			serverurl = ServerConfig.url("http://203.0.113.1:8080");
			break;
		case DATATRANSFER:
		case LOGOTRANSFER:
		case UPDATEUSERINFO:
		case GROUPTRANSFER:
		case ONENEW:
		case NEWLIST:
		case NEWGROUPLIST:
			serverType = 2;
			serverurl = ServerConfig.url("http://203.0.113.2:8010");
			break;
		case GROUP_CREATE:
		case GROUP_JOIN:
		case GROUP_KICK:
		case GROUP_ADD:
		case GROUP_EDIT:
		case GROUP_EXIT:
		case GROUP_DISSOLVE :
		case GROUP_INFO:  //获取群信息
		case GROUP_NOTIFY_SWITCH:
		case CHAT_SEND:
		case CHAT_SEND_PRIVATE:
		case CHAT_HISTORY:
		case CHAT_DELETE_HISTORY:
		case HAND_SHAKE: //握手消息
		case INFO:
			serverurl = ServerConfig.url("http://203.0.113.1:8080");
			serverType = 3;
			break;
		default :
			break;
		}
		HttpPost httpPost = new HttpPost(serverurl + httpInterface.getInterfaceName());
		HttpResponse response = null;
		// types 1 and 3 send a signed form, the rest send JSON
		if (serverType == 1||serverType==3) {
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.addHeader("charset", "UTF-8");
			httpPost.addHeader("Api-Version", "1.0");
			httpPost.addHeader("Client-Version", "1.0");
			httpPost.addHeader("platform", "1");
			// The authentication header is computed from the interface, all bundle parameters and
			// the current timestamp.
			httpPost.addHeader("authentication", ParamUtils.getAuthentication(httpInterface, bundle, TimeUtils.getTimeStamp()));
			try {
				HttpEntity contactsEntity = new UrlEncodedFormEntity(pairs, "UTF-8");
				Log.d(TAG, httpPost.getURI() + "~" + EntityUtils.toString(contactsEntity));
				httpPost.setEntity(contactsEntity);
				response = httpClient.execute(httpPost);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// JSON branch: a "sign" parameter moves into a header, "data" is parsed as a JSON
			// array, and all other values stay strings. For example, {uid=5, data=[1,2]} gives the
			// body {"uid":"5","data":[1,2]}. A "data" value that is not a valid array throws
			// JSONException, so the response stays null.
			try {
				JSONObject dataObj = new JSONObject();
				for (NameValuePair pair : pairs) {
					if (pair.getName().equals("sign")) {
						httpPost.setHeader(pair.getName(), pair.getValue());
						continue;
					}
					if (pair.getName().equals("data")) {
						dataObj.put(pair.getName(), new JSONArray(pair.getValue()));
						continue;
					}
					dataObj.put(pair.getName(), pair.getValue());
				}
				httpPost.setHeader("Content-Type", "text/xml");
				HttpEntity contactsEntity = new StringEntity(dataObj.toString(), "UTF-8");
				Log.d(TAG, httpPost.getURI() + "~" + EntityUtils.toString(contactsEntity));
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
		
		// Every GET goes to this one base URL, whatever the interface.
		String serverurl = ServerConfig.url("http://203.0.113.1:8080");
		
		String url = serverurl + httpInterface.getInterfaceName();
		url = webGetUrl(url, bundle);
		HttpGet httpGet = new HttpGet(url);
		Log.d("WebGetURL: ", url);
		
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
	 * Appends the bundle as a query string: the first key gets "?", later keys get "&", and only
	 * values are percent-encoded. For example, "/x" with {a=1, b="x y"} gives "/x?a=1&b=x%20y",
	 * with pairs in the bundle's key iteration order. An empty bundle leaves the URL unchanged.
	 */
	public static String webGetUrl(String url, Bundle bundle) {
		int index = 0;
		for (String key : bundle.keySet()) {
			if (index == 0) {
				url += "?";
			} else {
				url += "&";
			}
			url += key + "=" + Uri.encode(String.valueOf(bundle.get(key)));
			
			index++;
		}
		return url;
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after cancellation, so the listener gets
		// onCanel rather than a result or an error.
		httpClient.getConnectionManager().shutdown();
		IListener.onCanel(httpInterface);
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		// A recorded error takes precedence, so result is ignored whenever mHasError is set.
		if (mHasError) {
			IListener.onError(httpInterface, mErrorCode, mErrorResult, mMessage);
		} else {
			IListener.onResponse(httpInterface, result, mContext,mMessage);
		}
		super.onPostExecute(result);
	}

	private void recordError(int errorCode, String errorResult) {
		// A later call overwrites an earlier one, so the last recorded error is the one reported.
		mHasError = true;
		mErrorCode = errorCode;
		mErrorResult = errorResult;
	}
}
