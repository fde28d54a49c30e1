package com.unity3d.hookplayer;

import android.util.Log;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//解压补丁包(zip/7z)到指定目录
public class Unzip {

    private static final String TAG = "Unzip";

    //读取压缩包里某个文件的数据
    private interface EntryReader<T extends ArchiveEntry> {
        InputStream open(T entry) throws IOException;
    }

    public static boolean ExtractileZip(String archivePath, String outDir, WWW.IProgress progress) {
        try (ZipFile zip = ZipFile.builder().setFile(archivePath).get()) {
            List<ZipArchiveEntry> entries = Collections.list(zip.getEntries());
            return extract(entries, zip::getInputStream, outDir, progress);
        } catch (IOException e) {
            return onError(archivePath, e, progress);
        }
    }

    public static boolean Extractile7Z(String archivePath, String outDir, WWW.IProgress progress) {
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(archivePath).get()) {
            List<SevenZArchiveEntry> entries = new ArrayList<>();
            for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                entries.add(entry);
            }
            return extract(entries, sevenZ::getInputStream, outDir, progress);
        } catch (IOException e) {
            return onError(archivePath, e, progress);
        }
    }

    //逐个写出文件，进度为已解压数/总数
    private static <T extends ArchiveEntry> boolean extract(List<T> entries, EntryReader<T> reader, String outDir, WWW.IProgress progress) throws IOException {
        int done = 0;
        for (T entry : entries) {
            File file = new File(outDir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                try (InputStream in = reader.open(entry); OutputStream out = new FileOutputStream(file)) {
                    IOUtils.copy(in, out);
                }
            }
            done++;
            if (progress != null) {
                progress.OnProgress(entries.size(), done);
            }
        }
        if (progress != null) {
            progress.OnFinish(true);
        }
        return true;
    }

    private static boolean onError(String archivePath, IOException e, WWW.IProgress progress) {
        Log.e(TAG, "unzip error>" + archivePath, e);
        if (progress != null) {
            progress.OnFinish(false);
        }
        return false;
    }
}
