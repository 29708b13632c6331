// Stand-in for Tencent Midas' pay callback (billing service, not rebuilt here).
package com.tencent.midas.api;

public interface IAPMidasPayCallBack {
    void MidasPayCallBack(APMidasResponse responseInfo);

    void MidasPayNeedLogin();
}
