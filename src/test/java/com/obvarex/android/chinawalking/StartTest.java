/*
 * Launches the app through the inherited startApp helper, checks that the labels My routes, Group
 * routes and All routes are among the strings texts() gathers from the window's decor view, then
 * draws that view into a bitmap and saves it as a PNG. Native graphics mode makes Robolectric
 * render real pixels, so the saved image shows the window as drawn.
 */
package com.obvarex.android.chinawalking;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: the server stand-in, then MyApplication and the launcher that the manifest names.
 * Prints the texts on screen and writes target/screenshots/start.png (README: Start).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startsOnTheRouteList() throws Exception {
        ActivityController<? extends Activity> app = startApp();
        View root = app.get().getWindow().getDecorView();
        List<String> texts = texts(root);
        System.out.println("On screen: " + texts);
        // All three labels must be present. The list is printed first, so a failure still shows
        // what was on screen.
        assertTrue(texts.contains("My routes") && texts.contains("Group routes") && texts.contains("All routes"));

        // The bitmap takes the decor view's laid-out size. A view that was never laid out, with
        // zero width or height, would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        // Creates target/screenshots, relative to the working directory, if it is missing. The
        // result is not checked, so a failure surfaces when the stream below opens.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored. compress returning false fails
            // the test, and try-with-resources closes the file either way.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }
}
