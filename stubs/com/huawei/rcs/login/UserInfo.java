/*
 * Stand-in for the vendor RCS/IMS SDK's account data (com.huawei.rcs.login.UserInfo), which is not
 * served. The public fields the project fills before LoginApi.login.
 */
package com.huawei.rcs.login;

public class UserInfo {

    /** account, e.g. "+86138..." */
    public String username;

    public String password;

    public String countryCode;
}
