/*
 * Plain holder for one request's outcome: error text, string or byte result, and cookies.
 */
package cmcc.js.rdc.common.communication;

public class OutputParam {
	public String str_error;		// null: success
	public String result_string;
	public byte[] result_bytes;
	public String cookies;
}
