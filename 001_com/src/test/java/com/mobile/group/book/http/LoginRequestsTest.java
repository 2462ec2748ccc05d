package com.mobile.group.book.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.mobile.group.book.ServerConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * 登录的三步请求 (获取验证码, 登录, 握手) 用应用自己的 ParamUtils/HttpAsyncTask 发给替身服务器, 检查回复的格式
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRequestsTest implements HttpListener {

	private static final String PHONE = "13900000001";
	private static final String DEVICE = "test-device";

	private StandInServer server;
	private int errorCode;
	private String errorInfo;
	private String response;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		// Port 0 gives the server any free port. Its address goes into the system property before
		// any request is sent, and stopServer clears it so a later test never sees a stopped
		// server's address.
		System.setProperty(ServerConfig.PROPERTY, server.address());
	}

	@After
	public void stopServer() {
		System.clearProperty(ServerConfig.PROPERTY);
		server.stop();
	}

	/** 像 AsyncTask 那样先在后台请求, 再把结果交给回调; 返回 onResponse 收到的内容 */
	private String send(HttpInterface httpInterface, Bundle params) {
		// Clearing the fields means a result left over from an earlier call cannot satisfy an
		// assertion; a null response afterwards means onResponse was not reached.
		errorCode = 0;
		errorInfo = null;
		response = null;
		HttpAsyncTask task = new HttpAsyncTask(this, httpInterface, false, null);
		task.onPostExecute(task.doInBackground(params));
		return response;
	}

	@Test
	public void codeThenLoginThenHandShake() throws Exception {
		assertNotNull(send(HttpInterface.VERIFYSMS, ParamUtils.getSMSCode(PHONE, DEVICE)));
		String code = server.smsCode(PHONE);

		// 错的验证码 (服务器发的是 6 位, 不以 0 开头): Statuscode 头不为 0, 正文带 serviceException
		assertNull(send(HttpInterface.LOGIN, ParamUtils.login(PHONE, DEVICE, "000000", 1)));
		assertEquals(HttpAsyncTask.ERROR_CODE_PLUGIN, errorCode);
		assertEquals("2003", new JSONObject(errorInfo).getJSONObject("serviceException").getString("statuscode"));

		// Only the correct code yields a token, and the handshake below needs that token.
		String token = ParseUtils.parseLogin(send(HttpInterface.LOGIN, ParamUtils.login(PHONE, DEVICE, code, 1)));
		assertTrue(token.length() > 0);

		JSONObject handShake = new JSONObject(send(HttpInterface.HAND_SHAKE,
				ParamUtils.handShake(PHONE, DEVICE, token, "1.0", "true")));
		assertEquals(0, handShake.getInt("ret"));
		assertTrue(handShake.getString("channel_key").length() > 0);
	}

	@Override
	public void onResponse(HttpInterface httpInterface, String respone, Context context) {
		response = respone;
	}

	@Override
	public void onError(HttpInterface httpInterface, int errorCode, String errorInfo) {
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onCanel(HttpInterface httpInterface) {
	}
}
