/*
 * Loads the phone-number-jni library when the class loads and declares one native lookup.
 */
package com.mobile.group.book.location;

public class NativeFunction {
    static {
        System.loadLibrary("phone-number-jni");
    }

    public static native byte[] getLocationFromJni(String phoneNumber, String dataPath);
}
