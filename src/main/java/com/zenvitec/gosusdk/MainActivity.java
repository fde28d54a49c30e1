/*
 * Unity activity that bridges calls from game scripts to the SDK object mGosu and reports the
 * results back. Scripts call the public methods for login, logout, payment and event tracking.
 * They must first call setUnityGameObjectName, because callUnityFunc drops every message until a
 * name is bound. Results reach Unity as an OnMsg call whose argument joins the callback name and
 * payload with a semicolon, e.g. "OnLoginSuccess;{...}". Lifecycle events and activity results are
 * forwarded to mGosu.
 */
package com.zenvitec.gosusdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gosu.sdk.DialogLoginID;
import com.gosu.sdk.Gosu;
import com.gosu.sdk.utils.GosuSDKConstant;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity  {
    private static final String TAG = "gosu_MainActivity";

    /**
     * Receiver of UnitySendMessage; stays null until setUnityGameObjectName is called.
     */
    private String gameObjectName = null;
    private int initState = 0;

    /**
     * Set on login success and passed to payment_iap, so a payment before login passes null.
     */
    private String cacheUserName;
    private Gosu mGosu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the tracking call; the lifecycle overrides still null-check it.
        mGosu = new Gosu(this);
        // 开启AF
        this.mGosu.startTrackingAF(this.getApplication());
    }

    /**
     * Passing the exact string "showBtn" also shows the floating view after a successful login.
     */
    public void doLogin(String showBtn) {
        mGosu.showLogin(new DialogLoginID.OnLoginListener() {
            public void onLoginSuccessful(String uid, String userName, String oauthToken) {
                Log.d(TAG, "login\u00a0登录成功");
                cacheUserName = userName;
                JSONObject obj = new JSONObject();
                try {
                    obj.put("userId", uid);
                    obj.put("userName", userName);
                    obj.put("token", oauthToken);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sends JSON with userId, userName and token; a failed put is only logged, so a
                // partial object may be sent.
                callUnityFunc("OnLoginSuccess", obj.toString());

                //参数为showBtn时显示客服按钮
                if ("showBtn".equals(showBtn)) {
                    //显示客服扩展按钮
                    mGosu.showFloatingView();
                }
            }

            // Unity receives the fixed text "login failed".
            public void onLoginFailed() {
                Log.d(TAG, "login\u00a0登录失败，请重新登录");
                callUnityFunc("OnLoginFailed", "login failed");
            }
        });
    }

    // 进入游戏调用此函数，建立和账号相关的关系
    public void EnterGame(String serverId, String gameRoldId, String gameRoleName) {

        // Forwards the same server and role to the three tracking calls.
        mGosu.gosuTrackingAppOpen(serverId, gameRoldId, gameRoleName);
        mGosu.trackingLoginOnFirebase(gameRoldId, gameRoleName);

        // 上报AF登录
        mGosu.trackLoginEventAF(this, gameRoldId, gameRoleName);
    }

    public void FireBaseEvent(String usrId, String usrRole) {

    }

    public void FireBaseProperty(String propertyName, String propertyValue) {
        mGosu.setUserPropertiesOnFirebase(propertyName, propertyValue);
    }

    // 上报AF事件
    public void AFEvent(String eventName, String eventValue) {
        // The single string value is wrapped under the key "value".
        Map<String, Object> eventValueMap = new HashMap<String, Object>();
        eventValueMap.put("value", eventValue);
        mGosu.trackEventAF(this, eventName, eventValueMap);

    }

    /**
     * Success notifies Unity with OnLoginOut; failure is only logged, so Unity receives no
     * message.
     */
    public void doLogout() {
        mGosu.logOut(new DialogLoginID.OnLogoutListener() {
            public void onLogoutSuccessful() {
                Log.d(TAG, "logout success");
                callUnityFunc("OnLoginOut", "logout success");
            }

            public void onLogoutFailed() {
                Log.d(TAG, "logout failed");

                //注销失败
            }
        });
    }

    /**
     * payStr must be a JSON object with all eight keys; amount maps to price and customInfo to
     * custom. It is parsed on the caller's thread, and a missing key throws before the payment UI
     * starts. Both payment callbacks only close the loading dialog and send nothing to Unity.
     */
    public void doPay(String payStr) {
        JsonParser parser = new JsonParser();
        JsonObject json = (JsonObject) parser.parse(payStr);

        final String roleId        = json.get("roleId").getAsString();
        final String roleName      = json.get("roleName").getAsString();
        final String productId     = json.get("productId").getAsString();
        final String serverId      = json.get("serverId").getAsString();
        final String orderId       = json.get("orderId").getAsString();
        final String subject       = json.get("subject").getAsString();
        final String price         = json.get("amount").getAsString();
        final String custom        = json.get("customInfo").getAsString();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Argument order is user name, product, server, order, subject, price, role id,
                // custom info.
                mGosu.payment_iap(MainActivity.this, cacheUserName,
                        productId,
                        serverId,
                        orderId,
                        subject,
                        price,
                        roleId,
                        custom,
                        new Gosu.OnPaymentIAPListener() {
                            @Override
                            public void onPaymentSuccessful(String orderId) {
                                //充值成功回调，该回调的操作表示支付成功的动作已经执行
                                Log.d(TAG, "支付成功>" + orderId);
                                //关闭支付进度弹窗
                                mGosu.showLoadingDialog(MainActivity.this, false);
                            }

                            @Override
                            public void onPaymentFailed(String operator, int errorCode, String errorMsg) {
                                //充值失败回调，该回调的操作表示支付失败的动作已经执行
                                Log.d(TAG, "支付失败 >" + operator + ">" + errorCode + ">" + errorMsg);
                                //关闭支付进度弹窗
                                mGosu.showLoadingDialog(MainActivity.this, false);
                            }
                        });
            }
        });
    }

    public void setUnityGameObjectName(String name) {
        this.gameObjectName = name;
        Log.d(TAG, "bind gameObjectName=" + gameObjectName);
    }

    /**
     * Example: ("OnLoginFailed", "login failed") sends "OnLoginFailed;login failed"; a null msg
     * sends the name alone.
     */
    public void callUnityFunc(String funcName, String msg) {
        if (gameObjectName == null || gameObjectName.isEmpty()) {
            Log.e(TAG, "gameObject is null, please set gameObject first>" + funcName + "_" + msg);
            return;
        }
        String fullMsg = funcName;
        if (msg != null) {
            fullMsg = funcName + ";" + msg;
        }
        UnityPlayer.UnitySendMessage(this.gameObjectName, "OnMsg", fullMsg);
    }

    /**
     * 生命周期相关
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mGosu != null) {
            // 生命周期
            mGosu.gosuSDKOnPause();

        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mGosu != null) {
            // 生命周期
            mGosu.gosuSDKOnResume();

        }
    }

    @Override
    public void onDestroy() {

        // The SDK is torn down before the activity's own destroy.
        if (mGosu != null) {
            // 生命周期
            mGosu.gosuSDKOnDestroy();

        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The floating-view request code goes only to checkResultForFloatingView and skips super;
        // every other code goes to mGosu and then super.
        if (requestCode == GosuSDKConstant.FLOATING_RQ_CODE) {
            //浮窗相关函数
            mGosu.checkResultForFloatingView(requestCode, resultCode, data);
        } else {
            mGosu.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
