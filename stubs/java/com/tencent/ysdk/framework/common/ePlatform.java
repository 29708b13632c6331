// Stand-in for YSDK's login platforms (sign-in service, not rebuilt here).
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    QQ(1), WX(2), Guest(3);

    public final int value;

    ePlatform(int value) {
        this.value = value;
    }
}
