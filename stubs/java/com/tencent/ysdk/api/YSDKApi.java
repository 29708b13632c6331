// Stand-in for Tencent's YSDK entry point (sign-in and billing service, not rebuilt here).
// The lifecycle calls only log; login answers at once; recharge answers unpaid unless a test switches it.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

public class YSDKApi {
    private static final String TAG = "YSDKApi";

    private static UserListener userListener;
    private static boolean answerPaid = false;

    /** For tests only: makes recharge answer paid (payState 0) instead of cancelled. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public static void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
    }

    public static void handleIntent(Intent intent) {
        Log.d(TAG, "handleIntent");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void login(ePlatform platform) {
        Log.d(TAG, "login " + platform);
        UserLoginRet ret = new UserLoginRet();
        ret.flag = 0;
        ret.platform = platform.value;
        if (userListener != null) {
            userListener.OnLoginNotify(ret);
        }
    }

    /**
     * Ignores zone, ext and resource data and calls the listener before returning; the real YSDK
     * opens Tencent's payment screen and reports the result later.
     */
    public static void recharge(String zoneId, String saveValue, boolean isCanChange,
                                byte[] appResData, String ysdkExt, PayListener listener) {
        Log.d(TAG, "recharge " + saveValue);
        PayRet ret = new PayRet();
        ret.ret = 0;
        ret.payState = answerPaid ? 0 : 1;
        listener.OnPayNotify(ret);
    }
}
