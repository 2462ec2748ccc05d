package com.mobile.group.book.ott.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item pushed by the push server: msg is the payload JSON ({"E":type,"D":{...}}) that
 * ParseUtils.parseMessage reads, mid the push message id, gid the group id of the push (0 =
 * private). Parcelable, because it travels as the "ott_online" ParcelableArrayList extra.
 */
public class PushMessage implements Parcelable {

    private String msg;
    private long mid;
    private int gid;

    public PushMessage(String msg, long mid, int gid) {
        this.msg = msg;
        this.mid = mid;
        this.gid = gid;
    }

    protected PushMessage(Parcel in) {
        msg = in.readString();
        mid = in.readLong();
        gid = in.readInt();
    }

    public String getMsg() {
        return msg;
    }

    public long getMid() {
        return mid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msg);
        dest.writeLong(mid);
        dest.writeInt(gid);
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
