/*
 * Login posts all work to the UI thread and builds an O7AlertDialog. It sets the title, message,
 * close button and the two platform buttons with their icons, attaches listeners, and only then
 * calls init and show. The neutral button starts YSDKApi.login with ePlatform.QQ and the positive
 * one with ePlatform.WX, each after dismissing the dialog; close only dismisses.
 */
package com.ixtenix.talkingfriends.billing.tencent;

import android.app.Activity;
import android.app.Dialog;

import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.talkingfriends.billing.impl.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;

/** Lets the user log in to the store with QQ or WeChat. */
public class LoginView {

    public static void Login(final Activity activity) {
        // Views must be built on the UI thread; runOnUiThread runs the task at once when already
        // on it and queues it otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final O7AlertDialog alertDialog = new O7AlertDialog(activity);
                final O7AlertDialogView alertDialogView = alertDialog.getAlertDialogView();
                alertDialogView.showButtonClose(true);
                alertDialogView.setTitle(activity.getString(R.string.dialog_choose_platform_title), true);
                alertDialogView.setMessage(activity.getString(R.string.dialog_choose_platform_body));
                alertDialogView.getButtonNeutral().setText(R.string.dialog_choose_platform_button_qq);
                // Arguments are left, top, right and bottom resource ids, with 0 for none, so the
                // icon sits left of the label.
                alertDialogView.getButtonNeutral().setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.msdk_thrdcall_share_qq, 0, 0, 0);
                alertDialogView.getButtonPositive().setText(R.string.dialog_choose_platform_button_wx);
                alertDialogView.getButtonPositive().setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.msdk_thrdcall_share_weixin, 0, 0, 0);
                alertDialogView.setOnNeutralButtonListener(new O7AlertDialogView.OnNeutralButtonListener() {
                    @Override
                    public void onNeutralButton(Dialog dialog) {
                        dialog.dismiss();
                        YSDKApi.login(ePlatform.QQ);
                    }
                });
                alertDialogView.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
                    @Override
                    public void onPositiveButton(Dialog dialog) {
                        dialog.dismiss();
                        YSDKApi.login(ePlatform.WX);
                    }
                });
                alertDialogView.setOnCloseButtonListener(new O7AlertDialogView.OnCloseButtonListener() {
                    @Override
                    public void onCloseButton(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                // The back key cannot close it, so the dialog ends only through one of its three
                // buttons.
                alertDialog.setCancelable(false);
                // init comes before show because its window feature request must precede the
                // window's content.
                alertDialog.init();
                alertDialog.show();
            }
        });
    }
}
