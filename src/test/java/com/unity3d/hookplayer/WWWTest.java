package com.unity3d.hookplayer;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import updateserver.UpdateServer;

// WWW's other paths run in CheckActivityTest: config to memory, patch to a file with progress, Range continuation
@RunWith(RobolectricTestRunner.class)
public class WWWTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void errorStatusFailsAndAWholeSavedFileIsDone() throws Exception {
        File saved = folder.newFile("patch.zip");
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        UpdateServer server = StartApp.updateServer(folder.getRoot());
        server.start();
        try {
            assertFalse(download("missing.json", null));
            assertTrue(download("patch.zip", saved.getPath()));
            assertEquals(List.of("/missing.json", "/patch.zip bytes=3-"), server.requests);
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
        } finally {
            server.stop();
        }
    }

    private static boolean download(String path, String savePath) throws Exception {
        CompletableFuture<Boolean> finished = new CompletableFuture<>();
        new WWW("http://127.0.0.1:" + StartApp.port() + "/" + path, savePath, new WWW.IProgress() {
            public void OnProgress(long total, long now) {
            }

            public void OnFinish(boolean finsh) {
                finished.complete(finsh);
            }
        }, (finsh, dataBytes) -> finished.complete(finsh)).Start();
        return finished.get(10, TimeUnit.SECONDS);
    }
}
