// Stand-in for YSDK's login result (sign-in service, not rebuilt here).
package com.tencent.ysdk.module.user;

public class UserLoginRet {
    public int flag;
    public int platform;
}
