package com.gosu.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the Gosu SDK (sign-in, billing, AppsFlyer and Firebase tracking, the floating
 * customer-service button), none of which is rebuilt: login is the plain DialogLoginID, billing
 * always answers unpaid, every other call is logged with its values.
 */
public class Gosu {

    private static final String TAG = "GosuSDK";

    public interface OnPaymentIAPListener {
        void onPaymentSuccessful(String orderId);

        void onPaymentFailed(String operator, int errorCode, String errorMsg);
    }

    private final Activity activity;
    // the user who logged in, null when nobody is
    private String userName;
    private ProgressDialog loadingDialog;

    public Gosu(Activity activity) {
        this.activity = activity;
    }

    public void showLogin(final DialogLoginID.OnLoginListener listener) {
        new DialogLoginID(activity, new DialogLoginID.OnLoginListener() {
            @Override
            public void onLoginSuccessful(String uid, String name, String oauthToken) {
                userName = name;
                listener.onLoginSuccessful(uid, name, oauthToken);
            }

            @Override
            public void onLoginFailed() {
                listener.onLoginFailed();
            }
        }).show();
    }

    public void logOut(DialogLoginID.OnLogoutListener listener) {
        if (userName == null) {
            listener.onLogoutFailed();
            return;
        }
        userName = null;
        listener.onLogoutSuccessful();
    }

    public void payment_iap(Activity activity, String userName, String productId, String serverId, String orderId,
                            String subject, String amount, String roleId, String customInfo, OnPaymentIAPListener listener) {
        showLoadingDialog(activity, true);
        log("payment_iap", userName, productId, serverId, orderId, subject, amount, roleId, customInfo);
        listener.onPaymentFailed("iap", -1, "unpaid: no billing service here");
    }

    public void showLoadingDialog(Activity activity, boolean show) {
        if (show && loadingDialog == null) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage("Loading…");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } else if (!show && loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showFloatingView() {
        log("showFloatingView");
    }

    public void checkResultForFloatingView(int requestCode, int resultCode, Intent data) {
        log("checkResultForFloatingView", requestCode, resultCode, data);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult", requestCode, resultCode, data);
    }

    public void gosuSDKOnPause() {
        log("gosuSDKOnPause");
    }

    public void gosuSDKOnResume() {
        log("gosuSDKOnResume");
    }

    public void gosuSDKOnDestroy() {
        log("gosuSDKOnDestroy");
    }

    public void startTrackingAF(Application application) {
        log("startTrackingAF", application.getPackageName());
    }

    public void gosuTrackingAppOpen(String serverId, String roleId, String roleName) {
        log("gosuTrackingAppOpen", serverId, roleId, roleName);
    }

    public void trackingLoginOnFirebase(String roleId, String roleName) {
        log("trackingLoginOnFirebase", roleId, roleName);
    }

    public void trackLoginEventAF(Activity activity, String roleId, String roleName) {
        log("trackLoginEventAF", roleId, roleName);
    }

    public void setUserPropertiesOnFirebase(String name, String value) {
        log("setUserPropertiesOnFirebase", name, value);
    }

    public void trackEventAF(Activity activity, String eventName, Map<String, Object> eventValues) {
        log("trackEventAF", eventName, eventValues);
    }

    private void log(String call, Object... values) {
        Log.d(TAG, call + " " + Arrays.toString(values));
    }
}
