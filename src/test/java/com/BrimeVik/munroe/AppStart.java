/*
 * Starts the playlist screen through Host under Robolectric, then prints the toolbar title, the
 * title of each laid-out track row and the texts of the track title and two time fields. It then
 * draws the window's decor view into an ARGB bitmap and saves it as a PNG; native graphics mode is
 * what gives that drawing real pixels.
 */
package com.BrimeVik.munroe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the playlist screen under Robolectric, prints what it shows and writes a
 * picture of it to target/screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio449042 activity = host.start();
        System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so tracks scrolled off screen
        // are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track: " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            System.out.println("Control: " + ((TextView) activity.findViewById(id)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist, so the command must run
        // where target exists.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
