/*
 * Runs a launch gate that checks a remote config for a newer native-library patch before starting
 * the game. onCreate builds a background image and a stroked tip label, then starts a worker
 * thread that runs init, downloadConfig, an optional downloadPatch, and finally startGameLogic.
 * Downloads report back through WWW callbacks, and every label change is sent to the UI thread
 * through runOnUiThread. SharedPreferences keep two integers: VersionKey, the patch version now
 * unpacked, and PatchCacheKey, the version that patch.zip on disk belongs to. Network or parse
 * failures go through showNetError, which retries once on its own before asking the user.
 */
package com.unity3d.hookplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvitec.gosusdk.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Work is split across threads: UI setup happens on the main thread and all update checks run on a
 * worker thread.
 */
public class CheckActivity extends Activity {

    private final String TAG = "CheckActivity";
    /**
     * SharedPreferences key for the version of the patch now unpacked in updatePath; init and
     * downloadPatch compare against it.
     */
    private final String VersionKey = "SoVersion_Local_Key";

    //获取当前使用的版本号
    private int versionNow = 0;

    /**
     * Chooses 7z over zip extraction of patch.zip; this class sets it to false and never changes
     * it.
     */
    private boolean use7z = false;

    //so资源更新目录
    private final String UpdateFolder = "sof";
    /**
     * Absolute path of the "sof" folder inside the internal files directory, where the patch is
     * unpacked.
     */
    private String updatePath;
    private String patchPath;

    //网络异常的次数
    private int netErrorNum = 0;

    /**
     * Set when a fake.tag file exists; it switches getConfigUrl to the fake config name and shows
     * a toast.
     */
    private boolean isFake;

    //提示相关
    private Timer unpackTimer;
    private StrokeTextView text;
    /**
     * Percentage shown during unpacking; each timer tick raises it and it is capped at 100.
     */
    private float fakeProgress = 0;

    /**
     * Expected MD5 taken from the config's soMd5 field; null or empty skips the check in
     * downloadPatch.
     */
    private String md5Code;

    /**
     * Records which version the patch.zip on disk was downloaded for, so a stale zip is deleted
     * before a newer version is fetched.
     */
    private final String PatchCacheKey = "Patch_Cache_Version_Local_Key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //下载补丁的保存文件
        updatePath = getFilesDir().getPath() + File.separator + UpdateFolder;
        patchPath = getFilesDir().getPath() + File.separator + "patch.zip";
        // The marker is looked up in internal storage first and then in external app storage;
        // either one is enough.
        if (new File(getFilesDir().getPath() + File.separator + "fake.tag").exists()) {
            isFake = true;
        } else if (new File(getExternalFilesDir(null).getPath() + File.separator + "fake.tag").exists()) {
            isFake = true;
        }
        if (isFake) {
            toastTip("fake mode");
        }
        // 屏幕高亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //隐藏虚拟按键
        View decorView = getWindow().getDecorView();
        // The first setSystemUiVisibility(0) clears any earlier flags, and the second applies
        // immersive sticky fullscreen with the navigation bar hidden.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(0);
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        try {
            //加载背景图片
            AssetManager am = getResources().getAssets();
            Bitmap bitmap = BitmapFactory.decodeStream(am.open("bg.jpg"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ImageView img = new ImageView(this);
            img.setImageBitmap(bitmap);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addContentView(img, lp);
            //初始化提示文本框
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            text = new StrokeTextView(this);
            addContentView(text, textParams);
            text.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            // StrokeTextView carries a second borderText view, so gravity, bottom and text are
            // always set on both to keep the outline aligned with the fill.
            text.borderText.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            text.setBottom(5);
            text.borderText.setBottom(5);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                text.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                text.borderText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            }
            // This runs on the main thread, so setTip is called directly here; the worker thread
            // must go through runOnUiThread.
            setTip(getStringValue("loadingTip", "string"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //开启线程检查更新
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a plain worker thread because init reads preferences, deletes files and
                // starts network requests.
                init();
            }
        }).start();
    }

    //判断文件需要更新
    private void init() {
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        int localSoVersion = mPrefs.getInt(VersionKey, 0);
        // soRes is the patch version baked into the installed package. It is compared with the
        // stored version to find out whether the app itself was reinstalled or upgraded.
        final int packageSoVersion = Integer.parseInt(getStringValue("soRes", "string"));
        //旧so版本删除
        if (packageSoVersion >= localSoVersion && packageSoVersion > 0) {
            Log.d(TAG, "new package installed. delete old fix so>" + packageSoVersion);
            CheckActivity.deleteFile(new File(updatePath));
            CheckActivity.deleteFile(new File(patchPath));
            //更新本地保存的版本号
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(VersionKey, packageSoVersion);
            editor.apply();
            editor.commit();
        }

        File file = new File(updatePath);
        if (!file.exists()) {
            // Makes sure the unpack folder exists even when no patch has been downloaded yet.
            file.mkdir();
        }

        //下载配置文件
        downloadConfig();
    }

    /**
     * !!!!!!!!重要。以下行不要轻易改动!!!!!!!
     */
    private void startGameLogic() {
        Log.d(TAG, "hot check > " + updatePath);
        // Boostrap is handed the files directory before the game activity starts; downloadPatch
        // also calls Boostrap.setDataDir with updatePath before reaching here.
        Boostrap.initBaseSo(getApplication().getApplicationContext().getFilesDir().getPath());
        Log.d(TAG, "startGame");
        Intent intent = new Intent(CheckActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, so back navigation from the game
        // cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void toastTip(final String tip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CheckActivity.this, tip, Toast.LENGTH_LONG).show();
            }
        });
    }

    //没网时的处理，添加到对话框中
    private void showNetError() {
        // Example: the first failure raises the count to 1 and retries silently. The second raises
        // it to 2, resets it to 0 and shows the dialog, so each dialog follows two failures.
        netErrorNum++;
        if (netErrorNum < 2) {
            Log.d(TAG, "失败自动下载>" + netErrorNum);
            downloadConfig();
            return;
        }
        netErrorNum = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(CheckActivity.this);
                dialog.setCancelable(false);
                dialog.setTitle(getStringValue("titleTip", "string"));
                dialog.setMessage(getStringValue("noNetTip", "string"));
                dialog.setPositiveButton(getStringValue("yesTip", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadConfig();
                    }
                });
                dialog.setNegativeButton(getStringValue("noTip", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining to retry ends the whole process, not just this activity.
                        System.exit(0);
                    }
                });
                dialog.show();
            }
        });
    }

    private void startUnpackResFakeProgress() {
        //已经开启了定时器，不要再重复开始
        if (unpackTimer != null) {
            return;
        }
        final String tip = getStringValue("unpackResTip", "string");
        unpackTimer = new Timer();
        // Ticks start at once and repeat every 100 ms, each adding a random 0 to 2 percent.
        // Because the timer thread cannot touch views, each tick is posted to the UI thread. The
        // unpackResTip resource must hold a float format specifier.
        unpackTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fakeProgress += Math.random() * 2;
                        if (fakeProgress > 100) {
                            fakeProgress = 100;
                        }
                        setTip(String.format(tip, fakeProgress));
                    }
                });
            }
        }, 0, 100);

    }

    private void completeUnpackResFakeProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String tip = getStringValue("unpackResTip", "string");
                setTip(String.format(tip, 100f));
                // This shows 100 percent and cancels the timer, then clears the field so a later
                // unpack can start a new timer.
                if (unpackTimer != null) {
                    unpackTimer.cancel();
                }
                unpackTimer = null;
            }
        });
    }

    //更新下载进度
    private void updateProgress(long total, long now) {
        // Example: total 5242880 bytes becomes 5.0 MB. downloadTip is formatted with the amount
        // downloaded first and the total second.
        final float ftotal = total / 1024f / 1024;
        final float fnow = now / 1024f / 1024;
        final String tip = getStringValue("downloadTip", "string");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTip(String.format(tip, fnow, ftotal));
            }
        });
    }

    private void setTip(String value) {
        // Callers off the main thread must wrap this in runOnUiThread, as the download and timer
        // paths do.
        text.setText(value);
        text.borderText.setText(value);
    }

    //获取配置文件
    private void downloadConfig() {
        Log.d(TAG, "开始下载config文件");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String loadingTip = getStringValue("loadingTip", "string");
                setTip(loadingTip);
            }
        });
        // Passing null for the file path and progress callback makes the config come back as bytes
        // in OnFinish.
        WWW config = new WWW(getConfigUrl(), null, null, new WWW.IResult() {
            @Override
            public void OnFinish(boolean finsh, byte[] dataBytes) {
                if (finsh) {
                    String dataString = new String(dataBytes);
                    Log.d(TAG, dataString);

                    JsonParser parser = new JsonParser();
                    boolean auditing = false;
                    try {
                        // Parse errors, a non-object root, or a missing soRes all throw
                        // RuntimeException, which is handled like a network failure.
                        JsonObject json = (JsonObject) parser.parse(dataString);
                        // When either auditing or underMark is true, the version comparison below
                        // is bypassed and the game starts without a download.
                        if (json.has("auditing") && json.get("auditing").getAsBoolean()) {
                            auditing = true;
                        }
                        if (json.has("underMark") && json.get("underMark").getAsBoolean()) {
                            auditing = true;
                        }
                        versionNow = json.get("soRes").getAsInt();
                        if (json.get("soMd5") != null) {
                            md5Code = json.get("soMd5").getAsString();
                        }
                    } catch (RuntimeException e) {//配置文件无法解析，按网络异常重试
                        showNetError();
                        return;
                    }
                    int localSoVersion = getPreferences(MODE_PRIVATE).getInt(VersionKey, 0);
                    // An update is fetched only when the remote soRes is strictly greater than the
                    // stored version; an equal or lower value starts the game directly.
                    if (!auditing && versionNow > localSoVersion) {//有更新
                        Log.d(TAG, "有更新开始下载so");
                        downloadPatch(versionNow);
                    } else {
                        Log.d(TAG, "没有更新");
                        startGameLogic();
                    }
                } else {
                    showNetError();
                }
            }
        });
        config.Start();
    }

    //下载更新资源
    private void downloadPatch(int version) {
        File patchFile = new File(patchPath);
        // Creates the parent of patch.zip when it is missing, so the download has somewhere to
        // write.
        if (!patchFile.getParentFile().exists()) {
            patchFile.getParentFile().mkdir();
        }
        //当patch包与本地存在的包版本不一致时，重新下载最新版本的包
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        // Example: cached 4 and requested 5 records 5 and deletes the old zip. Cached 5 and
        // requested 5 keeps any patch.zip already on disk.
        if (mPrefs.getInt(PatchCacheKey, 0) < version) {
            editor.putInt(PatchCacheKey, version);
            editor.apply();
            editor.commit();
            if (patchFile.exists()) {
                patchFile.delete();
            }
        }
        File updateFolder = new File(updatePath);
        // The unpack folder is always emptied and recreated, so files from an older patch cannot
        // mix with the new one.
        if (updateFolder.exists()) {
            CheckActivity.deleteFile(updateFolder);
        }
        updateFolder.mkdir();
        WWW download = new WWW(getSoUrl(version), patchPath, new WWW.IProgress() {
            @Override
            public void OnProgress(long total, long now) {
                updateProgress(total, now);
            }

            @Override
            public void OnFinish(boolean finsh) {
                if (finsh) {//下载成功
                    if (md5Code != null && md5Code.length() > 0) {
                        String fileMd5 = getFileMD5(patchPath);
                        Log.d(TAG, "so下载完成，md5校验>"+fileMd5+">"+md5Code);
                        // The check uses contains, not equals, so the configured string passes if
                        // the computed upper-case hex hash appears anywhere in it. On a mismatch
                        // the zip is deleted and the same version is downloaded again.
                        if (!md5Code.contains(fileMd5)) {
                            CheckActivity.deleteFile(new File(patchPath));
                            downloadPatch(versionNow);
                            toastTip("error md5");
                            return;
                        }
                    }
                    startUnpackResFakeProgress();
                    Log.d(TAG, "更新so解压");
                    if (use7z) {
                        Unzip.Extractile7Z(patchPath, updatePath, null);
                    } else {
                        Unzip.ExtractileZip(patchPath, updatePath, null);
                    }
                    //更新本地保存的版本号
                    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                    editor.putInt(VersionKey, versionNow);
                    editor.apply();
                    editor.commit();
                    CheckActivity.deleteFile(new File(patchPath));
                    // Deletes the il2cpp folder under external files storage after each successful
                    // patch, so cached data built from the old library is not reused.
                    String asserstCache = getExternalFilesDir("").getPath() + "/il2cpp";
                    CheckActivity.deleteFile(new File(asserstCache));
                    Log.d(TAG,"so更新完成，删除il2cpp assets缓存文件>"+asserstCache);
                    Boostrap.setDataDir(getApplication().getApplicationContext().getFilesDir().getPath(), updatePath);
                    completeUnpackResFakeProgress();
                    startGameLogic();
                } else {
                    showNetError();
                }
            }
        }, null);
        download.Start();
    }

    //获取config资源链接
    private String getConfigUrl() {
        String configPath = getStringValue("configUrl", "string");
        String configName = "version_config.json";
        if (isFake) {
            // The current time in milliseconds is added as a query string so each request gets a
            // distinct URL. In fake mode, version_config.json in the URL is replaced by
            // version_config_fake.json.
            return configPath.replaceAll(configName, "version_config_fake.json") + "?" + Calendar.getInstance().getTimeInMillis();
        }
        return configPath + "?" + Calendar.getInstance().getTimeInMillis();
    }

    //获取patch的资源链接
    private String getSoUrl(int version) {
        String cpu = useArm64So() ? "v8" : "v7";
        // Example: version 12 on an arm64 device fills the soUrl pattern with 12 and "v8", then
        // adds "?12".
        String url = String.format(getStringValue("soUrl", "string"), version, cpu);
        return url + "?" + version;
    }

    //返回指定类型的、预先设置好的值
    public String getStringValue(String key, String type) {
        // Looks up a resource of the given type by name at runtime. A missing resource returns
        // "...", and an unsupported type returns an empty string.
        int id = getResources().getIdentifier(key, type, getPackageName());
        if (id == 0) {
            return "...";
        }
        switch (type) {
            case "string":
                return getResources().getString(id);
            case "int":
                return String.valueOf(getResources().getInteger(id));
            case "bool":
                return String.valueOf(getResources().getBoolean(id));
        }
        return "";
    }

    //获取cpu信息
    private boolean useArm64So() {
        boolean is64;
        String abi = android.os.Build.CPU_ABI;
        Log.e(TAG, "cpu abi >" + abi);
        abi = abi.toLowerCase();
        // Example: "arm64-v8a" gives true and "armeabi-v7a" gives false. Plain "x86" is false,
        // while any other ABI, such as "x86_64", is decided by reading /proc/cpuinfo.
        if (abi.equals("x86")) {
            is64 = false;
        } else {
            if (abi.contains("arm")) {
                is64 = abi.contains("64");
            } else {
                String str = "";
                try {
                    final String FileName = "/proc/cpuinfo";
                    // Only the first 1024 bytes of /proc/cpuinfo are read, and the text is cut at
                    // the first NUL byte so unused buffer space is left out.
                    byte[] bs = new byte[1024];
                    RandomAccessFile reader = new RandomAccessFile(FileName, "r");
                    reader.read(bs);
                    reader.close();
                    String ret = new String(bs);
                    int index = ret.indexOf(0);
                    if (index != -1) {
                        str = ret.substring(0, index);
                    } else {
                        str = ret;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                Log.e(TAG, "cpu str >" + str);
                // If reading fails, str stays empty and the result is false, which selects the v7
                // library.
                is64 = str.toLowerCase().contains("64");
            }
        }
        return is64;
    }

    //删除本地的对应文件
    static boolean deleteFile(File dirFile) {
        // Deletes recursively, children first, because a directory can only be deleted once it is
        // empty. Returns false when the path does not exist and otherwise the result of deleting
        // the top-level path itself.
        if (!dirFile.exists()) {
            return false;
        }

        if (dirFile.isDirectory()) {
            for (File file : dirFile.listFiles()) {
                deleteFile(file);
            }
        }
        return dirFile.delete();
    }

    /**
     * Streams the file through MD5 in 1 MB chunks, so large patches are never held fully in
     * memory. Returns upper-case hex, or an empty string if the file cannot be read.
     */
    public String getFileMD5(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024 * 1024];
            int length;
            while(true) {
                length = fis.read(buffer, 0, buffer.length);
                if(length == -1) {
                    break;
                }
                messagedigest.update(buffer, 0, length);
            }
            // The signum of 1 makes the digest read as a positive number, so no minus sign can
            // appear in the hex text.
            return new BigInteger(1, messagedigest.digest()).toString(16).toUpperCase();
        } catch (Exception e) {
            Log.d(TAG, "计算md5码错误>"+filePath);
            e.printStackTrace();
        }
        return "";
    }
}
