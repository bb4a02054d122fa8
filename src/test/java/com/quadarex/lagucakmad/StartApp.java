package com.quadarex.lagucakmad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host here, Robolectric: opens the player screen, plays the host for the
 * services it starts until the playlist is shown, prints the screen and saves a screenshot to
 * target/screenshot.png. No test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();

        // The grid gets its tracks only once the host has run the services the activity starts.
        host.runUntil(() -> activity.trackGrid.getChildCount() > 0);
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < activity.trackGrid.getChildCount(); i++) {
            System.out.println("  track: " + ((TextView) activity.trackGrid.getChildAt(i).findViewById(R.id.track_title)).getText());
        }

        View root = activity.getWindow().getDecorView();
        // Needs the laid-out size; Bitmap.createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);

        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist or opening
        // the file fails.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
