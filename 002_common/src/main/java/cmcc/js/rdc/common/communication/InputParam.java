/*
 * Holds one request's settings for HttpAsyncTask; the constructor normalises method and result
 * type to known values.
 */
package cmcc.js.rdc.common.communication;

public class InputParam {
	public String method;
	public String url;
	public String resulttype;
	public String cookies;
	public String contenttype;
	public byte[] postdata;
	
	public InputParam(String method, String url, String resulttype,
			byte[] postdata, String cookies) {
		// Anything but "POST" becomes "GET", and anything but "Array" becomes "String".
		this.method = (method.equals("POST") ? "POST" : "GET");
		this.url = url;
		this.resulttype = (resulttype.equals("Array") ? "Array" : "String");
		this.postdata = postdata;
		this.cookies = cookies;
		this.contenttype = "application/x-www-form-urlencoded";
	}
}
