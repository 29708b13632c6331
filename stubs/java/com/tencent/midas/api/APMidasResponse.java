// Stand-in for Tencent Midas' pay response (billing service, not rebuilt here).
package com.tencent.midas.api;

public class APMidasResponse {
    public int resultCode;

    public int getResultCode() {
        return resultCode;
    }
}
