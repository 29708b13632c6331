// Stand-in for YSDK's pay result (billing service, not rebuilt here).
package com.tencent.ysdk.module.pay;

public class PayRet {
    public int ret;
    public int flag;
    public int payState;
}
