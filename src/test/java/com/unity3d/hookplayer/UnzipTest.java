package com.unity3d.hookplayer;

import static org.junit.Assert.*;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void zipIsExtractedWithProgressAndIoErrorFails() throws Exception {
        File zip = folder.newFile("patch.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("libil2cpp.so"));
            out.write(1);
            out.putNextEntry(new ZipEntry("data/global-metadata.dat"));
            out.write(2);
        }
        List<String> progress = new ArrayList<>();
        assertTrue(Unzip.ExtractileZip(zip.getPath(), folder.getRoot() + "/sof", new WWW.IProgress() {
            public void OnProgress(long total, long now) {
                progress.add(now + "/" + total);
            }

            public void OnFinish(boolean finsh) {
                progress.add("finish " + finsh);
            }
        }));
        assertExtracted();
        assertEquals(List.of("1/2", "2/2", "finish true"), progress);
        assertFalse(Unzip.ExtractileZip(folder.getRoot() + "/missing.zip", folder.getRoot() + "/sof", null));
    }

    @Test
    public void sevenZipIsExtracted() throws Exception {
        File archive = new File(folder.getRoot(), "patch.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            out.putArchiveEntry(out.createArchiveEntry(folder.newFile("a"), "libil2cpp.so"));
            out.write(1);
            out.closeArchiveEntry();
            out.putArchiveEntry(out.createArchiveEntry(folder.newFile("b"), "data/global-metadata.dat"));
            out.write(2);
            out.closeArchiveEntry();
        }
        assertTrue(Unzip.Extractile7Z(archive.getPath(), folder.getRoot() + "/sof", null));
        assertExtracted();
    }

    private void assertExtracted() throws Exception {
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(folder.getRoot(), "sof/libil2cpp.so").toPath()));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(folder.getRoot(), "sof/data/global-metadata.dat").toPath()));
    }
}
