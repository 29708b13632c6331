/*
 * Connects the app's purchase flow to the YSDK and Midas payment libraries. The constructor starts
 * YSDK, registers for lifecycle events and starts a login, and onEvent then forwards activity
 * lifecycle, intent and result events to YSDKApi. buy either starts a login when neither QQ nor
 * WeChat is logged in, or calls YSDKApi.recharge, whose listener maps the outcome to a
 * PurchaseState through PayState, with a server check in PayValidation for a success state.
 * OnLoginNotify records which platform logged in and resumes a purchase that buy left pending. The
 * two login flags, lastTransaction_iapId and the static purchaseInProgress are the state these
 * callbacks share.
 */
package com.ixtenix.talkingfriends.billing.tencent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.impl.R;
import com.ixtenix.talkingfriends.china.ChinaPurchaseManager;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.PersonInfo;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentPurchaseManager extends ChinaPurchaseManager implements IAPMidasPayCallBack, UserListener {

    private static final String TAG = TencentPurchaseManager.class.getName();

    /**
     * Lowest accepted major version of the WeChat package, compared against the number before the
     * first dot of its versionName.
     */
    private static final int WX_MIN_MAJOR_VERSION = 4;

    private boolean userLoggedInQQ = false;
    private boolean userLoggedInWX = false;
    /**
     * Static, so every instance reads and writes one flag; buy sets it and the pay callbacks, the
     * login-required callback and the platform dialog's close button clear it.
     */
    public static boolean purchaseInProgress = false;

    public TencentPurchaseManager(Activity activity, EventBus eventBus, Map<String, Map<String, String>> priceList, Map<String, String> settingsList) {
        super(activity, eventBus, priceList, settingsList);
        Log.d(TAG, "TencentPurchaseManager constructor");
        // YSDK is started before the event listeners are added and before the login is requested,
        // so lifecycle events and login results always reach an initialised SDK.
        YsdkInit();
        eventBus.addListener(-1, this);
        eventBus.addListener(-2, this);

        isBillingInitialized = true;
        ANALYTICS_BILLING_PARAM_KEY = "tencent";
        initStatistSdk();
        LoginView.Login(activity);

    }

    /**
     * Any exception during SDK start-up is caught here and only clears isBillingInitialized, so
     * construction still completes.
     */
    private void YsdkInit() {
        try {
            YSDKApi.onCreate( activity );
            YSDKApi.setUserListener( this );
            YSDKApi.handleIntent( activity.getIntent() );
            // Hands the Midas app id and key from the settings map to LcaoHttpUrl, which
            // PayValidation and OnLoginNotify use later.
            LcaoHttpUrl.Init(settingsList.get("MIDAS_APPID"),settingsList.get("MIDAS_APPKEY"));
        } catch (final Exception e) {
            isBillingInitialized = false;
            Log.e(TAG, "checkBillingSupported ", e);
        }
    }

    @Override
    public void onEvent(int eventKey, Object eventData) {
        // The superclass handles the event first; each case below then forwards it to the matching
        // YSDKApi lifecycle call, and unknown keys are ignored.
        super.onEvent(eventKey, eventData);
        switch( eventKey )
        {
            case -1:{
                YSDKApi.onResume( activity );
                break;
            }
            case -2:{
                YSDKApi.onPause( activity );
                break;
            }
            case -4:{
                YSDKApi.onStop( activity );
                break;
            }
            case -6:{
                YSDKApi.onDestroy( activity );
                break;
            }
            case -13:{
                // Uses the intent carried with the event when there is one, otherwise falls back
                // to the activity's current intent.
                if( eventData instanceof Intent )
                {
                    Intent data = (Intent)eventData;
                    YSDKApi.handleIntent( data );
                }
                else
                {
                    YSDKApi.handleIntent( activity.getIntent() );
                }
                break;
            }
            case -9:{
                // Event data that is not an ActivityResult is dropped without forwarding.
                if( eventData instanceof ActivityResult )
                {
                    ActivityResult result = (ActivityResult)eventData;
                    YSDKApi.onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
                }
                break;
            }
            case -12:{
                YSDKApi.onRestart( activity );
                break;
            }
            default:{
                break;
            }
        }
    }

    @Override
    public void MidasPayNeedLogin() {
        userLoggedInWX = false;
        userLoggedInQQ = false;
        lastTransaction_iapId = "";
        purchaseInProgress = false;
        Log.d(TAG, "MidasPayNeedLogin purchaseInProgress " + purchaseInProgress);
        Log.d(TAG, "MidasPayNeedLogin userLoggedInQQ " + userLoggedInQQ + " userLoggedInWX " + userLoggedInWX);
    }

    @Override
    public void MidasPayCallBack(APMidasResponse responseInfo) {
        Log.d(TAG, "Payment Callback " + responseInfo.getResultCode());
        switch (responseInfo.getResultCode())
        {
            case -1:{
                Log.d(TAG, "Pay error");
                // purchaseStateChange is posted to the UI thread, so it runs after this method has
                // returned.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        purchaseStateChange(PurchaseState.ERROR, lastTransaction_iapId);
                    }
                });
                break;
            }

            case 0:{
                Log.d(TAG, "Pay success");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        purchaseStateChange(PurchaseState.PURCHASED, lastTransaction_iapId);
                    }
                });
                // Logged only for result code 0, together with the billing key and the product id.
                Analytics.logEvent("InAppPurchaseStarted",
                        new Object[]{ANALYTICS_BILLING_PARAM_KEY, lastTransaction_iapId});
                break;
            }

            case 2:{
                Log.d(TAG, "Pay cancel");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        purchaseStateChange(PurchaseState.CANCELED, lastTransaction_iapId);
                    }
                });
                break;
            }
        }
        // Cleanup runs for every result code: the pending id and the in-progress flag are reset
        // and the progress bar is hidden.
        lastTransaction_iapId = "";
        purchaseInProgress = false;
        Log.d(TAG, "MidasPayCallBack purchaseInProgress " + purchaseInProgress);
        PurchaseManager.Util.hideProgressBar(activity);
    }

    @Override
    public boolean buy(String iapId) {
        return buy(iapId, null);
    }

    @Override
    public boolean buy(String iapId, String developerPayload) {
        super.buy(iapId, developerPayload);
        android.util.Log.e("Dev","buy");
        // Set before the login check so that OnLoginNotify can see a purchase is waiting and call
        // buy again.
        purchaseInProgress = true;
        // With no login on either platform the purchase is reported as CANCELED and a login
        // starts; a later successful login re-enters buy for the same product.
        if (!userLoggedInQQ && !userLoggedInWX) {
            purchaseStateChange(PurchaseState.CANCELED, lastTransaction_iapId);
            LoginView.Login(activity);
        }
        else {
            // Product icon is looked up by the iap id with dots replaced by underscores
            int iconId = activity.getResources().getIdentifier(lastTransaction_iapId.replace(".","_"),"drawable",activity.getPackageName());
            // The icon comes from lastTransaction_iapId while the price below comes from iapId;
            // for example "a.b.coins" is looked up as the drawable "a_b_coins".
            byte[] appResData = null;
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), iconId);
            // If no bitmap decodes, appResData stays null and recharge is called without an image.
            if(bmp!=null)
            {
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                appResData= baos.toByteArray();
            }
            // The price string gets a "0" appended as text, so a price of "6" is sent as "60";
            // priceList must hold an entry with a "price" key for iapId.
            YSDKApi.recharge("1",priceList.get(iapId).get("price")+"0",false,appResData,"ysdkExt",new PayListener() {
                @Override
                public void OnPayNotify(PayRet ret)
                {
                    // ret.ret of 0 means the call went through, and payState picks the result: -1
                    // and 2 give ERROR, 1 gives CANCELED via PayState(0), and 0 goes to the server
                    // check.
                    if(ret.ret == 0)
                    {
                        switch(ret.payState)
                        {
                            case -1:{
                                PayState(-1);
                                break;
                            }

                            case 0:{
                                PayValidation();
                                break;
                            }

                            case 1:{
                                PayState(0);
                                break;
                            }

                            case 2:{
                                PayState(-1);
                                break;
                            }
                        }
                    }
                    else
                    {
                        switch(ret.flag)
                        {
                            // This case has no break, so flag 4002 also runs the -1 case, logging
                            // the generic error and reporting ERROR.
                            case 4002:{
                                Log.e(TAG, "Purchase fail, wrong argument");
                                android.util.Log.e("Dev","Purchase fail, wrong argument");
                            }

                            case -1:{
                                Log.e(TAG, "Purchase fail, error");
                                android.util.Log.e("Dev","Purchase fail, error");
                                PayState(-1);
                                break;
                            }

                            // Flag 4001 is reported as CANCELED, since PayState(0) falls to its
                            // last branch.
                            case 4001:{
                                PayState(0);
                                break;
                            }

                            default:{
                                PayState(-1);
                                break;
                            }
                        }
                    }
                    // Runs for every notification, including the payState 0 path, while
                    // PayValidation is still checking on its own thread.
                    purchaseInProgress = false;
                    Log.d(TAG, "MidasPayCallBack purchaseInProgress " + purchaseInProgress);
                    android.util.Log.e("Dev","MidasPayCallBack purchaseInProgress " + purchaseInProgress);
                    PurchaseManager.Util.hideProgressBar(activity);
                }
            });
        }
        return true;
    }

    /**
     * Runs the network check on a new thread so the listener and UI thread are not blocked; the
     * result reaches the UI thread through PayState.
     */
    private void PayValidation()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    String response = LcaoHttpUrl.PayHttp(lastTransaction_iapId,priceList.get(lastTransaction_iapId).get("price"));
                    JSONObject json = new JSONObject( response );
                    android.util.Log.e("TAG","-----支付返回结果:" + response);
                    android.util.Log.e("Dev","-----支付返回结果:" + response);
                    // Only a JSON "result" of exactly "success" gives PURCHASED; any other value,
                    // or a missing key, gives ERROR.
                    if ("success".equals(json.opt("result"))) {
                        PayState(1);
                    }
                    else {
                        PayState(-1);
                    }
                }catch (JSONException e)
                {
                    // A response that is not valid JSON is only printed, so no purchase state is
                    // reported for it.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void checkPlatformAvailability()
    {
        // QQ always counts as 1 and an installed WeChat of major version 4 or higher adds 2, so
        // the sum is 1 for QQ only or 3 for both.
        int availablePlatforms = 0;
        availablePlatforms++;
        if(isAppInstalledAndValid("com.tencent.mm",WX_MIN_MAJOR_VERSION))
            availablePlatforms += 2;
        switch(availablePlatforms)
        {
            case 1:{
                YSDKApi.login(ePlatform.QQ);
                break;
            }


            // Both platforms are usable, so a dialog offers QQ on the neutral button and WeChat on
            // the positive one.
            case 3:{
                final float scaledDensity = activity.getResources().getDisplayMetrics().scaledDensity;
                final O7AlertDialog alertDialog =new O7AlertDialog(activity);
                final O7AlertDialogView alertDialogView = alertDialog.getAlertDialogView();
                alertDialogView.showButtonClose(true);
                alertDialogView.setTitle(activity.getString(R.string.dialog_choose_platform_title),true);
                alertDialogView.setMessage(activity.getString(R.string.dialog_choose_platform_body));
                // The software layer is applied only on API levels 14 through 19.
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    alertDialogView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                alertDialogView.setOnNeutralButtonListener(new O7AlertDialogView.OnNeutralButtonListener() {
                    @Override
                    public void onNeutralButton(Dialog dialog) {
                        Log.d(TAG,"Logging in with QQ!");
                        dialog.dismiss();
                        YSDKApi.login(ePlatform.QQ);
                    }
                });
                alertDialogView.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
                    @Override
                    public void onPositiveButton(Dialog dialog) {
                        Log.d(TAG,"Logging in with WeChat!");
                        dialog.dismiss();
                        YSDKApi.login(ePlatform.WX);
                    }
                });
                // Closing the dialog cancels any pending purchase, clears the pending state and
                // logs in as Guest.
                alertDialogView.setOnCloseButtonListener(new O7AlertDialogView.OnCloseButtonListener() {
                    @Override
                    public void onCloseButton(Dialog dialog) {
                        dialog.dismiss();
                        PurchaseManager.Util.hideProgressBar(activity);
                        if(!"".equals(lastTransaction_iapId))
                            purchaseStateChange(PurchaseState.CANCELED, lastTransaction_iapId);
                        lastTransaction_iapId = "";
                        purchaseInProgress = false;
                        YSDKApi.login(ePlatform.Guest);
                    }
                });
                // Button styling waits for the first pre-draw because it needs the measured button
                // heights.
                alertDialogView.getButtonNeutral().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener makes the styling run once instead of on every
                        // draw.
                        if(alertDialogView.getButtonNeutral().getViewTreeObserver().isAlive())
                            alertDialogView.getButtonNeutral().getViewTreeObserver().removeOnPreDrawListener(this);
                        alertDialogView.getButtonNeutral().setText(activity.getString(R.string.dialog_choose_platform_button_qq));
                        Drawable qqIcon = ContextCompat.getDrawable(activity,R.drawable.msdk_thrdcall_share_qq);
                        Bitmap bitmap = ((BitmapDrawable)qqIcon).getBitmap();
                        // Each icon is scaled to a square half the button height; for a 120 px
                        // button the icon is 60 by 60 px.
                        Drawable qqIconScaled = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, alertDialogView.getButtonNeutral().getHeight()/2,  alertDialogView.getButtonNeutral().getHeight()/2, true));
                        alertDialogView.getButtonNeutral().setCompoundDrawablesWithIntrinsicBounds(qqIconScaled, null, null, null);
                        // Text size is the height in scaled pixels divided by 3.5, truncated; 120
                        // px at scaledDensity 2 gives 60 / 3.5 = 17.
                        alertDialogView.getButtonNeutral().setTextSize( (int)(alertDialogView.getButtonNeutral().getHeight()/scaledDensity/3.5f));
                        alertDialogView.getButtonPositive().setText(activity.getString(R.string.dialog_choose_platform_button_wx));
                        Drawable wxIcon = ContextCompat.getDrawable(activity,R.drawable.msdk_thrdcall_share_weixin);
                        bitmap = ((BitmapDrawable)wxIcon).getBitmap();
                        Drawable wxIconScaled = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, alertDialogView.getButtonPositive().getHeight()/2,  alertDialogView.getButtonPositive().getHeight()/2, true));
                        alertDialogView.getButtonPositive().setCompoundDrawablesWithIntrinsicBounds(wxIconScaled, null, null, null);
                        alertDialogView.getButtonPositive().setTextSize( (int)(alertDialogView.getButtonPositive().getHeight()/scaledDensity/3.5f));
                        // Returning false cancels this draw pass, so the next pass draws the new
                        // text and icons.
                        return false;
                    }
                });
                // The dialog cannot be dismissed by back or outside touches, so the buttons are
                // the only way out.
                alertDialog.setCancelable(false);
                alertDialog.init();
                alertDialog.show();
                break;
            }
        }
    }

    /**
     * Reads the number before the first dot of versionName, so "6.7.3" gives 6; a missing package
     * or a non-numeric part gives false.
     */
    private boolean isAppInstalledAndValid(String strPackageName,int minMajorVersion)
    {
        boolean available = true;
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(strPackageName, 0);
            int versionMajor = Integer.parseInt(pkgInfo.versionName.substring(0,pkgInfo.versionName.indexOf(".")));
            if( versionMajor < minMajorVersion)
            {
                available = false;
            }
        } catch (PackageManager.NameNotFoundException |
                 NumberFormatException e) {
            available = false;
        }
        return available;
    }

    @Override
    public void OnLoginNotify(UserLoginRet result)
    {
        Log.e(TAG, "OnLoginNotify flag: " + result.flag);
        switch( result.flag )
        {
            case -1:{
                userLoggedInWX = false;
                userLoggedInQQ = false;
                break;
            }

            case 4001:{
                userLoggedInWX = false;
                userLoggedInQQ = false;
                break;
            }

            case 0:{
                // platform 1 is QQ, platform 2 is WeChat
                if (result.platform == 1)
                {
                    userLoggedInQQ = true;
                    LcaoHttpUrl.Login("qq");
                }
                else if (result.platform == 2)
                {
                    userLoggedInWX = true;
                    LcaoHttpUrl.Login("wx");
                }
                // Resumes the purchase that buy started before the login, only while
                // purchaseInProgress is still set and a product id is pending.
                if (lastTransaction_iapId.length() > 0 && purchaseInProgress)
                {
                    Log.d(TAG, "Going to buy " + lastTransaction_iapId);
                    buy(lastTransaction_iapId);
                }
                else
                {
                    Log.d(TAG, "Not going to buy " + lastTransaction_iapId + " purchaseInProgress = " +purchaseInProgress);
                }
                break;
            }
            default: {
                break;
            }
        }
        PurchaseManager.Util.hideProgressBar(activity);
    }

    @Override
    public void OnWakeupNotify(WakeupRet wakeupRet) {
        Log.e(TAG, "OnWakeupNotify");
        Log.e(TAG, wakeupRet.toString() + "ret.flag:" + wakeupRet.flag);
        Log.e(TAG, wakeupRet.toString() + "ret.msg:" + wakeupRet.msg);
        Log.e(TAG, wakeupRet.toString() + "ret.platform:" + wakeupRet.platform);
    }

    @Override
    public void OnRelationNotify(UserRelationRet relationRet) {
        Log.e(TAG, "OnRelationNotify");

        String strTitle = "";
        strTitle += "flag:" + relationRet.flag + "\n";
        strTitle += "msg:" + relationRet.msg + "\n";
        strTitle += "platform:" + relationRet.platform + "\n";

        // An empty or null person list ends the method before the first person's details are read.
        if (null == relationRet.persons || relationRet.persons.size() <= 0) {
            return;
        }
        PersonInfo user = relationRet.persons.firstElement();
        String strDetail = "";
        strDetail += "nick_name:" + user.nickName + "\n";
        strDetail += "openId:" + user.openId + "\n";
        strDetail += "userId:" + user.userId + "\n";
        strDetail += "gender:" + user.gender + "\n";
        strDetail += "picture_small:" + user.pictureSmall + "\n";
        strDetail += "picture_middle:" + user.pictureMiddle + "\n";
        strDetail += "picture_large:" + user.pictureLarge + "\n";
        strDetail += "city:" + user.city + "\n";
        strDetail += "country:" + user.country + "\n";

        strTitle += strDetail;
    }

    /**
     * Maps 1 to PURCHASED, -1 to ERROR and every other value to CANCELED, always on the UI thread,
     * so it can be called from PayValidation's background thread.
     */
    private void PayState(final int payResult)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(payResult==1) {
                        purchaseStateChange(PurchaseState.PURCHASED, lastTransaction_iapId);
                }
                else if(payResult==-1){
                        purchaseStateChange(PurchaseState.ERROR, lastTransaction_iapId);
                }else {
                    purchaseStateChange(PurchaseState.CANCELED, lastTransaction_iapId);
                }
            }
        });
    }
}
