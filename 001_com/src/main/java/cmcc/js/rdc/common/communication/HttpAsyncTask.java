/*
 * Runs one HTTP GET or POST off the UI thread, reports download progress and passes the outcome to
 * optional listeners. doInBackground hands the first InputParam to the static getHTTPData along
 * with the task itself, so that method can publish progress. onPostExecute then gives the
 * OutputParam to the complete listener. getHTTPData does not throw: a bad URL, a status other than
 * 200 or any exception during the exchange yields an OutputParam with str_error set in place of a
 * body. Each listener field is read only when its callback fires.
 */
package cmcc.js.rdc.common.communication;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpAsyncTask extends AsyncTask<InputParam, Integer, OutputParam> {

	public static final boolean DEBUG = false;
	public OutputParam result;

	// Complete Event Listener
	public interface ICompleteListener {
		void LoadComplete(OutputParam data);
	}

	private ICompleteListener LoadedListener;

	public void setLoadComplete(ICompleteListener listener) {
		LoadedListener = listener;
	}

	/**
	 * Runs on the UI thread after doInBackground; with no listener set, the result is dropped.
	 */
	@Override
	protected void onPostExecute(OutputParam result) {
		if (LoadedListener != null) {
			LoadedListener.LoadComplete(result);
		}

	}

	// Update Progress Event Listener
	public interface IProgressListener {
		void UpdateProgress(Integer curr, Integer max);
	}

	private IProgressListener ProgressListener;

	public void setUpdateProgress(IProgressListener listener) {
		ProgressListener = listener;
	}

	/**
	 * values[0] is bytes read so far and values[1] the expected total, matching the two-value
	 * publishProgress call in getHTTPData.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (ProgressListener != null) {
			ProgressListener.UpdateProgress(values[0], values[1]);
		}
	}

	/**
	 * Milliseconds; applied separately to connecting and to each read.
	 */
	public static final int TIMEOUT = 30000;
	public static final int BUFFER_SIZE = 512;

	/**
	 * Can also be called synchronously with a null task, in which case no progress is published;
	 * on success exactly one of result_bytes or result_string is filled.
	 */
	public static OutputParam getHTTPData(InputParam input, HttpAsyncTask task) {
		OutputParam result = new OutputParam();
		URL url;

		try {
			url = new URL(input.url);
		} catch (MalformedURLException e) {
			result.str_error = new String("URL error");
			return result;
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);

			conn.setDoOutput(input.method.equals("POST"));
			conn.setUseCaches(false);
			conn.setRequestMethod(input.method);
			conn.setRequestProperty("Connection", "Keep-Alive"); // maintain connection
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Accept-Encoding", "identity"); // avoid compressed responses

			// Only POST sends a body and cookies; postdata must be non-null here, or the
			// NullPointerException ends up as "Network error" below.
			if (input.method.equals("POST")) { // Add Post Data
				conn.setRequestProperty("Content-Length", String.valueOf(input.postdata.length));
				conn.setRequestProperty("Content-Type", input.contenttype);
				if (input.cookies != null) {
					conn.setRequestProperty("Cookie", input.cookies);
				}

				DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
				outStream.write(input.postdata);
				outStream.flush();
				outStream.close();
			}

			// After getOutputStream the connection is already open and this call has no effect;
			// for GET it opens the connection.
			conn.connect();

			// Any other code, including other 2xx codes, is turned into an exception so the shared
			// catch sets str_error.
			if (conn.getResponseCode() == 200) { // Request succeeded
				InputStream is = conn.getInputStream();

				// Read response data
				Integer max_progress = conn.getContentLength();
				Integer curr_progress = 0;
				ByteArrayOutputStream baosTmp = new ByteArrayOutputStream();
				byte data[] = new byte[BUFFER_SIZE];

				int count = 0;
				while ((count = is.read(data, 0, BUFFER_SIZE)) != -1) {
					curr_progress += count;
					if (task != null)
						task.publishProgress(curr_progress, max_progress);
					baosTmp.write(data, 0, count);
				}
				is.close();

				// Store cookies from the response headers
				if (conn.getHeaderField("Set-Cookie") != null)
					result.cookies = new String(conn.getHeaderField("Set-Cookie"));

				// InputParam normalises resulttype, so anything but "Array" is decoded as UTF-8
				// text.
				if (input.resulttype.equals("Array")) {
					result.result_bytes = (byte[]) baosTmp.toByteArray().clone();
				} else {
					result.result_string = new String(baosTmp.toByteArray(), "UTF-8");
				}
			} else {
				throw new RuntimeException("Get URL failed, response code:"
						+ conn.getResponseCode() + "!");
			}
		} catch (Exception e) {
			result.str_error = new String("Network error");
			e.printStackTrace();
		} finally {
			// Runs on every path once a connection object exists, including the thrown non-200
			// case.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Only the first parameter is used.
	 */
	@Override
	protected OutputParam doInBackground(InputParam... params) {
		return getHTTPData(params[0], this);
	}
}
