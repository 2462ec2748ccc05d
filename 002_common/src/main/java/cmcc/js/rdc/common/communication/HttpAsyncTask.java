/*
 * Runs one HTTP GET or POST off the main thread and hands the result to a listener. doInBackground
 * passes the first InputParam to getHTTPData. getHTTPData opens the connection, sends any POST
 * body, reads the response in 512-byte reads while publishing running byte counts, and fills an
 * OutputParam. onProgressUpdate and onPostExecute forward to the listeners when they are set.
 * Failures are not thrown; they are reported through str_error in the returned OutputParam.
 */
package cmcc.js.rdc.common.communication;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpAsyncTask extends AsyncTask<InputParam,  Integer,  OutputParam>  {
	
	public final static boolean DEBUG = false;

	
    public interface ICompleteListener {		
	    public abstract void LoadComplete(OutputParam param);
    }
    private ICompleteListener LoadedListener;
    public void setLoadComplete(ICompleteListener LoadedListener) {
		this.LoadedListener = LoadedListener;
    }

    
    /**
     * Runs on the main thread after doInBackground returns; if no listener is set by then, the
     * result is dropped.
     */
    @Override protected void onPostExecute(OutputParam result) {
    	if (LoadedListener != null) {
    		LoadedListener.LoadComplete(result);
    	}
    }
	
	
    public interface IProgressListener {
        public abstract void UpdateProgress(Integer curr_progress, Integer max_progress);
    }
    private IProgressListener ProgressListener;
    public void setUpdateProgress(IProgressListener ProgressListener) {
		this.ProgressListener = ProgressListener;
	}
    
    /**
     * values[0] is bytes read so far and values[1] the expected total, matching the two values
     * passed to publishProgress below.
     */
    @Override protected void  onProgressUpdate(Integer... values) {
    	if (ProgressListener != null) {
    		ProgressListener.UpdateProgress(values[0], values[1]);
    	}
	}
	

	/**
	 * Used for both the connect timeout and the read timeout.
	 */
	public static final int TIMEOUT = 30*1000; // 30 seconds
	public static final int BUFFER_SIZE = 512; // 512 bytes

	// data receiving from server
	public OutputParam result;

	/////////////////////////////////////////////////////////////////////
	public static OutputParam getHTTPData(InputParam param, HttpAsyncTask task) {
		OutputParam result = new OutputParam();
		
		// Get URL and check
		URL url = null;
		HttpURLConnection conn = null;
		try {
			url = new URL(param.url);
		} catch (MalformedURLException e) {
			result.str_error = new String("URL error");
			return result;
		}

		try {		
			// Create connection
			conn = (HttpURLConnection) url.openConnection();
			
			// Set parameters
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Output is enabled only for POST, which getOutputStream below requires.
			conn.setDoOutput(param.method.equals("POST"));
			conn.setUseCaches(false);
			conn.setRequestMethod(param.method);
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (param.method.equals("POST")) {
				// For POST, postdata must be non-null; otherwise the exception is caught below and
				// reported as "Network error".
				conn.setRequestProperty("Content-Length",String.valueOf(param.postdata.length));
				conn.setRequestProperty("Content-Type",param.contenttype);				
				// Cookies are attached only to POST requests.
				if (param.cookies!=null) {
					conn.setRequestProperty("Cookie",param.cookies);
				}
				DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
				outStream.write(param.postdata);
				outStream.flush();
				outStream.close();
			} 
						
			// Now connect
			conn.connect();

			
			// Check the HTTP response status code. If it is OK (200),
			// read the input stream.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 is thrown here and caught below, so the caller sees
				// "Network error".
				throw new RuntimeException("Get URL failed, response code:"
	            		+ conn.getResponseCode() + "!");
			}

			InputStream is = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length, so the reported maximum
			// can be -1.
			Integer max_progress = new Integer(conn.getContentLength());
			Integer curr_progress = new Integer(0);

			// Read the response into the buffer, reporting progress
			
			ByteArrayOutputStream baosTmp = new ByteArrayOutputStream();
			byte[] data = new byte[BUFFER_SIZE];
			int count = -1;
			while ((count = is.read(data, 0, BUFFER_SIZE)) != -1) {
				curr_progress += count;
				// A null task lets getHTTPData run synchronously without progress reports.
				if (task != null) {
					task.publishProgress(curr_progress, max_progress);
				} 
				
				baosTmp.write(data, 0, count);
			}
			data = null;
			is.close();

			// Only one Set-Cookie header value is kept.
			if (conn.getHeaderField("Set-Cookie") != null) {
				result.cookies =  new String(conn.getHeaderField("Set-Cookie"));
			}
			
			// Result returned

			if (param.resulttype.equals("Array")) {
				result.result_bytes = baosTmp.toByteArray().clone();
			} else {
				result.result_string =  new String(baosTmp.toByteArray(),"UTF-8");
			}
			
		} catch (Exception e) {
			result.str_error = new String("Network error");
			e.printStackTrace();
		} finally {
			// The connection is released on both the success and the failure paths.
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
		
	}
	
	@Override
	protected OutputParam doInBackground(InputParam... params) {
		return getHTTPData(params[0], this);
	}
}
