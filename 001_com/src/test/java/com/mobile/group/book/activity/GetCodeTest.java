/*
 * Exercises the get-code button of LoadingActivity against a server from StartSupport. A valid
 * phone makes the server issue a code, the button starts its countdown and is disabled, and a
 * success toast shows. A hand-built SMS-DELIVER PDU carrying that code, broadcast as SMS_RECEIVED,
 * fills the code field. An empty phone, or one that is not 11 digits, gets a refusal toast, and
 * the server records no code for it.
 */
package com.mobile.group.book.activity;

import static com.mobile.group.book.activity.StartSupport.getCode;
import static com.mobile.group.book.activity.StartSupport.startLoading;
import static com.mobile.group.book.activity.StartSupport.startServer;
import static com.mobile.group.book.activity.StartSupport.waitFor;
import static com.mobile.group.book.activity.StartSupport.waitForLoginForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.RealTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * "get code" with a phone of the stand-in's data file requests the code and runs the countdown;
 * an empty phone or one without 11 digits is refused before any request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.RealTabSpec.class })
public class GetCodeTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void codeRequestedAndCountdownRuns() throws Exception {
		LoadingActivity loading = startLoading();
		waitForLoginForm(loading);
		final TextView getCode = (TextView) loading.findViewById(R.id.tv_getcode);

		// The returned code is not needed here; only the request and the countdown are checked.
		getCode(server, loading, "13900000003");
		// Polls until the button text ends with the countdown suffix, which it shows only while
		// counting down.
		waitFor("countdown", () -> getCode.getText().toString().endsWith("秒后重新获取"));
		assertFalse(getCode.isEnabled());
		assertEquals("验证码发送成功，请查看短信", ShadowToast.getTextOfLatestToast());
	}

	/** a GSM deliver PDU from the sender with the text in UCS-2 */
	private static byte[] smsPdu(String sender, String text) throws Exception {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes: "1065800" gives 7.
		pdu.write(sender.length());
		pdu.write(0x81); // national number
		// Digits are packed two per byte with each pair swapped, and an odd count is padded with
		// F: "1065800" becomes "1065800F", written as 0x01, 0x56, 0x08, 0xF0.
		String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		pdu.write(new byte[] { 0x62, 0x21, 0x71, 0x41, 0x21, 0x00, 0x23 }); // time stamp
		byte[] body = text.getBytes("UTF-16BE");
		// The user-data length is the byte count of the UTF-16BE body, two bytes per character,
		// and it must fit this one byte, so the text stays under 128 characters.
		pdu.write(body.length);
		pdu.write(body);
		return pdu.toByteArray();
	}

	@Test
	public void codeOfArrivingSmsFilledIn() throws Exception {
		final LoadingActivity loading = startLoading();
		waitForLoginForm(loading);
		String code = getCode(server, loading, "13900000003");
		// Waits for the success toast so the code has been issued before the SMS arrives.
		waitFor("code reply", () -> "验证码发送成功，请查看短信".equals(ShadowToast.getTextOfLatestToast()));

		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The pdus extra carries raw PDU byte arrays, and format 3gpp marks them as GSM PDUs.
		sms.putExtra("pdus", new Object[] { smsPdu("1065800", "【集团通讯录】您的验证码是" + code) });
		sms.putExtra("format", "3gpp");
		loading.sendBroadcast(sms);
		final EditText codeField = (EditText) loading.findViewById(R.id.et_code);
		waitFor("code filled in", () -> codeField.getText().length() > 0);
		// The field must hold exactly the code, without the message text around it.
		assertEquals(code, codeField.getText().toString());
	}

	@Test
	public void emptyOrShortPhoneRefused() throws Exception {
		LoadingActivity loading = startLoading();
		waitForLoginForm(loading);
		EditText phone = (EditText) loading.findViewById(R.id.et_phone);

		phone.setText("");
		loading.findViewById(R.id.tv_getcode).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// Ten digits, one short of the required 11.
		phone.setText("1390000000");
		loading.findViewById(R.id.tv_getcode).performClick();
		assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
		// Gives any request that might have gone out time to reach the server before checking that
		// no code was recorded.
		Thread.sleep(200);
		assertNull(server.smsCode("1390000000"));
		// The button stays enabled because no countdown was started.
		assertTrue(loading.findViewById(R.id.tv_getcode).isEnabled());
	}
}
