/*
 * Robolectric run that starts the launcher screen with both grants and runs the service the screen
 * started, if there is one. It then prints every visible text and renders the screen, plus any
 * showing dialog, to a PNG file. printTexts walks the view tree depth first, so texts are printed
 * in layout order.
 */
package com.fentator.webmonitor_amz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentator.webmonitor_amz.services.CheckerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, run by the README's start command: the host's part only. The user grants the
 * overlay and storage permissions, the launcher screen is started and resumed, the service that it
 * starts is run, and the screen's texts are printed and drawn to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestSupport.grantAll();
        ListUrlsActivity activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
        // Null when the screen started no service; only the first started service is run.
        Intent service = shadowOf(TestSupport.app()).getNextStartedService();
        if (service != null) {
            // startCommand(0, 1) passes no flags and start id 1.
            Robolectric.buildService(CheckerService.class, service).create().startCommand(0, 1);
        }
        TestSupport.idle();

        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + activity.getTitle());
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("== dialog");
            printTexts(dialogView);
            // Dims the screen already drawn with black at alpha 96 before the dialog is drawn on
            // top.
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            canvas.save();
            // Centres the dialog: for a 1080-wide screen and a 900-wide dialog the shift is (1080
            // - 900) / 2 = 90.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        // A relative path, resolved against the working directory; FileOutputStream fails if the
        // target folder does not exist.
        File file = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
