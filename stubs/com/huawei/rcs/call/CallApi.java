/*
 * Stand-in for the vendor RCS/IMS SDK's call entry (com.huawei.rcs.call.CallApi), which is not served
 * and places VoIP calls through a native IMS stack. Here no network is used: initiateAudioCall gives
 * a CallSession whose states arrive, like the SDK's, by the local broadcast
 * "com.huawei.rcs.call.STATUS_CHANGED" (extras call_session, int new_status), always after the call
 * that caused them has returned. switchSpeakerTo routes the audio of the device.
 */
package com.huawei.rcs.call;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.rcs.login.LoginApi;

public class CallApi {

    public static final String EVENT_CALL_STATUS_CHANGED = "com.huawei.rcs.call.STATUS_CHANGED";

    /** 1 = speaker, 0 = earpiece */
    public static final int SPEAKER = 1;

    /** time the far end takes to answer, in ms */
    static final long ANSWER_DELAY = 2000;

    static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Dials the number. Without a login, or without a number, the session ends at once.
     */
    public static CallSession initiateAudioCall(String number) {
        CallSession session = new CallSession(number);
        if (!LoginApi.isImsConnected() || number == null || number.trim().length() == 0) {
            session.changeStatus(CallSession.STATUS_IDLE, 0);
        } else {
            session.changeStatus(CallSession.STATUS_OUTGOING, 0);
            session.changeStatus(CallSession.STATUS_CONNECTED, ANSWER_DELAY);
        }
        return session;
    }

    public static void switchSpeakerTo(int speaker) {
        AudioManager audioManager = (AudioManager) ActivityThread.currentApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(speaker == SPEAKER);
    }

    static void sendStatus(final CallSession session, final int newStatus) {
        Intent intent = new Intent(EVENT_CALL_STATUS_CHANGED);
        intent.putExtra("call_session", session);
        intent.putExtra("new_status", newStatus);
        LocalBroadcastManager.getInstance(ActivityThread.currentApplication()).sendBroadcast(intent);
    }
}
