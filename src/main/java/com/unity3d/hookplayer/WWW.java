package com.unity3d.hookplayer;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//http下载：savePath为空时返回数据，否则保存到文件（已有的文件断点续传）
public class WWW {

    private final String TAG = "WWW";

    public interface IResult {
        void OnFinish(boolean finsh, byte[] dataBytes);
    }

    public interface IProgress {
        void OnProgress(long total, long now);

        void OnFinish(boolean finsh);
    }

    private final String url;
    private final String savePath;
    private final IProgress progress;
    private final IResult result;

    public WWW(String url, String savePath, IProgress progress, IResult result) {
        this.url = url;
        this.savePath = savePath;
        this.progress = progress;
        this.result = result;
    }

    //开启线程下载，可以在UI线程调用
    public void Start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private void download() {
        boolean finsh = false;
        byte[] dataBytes = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            File saveFile = savePath == null ? null : new File(savePath);
            long saved = saveFile != null && saveFile.exists() ? saveFile.length() : 0;
            if (saved > 0) {
                //断点续传，只请求剩下的部分
                connection.setRequestProperty("Range", "bytes=" + saved + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                //206时追加到已有文件，200时重新写入
                long now = code == HttpURLConnection.HTTP_PARTIAL ? saved : 0;
                long total = now + connection.getContentLengthLong();
                OutputStream out = saveFile == null ? new ByteArrayOutputStream() : new FileOutputStream(saveFile, now > 0);
                copy(connection.getInputStream(), out, total, now);
                if (saveFile == null) {
                    dataBytes = ((ByteArrayOutputStream) out).toByteArray();
                }
                finsh = true;
            } else if (code == 416 && saved > 0) {
                //文件已经下载完整
                finsh = true;
            } else {
                Log.e(TAG, "download failed>" + code + ">" + url);
            }
        } catch (IOException e) {
            Log.e(TAG, "download error>" + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (progress != null) {
            progress.OnFinish(finsh);
        }
        if (result != null) {
            result.OnFinish(finsh, dataBytes);
        }
    }

    //拷贝数据并回调进度
    private void copy(InputStream in, OutputStream out, long total, long now) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[64 * 1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
                now += length;
                if (progress != null) {
                    progress.OnProgress(total, now);
                }
            }
        }
    }
}
