package com.unity3d.hookplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.gosusdk.MainActivity;
import com.zenvitec.gosusdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import updateserver.UpdateServer;

/**
 * The start (run with -Dtest=StartApp, see README): the host's part of launching the app, under
 * Robolectric, against the stand-in update server on the shipped folder stubs/updateserver/files.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        UpdateServer server = updateServer(new File("stubs/updateserver/files"));
        server.start();
        try {
            CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
            Intent game = runUntilGameStarts(check);
            System.out.println("tip shown: " + shown(check, StrokeTextView.class).getText());
            System.out.println("started: " + Robolectric.buildActivity(MainActivity.class, game).setup().get());
        } finally {
            server.stop();
        }
    }

    // the port that configUrl names
    static int port() {
        return URI.create(RuntimeEnvironment.getApplication().getString(R.string.configUrl)).getPort();
    }

    static UpdateServer updateServer(File folder) throws Exception {
        return new UpdateServer(port(), folder);
    }

    // runs the main looper until done, for 15 s at most
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the intent that starts the game, null when none came
    static Intent runUntilGameStarts(Activity check) throws InterruptedException {
        idleUntil(() -> shadowOf(check).peekNextStartedActivity() != null);
        return shadowOf(check).getNextStartedActivity();
    }

    static <T extends View> T shown(Activity activity, Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }
}
