// Stand-in for YSDK's pay result listener (billing service, not rebuilt here).
package com.tencent.ysdk.module.pay;

public interface PayListener {
    void OnPayNotify(PayRet ret);
}
