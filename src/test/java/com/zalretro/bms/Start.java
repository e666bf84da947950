/*
 * Starts the main activity and connects, unless the bms.connect property says otherwise or no
 * device list is on screen. It then prints App.screen() and renders the window's decor view into a
 * bitmap written to target/start.png.
 */
package com.zalretro.bms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app against the stand-in BMS, prints the screen's
 * texts and saves a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = App.start();
        // The default is "true", so a missing property connects; any value other than "true" (case
        // ignored) skips connecting.
        if (Boolean.parseBoolean(System.getProperty("bms.connect", "true"))
                && App.view(R.id.FoundDeviceList) != null) {
            App.connect();
        }
        System.out.println("---- screen ----\n" + App.screen() + "----------------");
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File("target/start.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved target/start.png");
    }
}
