/*
 * Builds MainActivity as a fresh start does and runs the main looper so that posted work, such as
 * a startup dialog, has happened. It then prints three texts, draws the window's decor view into a
 * bitmap, draws any showing dialog centred over it, and writes the result as a PNG.
 */
package com.galvobex.aemus.Read4SpeechExperiments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric as Android does on a fresh install (the manifest's application,
 * then MainActivity), prints what the first page shows and saves the window, with any dialog over
 * it, as target/start.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp
{
    @Test
    public void start() throws IOException
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this, work posted during setup, including a dialog, would not yet show.
        ShadowLooper.idleMainLooper();
        System.out.println("Sentence number: " + text(activity.findViewById(R.id.sentenceNumber)));
        System.out.println("Sentence: " + text(activity.findViewById(R.id.sentence)));
        System.out.println("Status: " + text(activity.findViewById(R.id.status)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws if either size is zero.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        window.draw(canvas);
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("Dialog: "
                    + text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
            View dialogWindow = dialog.getWindow().getDecorView();
            // Centres the dialog: for a 1000-pixel-wide window and an 800-pixel-wide dialog, the
            // shift is (1000 - 800) / 2 = 100.
            canvas.translate((window.getWidth() - dialogWindow.getWidth()) / 2f,
                    (window.getHeight() - dialogWindow.getHeight()) / 2f);
            dialogWindow.draw(canvas);
        }
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static CharSequence text(View view)
    {
        // A missing view gives empty text; a view that is not a TextView would throw.
        return view != null ? ((TextView) view).getText() : "";
    }
}
