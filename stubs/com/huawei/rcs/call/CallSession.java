/*
 * Stand-in for the vendor RCS/IMS SDK's call session (com.huawei.rcs.call.CallSession), which is not
 * served. One call to one number: its state (0 ended, 2 dialling, 4 talking) changes on the main
 * thread and each change is sent by CallApi's STATUS_CHANGED broadcast. Serializable, because it
 * travels in that broadcast; two sessions are equal when they are the same call.
 */
package com.huawei.rcs.call;

import android.app.ActivityThread;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.io.Serializable;

public class CallSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "CallSession";

    public static final int STATUS_IDLE = 0;

    public static final int STATUS_OUTGOING = 2;

    public static final int STATUS_CONNECTED = 4;

    private static long lastSessionId = 0;

    private final long sessionId;

    private final String peerNumber;

    private int status = -1;

    private boolean muted;

    CallSession(String peerNumber) {
        synchronized (CallSession.class) {
            sessionId = ++lastSessionId;
        }
        this.peerNumber = peerNumber;
    }

    /**
     * Moves the call to newStatus after delay ms; an ended call stays ended.
     */
    void changeStatus(final int newStatus, long delay) {
        CallApi.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (status == STATUS_IDLE || status == newStatus) {
                    return;
                }
                status = newStatus;
                if (newStatus == STATUS_IDLE && muted) {
                    setMicrophoneMute(false);
                }
                CallApi.sendStatus(CallSession.this, newStatus);
            }
        }, delay);
    }

    public void terminate() {
        changeStatus(STATUS_IDLE, 0);
    }

    /**
     * Sends a key tone to the far end while talking.
     */
    public void sendDtmf(String key) {
        if (status == STATUS_CONNECTED) {
            Log.d(TAG, "dtmf " + key + " to " + peerNumber);
        }
    }

    public void mute() {
        muted = true;
        setMicrophoneMute(true);
    }

    public void unMute() {
        muted = false;
        setMicrophoneMute(false);
    }

    private void setMicrophoneMute(boolean mute) {
        AudioManager audioManager = (AudioManager) ActivityThread.currentApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(mute);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CallSession && ((CallSession) o).sessionId == sessionId;
    }

    @Override
    public int hashCode() {
        return (int) (sessionId ^ (sessionId >>> 32));
    }
}
