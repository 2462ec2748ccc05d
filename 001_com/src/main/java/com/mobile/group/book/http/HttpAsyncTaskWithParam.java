/*
 * Runs one HTTP request per task on a background thread for the endpoint an HttpInterface names,
 * then reports the outcome to an HttpListenerWithParam on the UI thread. doInBackground picks
 * webPost or webGet from the endpoint's type, reads the body as UTF-8 on status 200, and otherwise
 * stores an error code and text through recordError in fields that onPostExecute reads afterwards.
 * The constructor must build the client before execute is called. The bundle passed to execute
 * supplies the request parameters, while the optional constructor bundle is only handed back in
 * every callback.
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

/**
 * Input is a bundle of request parameters, progress is an integer, and the result is the response
 * body text.
 */
public class HttpAsyncTaskWithParam extends AsyncTask<Bundle, Integer, String> {
	private static final String TAG = "HttpAsyncTask";

    private DefaultHttpClient httpClient;
	private HttpInterface httpInterface;
	private HttpListenerWithParam IListener;
	private Context mContext;
	/**
	 * Error code used when a LOGIN or VERIFYSMS response carries a non-zero Statuscode header; the
	 * response body becomes the error text.
	 */
	public final static int ERROR_CODE_PLUGIN = 60000;
	/**
	 * Caller context returned unchanged in each listener callback; it stays null with the
	 * four-argument constructor and never feeds the request.
	 */
	private Bundle mBundle = null;
	/**
	 * Written only by recordError during doInBackground and read by onPostExecute once the
	 * background work has finished.
	 */
	private boolean mHasError;
	private int mErrorCode;
	private String mErrorResult;


	public HttpAsyncTaskWithParam(HttpListenerWithParam IListener,
                                  HttpInterface httpInterface, boolean needSetProxy, Context context) {
		this.IListener = IListener;
		this.httpInterface = httpInterface;
		mContext = context;
		getHttpClient(needSetProxy);
	}

    public HttpAsyncTaskWithParam(HttpListenerWithParam IListener,
                                  HttpInterface httpInterface, boolean needSetProxy, Context context, Bundle bundle) {
        this.IListener = IListener;
        this.httpInterface = httpInterface;
        mContext = context;
        mBundle = bundle;
        getHttpClient(needSetProxy);
    }
	
	/**
	 * Both the connect and the socket timeout are Constants.HTTP_TIME_OUT; with needSetProxy the
	 * client routes through the system default proxy host and port.
	 */
	private void getHttpClient(boolean needSetProxy){
        HttpParams myParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(myParams, Constants.HTTP_TIME_OUT);
        HttpConnectionParams.setSoTimeout(myParams, Constants.HTTP_TIME_OUT);
        if (needSetProxy) {
            String host = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            HttpHost proxy = new HttpHost(host,port);
            myParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        httpClient = new DefaultHttpClient(myParams);
	}

	@Override
	protected String doInBackground(Bundle... params) {
		// Only the first bundle is used, so execute must be given at least one, or params[0]
		// throws.
		Bundle param = params[0];
		HttpResponse httpResponse = null;
		String result = null;
		// A type matching neither constant leaves httpResponse null, which ends in error code
		// 100000.
		if (httpInterface.getType() == Constants.POST) {
			httpResponse = webPost(param);
		} else if (httpInterface.getType() == Constants.GET) {
			httpResponse = webGet(param);
		}
		// Set once a Statuscode error is recorded, so the status-line check below neither
		// overwrites that error nor reads the already consumed entity again. Example: LOGIN
		// answered with HTTP 200 and Statuscode "3" gives recordError(60000, body) and a null
		// result.
		boolean isHasHeaders = false;
		if (httpResponse != null) {
			switch (httpInterface) {
			case LOGIN:
			case VERIFYSMS:
				Header[] headers = httpResponse.getAllHeaders();
				for (Header header : headers) {
					// a non-zero "Statuscode" header marks a server-side error
					if (header.getName().equals("Statuscode")
							&& !header.getValue().equals("0")) {
						try {
							String exceptionInfo = EntityUtils.toString(
									httpResponse.getEntity(), "UTF-8");
							recordError(ERROR_CODE_PLUGIN, exceptionInfo);
							isHasHeaders = true;
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Leaves the header loop at the first error header; the break after the
						// loop leaves the switch.
						break;
					}
				}
				break;
			default:
				break;
			}

			if (!isHasHeaders) {
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					try {
						result = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
					} catch (android.net.ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// The HTTP status becomes the error code with null text, so a 404 reaches
					// onError as 404 and null.
					recordError(httpResponse.getStatusLine().getStatusCode(), null);
				}
			}
		} else {
			// No response means execution threw inside webPost or webGet, or the type matched
			// neither method.
			recordError(100000, null);
		}

		return result;
	}

	protected void onProgressUpdate(Integer... progress) {
		IListener.onProgress(progress[0], mBundle);
		super.onProgressUpdate(progress);
	}

	/**
	 * Every bundle value is turned into text by concatenation with an empty string, so an int 5
	 * becomes "5" and a null value becomes "null".
	 */
	public HttpResponse webPost(Bundle bundle) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String key : bundle.keySet()) {
			NameValuePair param = new BasicNameValuePair(key, bundle.get(key)
					+ "");
			params.add(param);
		}
        // Selects the body format: 1 and 3 send form data with signed headers, while 2 and any
        // endpoint not listed (left at 0) take the JSON branch with the default base URL.
        int platformType = 0;
		String serverurl = ServerConfig.url("http://203.0.113.1:8080");
		switch (httpInterface) {
			case LOGIN:
			case VERIFYSMS:
					platformType = 1;
					serverurl = ServerConfig.url("http://203.0.113.1:8080");
					break;
			case GROUPTRANSFER:
			case DATATRANSFER:
			case LOGOTRANSFER:
			case UPDATEUSERINFO:
			case NEWGROUPLIST:
			case NEWLIST:
			case ONENEW:
			case GETVOIPTIME:
			case SAVEVOIPTIME:
					platformType = 2;
					serverurl = ServerConfig.url("http://203.0.113.2:8010");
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
				platformType = 3;
				serverurl = ServerConfig.url("http://203.0.113.1:8080");
                break;
			default:
				break;
		}
		// The endpoint path is appended directly to the base, so base plus "/group/join" forms the
		// GROUP_JOIN address.
		String url = serverurl + httpInterface.getInterfaceName();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response = null;

        // form-encoded request
        if (platformType == 1 || platformType == 3) {
            httpPost.setHeader("Content-Type","application/x-www-form-urlencoded");
            httpPost.addHeader("charset", "UTF-8");
            httpPost.addHeader("Api-Version", "1.0");
            httpPost.addHeader("Client-Version", "1.0");
            httpPost.addHeader("platform", "1");//0：IOS 1：Android
            // The value comes from ParamUtils using the endpoint, the full parameter bundle and
            // the current timestamp.
            httpPost.addHeader("authentication", ParamUtils.getAuthentication(httpInterface, bundle, TimeUtils.getTimeStamp()));
            try {
                HttpEntity httpEntity = new UrlEncodedFormEntity(params,
                        HTTP.UTF_8);
                // Logging reads the entity before it is attached; UrlEncodedFormEntity is
                // repeatable, so the same content is still sent.
                Log.d(TAG, httpPost.getURI()+"~"+EntityUtils.toString(httpEntity));
                httpPost.setEntity(httpEntity);
                // Any exception leaves response null, which doInBackground reports as error
                // 100000.
                response = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
            } catch (IOException ke) {
                ke.printStackTrace();
            }
        } else {
            // JSON request; "sign" goes into a header
            try {
                JSONObject json = new JSONObject();
                for(NameValuePair param:params){

                    // "sign" goes only into a header; "data" must hold JSON array text or a
                    // JSONException stops the request; other values become JSON strings. Example:
                    // data "[1,2]" and count "3" produce {"data":[1,2],"count":"3"}.
                    if(param.getName().equals("sign")) {
                        httpPost.setHeader(param.getName(),param.getValue());
                    }else if(param.getName().equals("data")){
                        json.put(param.getName(),new JSONArray(param.getValue()));
                    }else{
                        json.put(param.getName(),param.getValue());
                    }
                }
                httpPost.setHeader("Content-Type", "text/xml");
                HttpEntity httpEntity = new StringEntity(json.toString(),
                        HTTP.UTF_8);
                Log.d(TAG, httpPost.getURI()+"~"+ EntityUtils.toString(httpEntity));
                httpPost.setEntity(httpEntity);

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

	/**
	 * Every GET uses the same base URL whatever the endpoint; exceptions leave the response null.
	 */
	public HttpResponse webGet(Bundle bundle) {
		HttpResponse httpResponse = null;
		String serverurl = ServerConfig.url("http://203.0.113.1:8080");
		String url = serverurl + httpInterface.getInterfaceName();
		url = webGetUrl(url, bundle);
		HttpGet httpGet = new HttpGet(url);
		Log.d("WebGetURL: ", url);
		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return httpResponse;
	}

	/**
	 * Query building is delegated to MessageHttpAsyncTask so both task classes encode GET
	 * parameters the same way.
	 */
	public static String webGetUrl(String url, Bundle bundle) {
		return MessageHttpAsyncTask.webGetUrl(url, bundle);
	}

	/**
	 * Closes this task's connections before notifying the listener; the client is not used again
	 * after cancellation.
	 */
	protected void onCancelled() {
		httpClient.getConnectionManager().shutdown();
		IListener.onCanel(httpInterface, mBundle);
		super.onCancelled();
	}

	/**
	 * After an error onError runs first, then onResponse runs with the result, which is null in
	 * every path that recorded an error.
	 */
	@Override
	protected void onPostExecute(String result) {
		// 错误在后台记下, 在这里(UI线程)回调onError
		if (mHasError) {
			IListener.onError(httpInterface, mErrorCode, mErrorResult, mBundle);
		}
		IListener.onResponse(httpInterface, result, mContext, mBundle);
		super.onPostExecute(result);
	}

	/**
	 * Holds a single error; a later call replaces the earlier code and text.
	 */
	private void recordError(int errorCode, String errorResult) {
		mHasError = true;
		mErrorCode = errorCode;
		mErrorResult = errorResult;
	}

}
