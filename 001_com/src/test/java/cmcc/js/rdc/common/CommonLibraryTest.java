/*
 * Runs under Robolectric with a throwaway HTTP server on a random localhost port to check the RSA
 * helper and the HTTP task. /echo answers with the method, the request body and the incoming
 * Cookie header joined by colons, and sets a cookie sid=42. /missing returns 404 with no body. The
 * tests compare outputs against these exact strings. A fresh server starts before each test and
 * stops after it.
 */
package cmcc.js.rdc.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import cmcc.js.rdc.common.cipher.Crypt_RSA;
import cmcc.js.rdc.common.communication.HttpAsyncTask;
import cmcc.js.rdc.common.communication.InputParam;
import cmcc.js.rdc.common.communication.OutputParam;

@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			byte[] in = ex.getRequestBody().readAllBytes();
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			byte[] out = (ex.getRequestMethod() + ":" + new String(in, "UTF-8") + ":" + cookie).getBytes("UTF-8");
			ex.getResponseHeaders().add("Set-Cookie", "sid=42");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.createContext("/missing", ex -> {
			// Length -1 means no response body is sent.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void rsaEncryptsAndDecryptsWithAKeyPair() {
		SecureRandom random = new SecureRandom();
		// Builds a key pair from two 256-bit primes: n is about 512 bits, and d is the inverse of
		// e modulo (p-1)(q-1).
		BigInteger p = BigInteger.probablePrime(256, random), q = BigInteger.probablePrime(256, random);
		BigInteger n = p.multiply(q), e = BigInteger.valueOf(65537);
		BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
		// The text is longer than one key block, so it must be encrypted in several chunks, and it
		// includes non-ASCII characters.
		String plain = "sip-user 号码 13800000000, a text longer than one block of the key to take several chunks";
		String enc = Crypt_RSA.encrypt(plain, e.toString(), n.toString(), n.bitLength());
		assertNotEquals(plain, enc);
		assertEquals(plain, Crypt_RSA.decrypt(enc, d.toString(), n.toString(), n.bitLength()));
		// Decrypting with the public exponent must not give back the text.
		assertNotEquals(plain, Crypt_RSA.decrypt(enc, e.toString(), n.toString(), n.bitLength()));
	}

	@Test
	public void fetchesByGetAndPostWithCookiesAndProgress() throws Exception {
		OutputParam get = HttpAsyncTask.getHTTPData(new InputParam("GET", base + "/echo", "String", null, null), null);
		assertNull(get.str_error);
		// A GET sends no body and no cookie, so the echo is the method, an empty body and the
		// string null.
		assertEquals("GET::null", get.result_string);
		// The server's Set-Cookie value is expected back in the cookies field.
		assertEquals("sid=42", get.cookies);

		final List<Integer> progress = new ArrayList<Integer>();
		final OutputParam[] done = new OutputParam[1];
		HttpAsyncTask task = new HttpAsyncTask();
		task.setUpdateProgress((curr, max) -> progress.add(curr));
		task.setLoadComplete(result -> done[0] = result);
		task.execute(new InputParam("POST", base + "/echo", "Array", "a=1".getBytes(), "sid=41"));
		// Waits for the background work. Results are delivered on the main looper, which
		// Robolectric runs only when idled.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("POST:a=1:sid=41", new String(done[0].result_bytes, "UTF-8"));
		// Result type Array fills result_bytes and leaves result_string null.
		assertNull(done[0].result_string);
		// The echoed body "POST:a=1:sid=41" is 15 bytes, so the last progress value equals the
		// full length.
		assertEquals(Integer.valueOf(15), progress.get(progress.size() - 1));
	}

	@Test
	public void reportsErrorsOfUrlAndNetwork() {
		assertEquals("URL error", HttpAsyncTask.getHTTPData(new InputParam("GET", "no url", "String", null, null), null).str_error);
		// A 404 reply is expected to give Network error, while a string that is not a URL gives
		// URL error.
		assertEquals("Network error", HttpAsyncTask.getHTTPData(new InputParam("GET", base + "/missing", "String", null, null), null).str_error);
	}
}
