package com.zenvitec.gosusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.gosu.sdk.utils.GosuSDKConstant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SENT = "UnitySendMessage>Bridge>OnMsg>";

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity main = controller.get();

    @Test
    public void loginSendsUserJsonAndShowsFloatingButton() throws Exception {
        main.setUnityGameObjectName("Bridge");
        login("alice", AlertDialog.BUTTON_POSITIVE);
        String sent = logs("UnityPlayer").get(0);
        assertTrue(sent, sent.startsWith(SENT + "OnLoginSuccess;"));
        JSONObject user = new JSONObject(sent.substring(sent.indexOf(';') + 1));
        assertEquals("alice", user.getString("userName"));
        assertFalse(user.getString("userId").isEmpty() || user.getString("token").isEmpty());
        assertTrue(logs("GosuSDK").contains("showFloatingView []"));
    }

    @Test
    public void cancelledLoginSendsLoginFailed() {
        main.setUnityGameObjectName("Bridge");
        login("alice", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of(SENT + "OnLoginFailed;login failed"), logs("UnityPlayer"));
    }

    @Test
    public void withoutGameObjectNameAnErrorIsLoggedAndNothingSent() {
        login("alice", AlertDialog.BUTTON_POSITIVE);
        assertTrue(logs("UnityPlayer").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("gosu_MainActivity").stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("OnLoginSuccess")));
    }

    @Test
    public void logoutAfterLoginSendsLoginOut() {
        main.setUnityGameObjectName("Bridge");
        main.doLogout();
        login("alice", AlertDialog.BUTTON_POSITIVE);
        main.doLogout();
        assertEquals(SENT + "OnLoginOut;logout success", logs("UnityPlayer").get(1));
        assertEquals(2, logs("UnityPlayer").size());
    }

    @Test
    public void payOrdersForUserIsAnsweredUnpaidAndClosesLoadingDialog() {
        login("alice", AlertDialog.BUTTON_POSITIVE);
        main.doPay("{\"roleId\": \"r7\", \"roleName\": \"Hero\", \"productId\": \"gem_60\", \"serverId\": \"s1\","
                + " \"orderId\": \"o42\", \"subject\": \"60 gems\", \"amount\": \"0.99\", \"customInfo\": \"c\"}");
        assertTrue(logs("GosuSDK").contains("payment_iap [alice, gem_60, s1, o42, 60 gems, 0.99, r7, c]"));
        assertTrue(logs("gosu_MainActivity").stream().anyMatch(msg -> msg.startsWith("支付失败 >")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void enterGameTracksAppOpenAndLogin() {
        main.EnterGame("s1", "r7", "Hero");
        assertTrue(logs("GosuSDK").containsAll(List.of("gosuTrackingAppOpen [s1, r7, Hero]",
                "trackingLoginOnFirebase [r7, Hero]", "trackLoginEventAF [r7, Hero]")));
    }

    @Test
    public void firebasePropertyAndAppsFlyerEventReachSdk() {
        main.FireBaseProperty("vip", "3");
        main.AFEvent("level_up", "12");
        assertTrue(logs("GosuSDK").containsAll(List.of("setUserPropertiesOnFirebase [vip, 3]", "trackEventAF [level_up, {value=12}]")));
    }

    @Test
    public void activityResultAndLifecycleReachSdk() {
        shadowOf(main).callOnActivityResult(GosuSDKConstant.FLOATING_RQ_CODE, -1, null);
        shadowOf(main).callOnActivityResult(7, 0, null);
        controller.pause().stop().destroy();
        assertEquals(List.of("startTrackingAF [com.zenvitec.gosusdk]", "gosuSDKOnResume []", "checkResultForFloatingView [1009, -1, null]",
                "onActivityResult [7, 0, null]", "gosuSDKOnPause []", "gosuSDKOnDestroy []"), logs("GosuSDK"));
    }

    @Test
    public void gameApplicationInstallsMultiDex() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        assertFalse(ShadowLog.getLogsForTag("MultiDex").isEmpty());
    }

    private void login(String name, int button) {
        main.doLogin("showBtn");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
