package com.unity3d.hookplayer;

import static com.unity3d.hookplayer.StartApp.idleUntil;
import static com.unity3d.hookplayer.StartApp.runUntilGameStarts;
import static com.unity3d.hookplayer.StartApp.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenvitec.gosusdk.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(CheckActivity.class.getName(), Context.MODE_PRIVATE);
    private final File patchedSo = new File(app.getFilesDir(), "sof/libil2cpp.so");
    private final List<String> tips = new ArrayList<>();
    private UpdateServer server;
    private CheckActivity check;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void newPackageClearsOldPatchButPatchedVersionKeepsIt() throws Exception {
        serve("version_config.json", "{\"soRes\": 1}");
        write(patchedSo, new byte[1]);
        start();
        assertNotNull(runUntilGameStarts(check));
        assertFalse(patchedSo.exists());
        assertEquals(1, prefs.getInt("SoVersion_Local_Key", 0));

        prefs.edit().putInt("SoVersion_Local_Key", 2).commit();
        write(patchedSo, new byte[1]);
        start();
        assertNotNull(runUntilGameStarts(check));
        assertTrue(patchedSo.exists());
    }

    @Test
    public void startScreenThenNoNewerVersionStartsGameWithoutPatch() throws Exception {
        serve("version_config.json", "{\"soRes\": 1, \"soMd5\": \"\"}");
        start();
        assertNotNull(shown(check, ImageView.class).getDrawable());
        assertEquals("Checking for updates…", shown(check, StrokeTextView.class).borderText.getText().toString());
        assertTrue((check.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(MainActivity.class.getName(), runUntilGameStarts(check).getComponent().getClassName());
        assertEquals(List.of("Checking for updates…"), tips);
        assertEquals(List.of("/version_config.json"), server.requests);
    }

    @Test
    public void auditingOrUnderMarkStartsGameWithoutPatch() throws Exception {
        servePatch(2);
        for (String flag : new String[]{"auditing", "underMark"}) {
            serve("version_config.json", "{\"soRes\": 2, \"" + flag + "\": true}");
            start();
            assertNotNull(runUntilGameStarts(check));
        }
        assertEquals(List.of("/version_config.json", "/version_config.json"), server.requests);
    }

    @Test
    public void newerVersionDownloadsUnpacksAndLoadsPatch() throws Exception {
        float mb = servePatch(2).length / 1024f / 1024;
        write(new File(app.getFilesDir(), "patch.zip"), new byte[3]); // of an older version: not continued
        File il2cppCache = new File(app.getExternalFilesDir(""), "il2cpp");
        write(new File(il2cppCache, "cache"), new byte[1]);
        start();
        assertNotNull(runUntilGameStarts(check));
        assertTrue(tips.toString(), tips.contains(String.format("Downloading update %.2fMB / %.2fMB", mb, mb)));
        assertEquals(List.of("/version_config.json", "/patch_2_v7.zip"), server.requests);
        assertEquals(2, prefs.getInt("SoVersion_Local_Key", 0));
        assertTrue(new File(app.getFilesDir(), "sof/data/global-metadata.dat").isFile());
        assertFalse(new File(app.getFilesDir(), "patch.zip").exists() || il2cppCache.exists());
        // Boostrap's record points at sof, where the patched library was loaded from
        assertTrue(Files.readString(Paths.get("/proc/self/maps")).contains(patchedSo.getPath()));
    }

    @Test
    public void keptPatchOfSameVersionIsContinued() throws Exception {
        keepPatch(Arrays.copyOf(servePatch(3), 100));
        assertEquals(List.of("/version_config.json", "/patch_3_v7.zip bytes=100-"), server.requests);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void md5MismatchDeletesPatchAndDownloadsAgain() throws Exception {
        servePatch(3);
        keepPatch(new byte[100]);
        assertEquals("error md5", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("/version_config.json", "/patch_3_v7.zip bytes=100-", "/patch_3_v7.zip"), server.requests);
    }

    @Test
    public void fakeModeAsksForFakeConfig() throws Exception {
        write(new File(app.getFilesDir(), "fake.tag"), new byte[0]);
        serve("version_config_fake.json", "{\"soRes\": 1}");
        start();
        assertNotNull(runUntilGameStarts(check));
        assertEquals("fake mode", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("/version_config_fake.json"), server.requests);
    }

    @Test
    public void serverDownRetriesOnceThenDialogRetries() throws Exception {
        start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network error", shadowOf(dialog).getTitle().toString());
        assertEquals(2, ShadowLog.getLogsForTag("WWW").size());
        serve("version_config.json", "{\"soRes\": 1}");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(runUntilGameStarts(check));
    }

    @Test
    public void configThatIsNotJsonRetriesOnceThenDialog() throws Exception {
        serve("version_config.json", "<html>portal</html>");
        start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(List.of("/version_config.json", "/version_config.json"), server.requests);
    }

    // builds CheckActivity, keeping every tip it shows
    private void start() {
        ActivityController<CheckActivity> controller = Robolectric.buildActivity(CheckActivity.class).create();
        check = controller.get();
        shown(check, StrokeTextView.class).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                tips.add(s.toString());
            }
        });
        controller.start().resume().visible();
    }

    private void serve(String name, String text) throws Exception {
        write(new File(folder.getRoot(), name), text.getBytes());
        if (server == null) {
            server = StartApp.updateServer(folder.getRoot());
            server.start();
        }
    }

    // a newer so version with the patch's MD5, and the patch: the JVM's own libverify as libil2cpp.so, and a data file
    private byte[] servePatch(int version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("libil2cpp.so"));
            zip.write(Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libverify.so")));
            zip.putNextEntry(new ZipEntry("data/global-metadata.dat"));
        }
        byte[] patch = bytes.toByteArray();
        write(new File(folder.getRoot(), "patch_" + version + "_v7.zip"), patch);
        String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(patch)));
        serve("version_config.json", "{\"soRes\": " + version + ", \"soMd5\": \"" + md5 + "\"}");
        return patch;
    }

    // a game patched to so version 2 with a patch.zip of version 3 kept from an interrupted download starts, patched
    private void keepPatch(byte[] partial) throws Exception {
        prefs.edit().putInt("SoVersion_Local_Key", 2).putInt("Patch_Cache_Version_Local_Key", 3).commit();
        write(new File(app.getFilesDir(), "patch.zip"), partial);
        start();
        assertNotNull(runUntilGameStarts(check));
        assertTrue(patchedSo.isFile());
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
