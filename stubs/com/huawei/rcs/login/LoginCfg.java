/*
 * Stand-in for the vendor RCS/IMS SDK's login options (com.huawei.rcs.login.LoginCfg), which is not
 * served. The public fields the project sets before LoginApi.login.
 */
package com.huawei.rcs.login;

public class LoginCfg {

    public boolean isAutoLogin;

    public boolean isRememberPassword;
}
