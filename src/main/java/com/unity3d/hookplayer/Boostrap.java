package com.unity3d.hookplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

//记录补丁so的目录，启动游戏前优先加载补丁里的libil2cpp.so
public class Boostrap {

    private static final String TAG = "Boostrap";
    //保存补丁目录的记录文件
    private static final String DataDirRecord = "so_data_dir";
    private static final String SoName = "libil2cpp.so";

    public static void setDataDir(String filesDir, String dataDir) {
        try (Writer writer = new FileWriter(new File(filesDir, DataDirRecord))) {
            writer.write(dataDir);
        } catch (IOException e) {
            Log.e(TAG, "save data dir error>" + dataDir, e);
        }
    }

    public static void initBaseSo(String filesDir) {
        File record = new File(filesDir, DataDirRecord);
        if (!record.exists()) {
            Log.d(TAG, "no patch so, use the package so");
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(record))) {
            File so = new File(reader.readLine(), SoName);
            if (!so.exists()) {
                Log.d(TAG, "patch so not found, use the package so>" + so);
                return;
            }
            //先加载补丁so，引擎之后加载il2cpp时使用的就是这个
            Log.d(TAG, "load patch so>" + so);
            System.load(so.getPath());
        } catch (IOException e) {
            Log.e(TAG, "read data dir error>" + record, e);
        }
    }
}
