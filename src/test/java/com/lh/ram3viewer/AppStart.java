/*
 * Launches MainActivity under Robolectric on a fixed 411 by 731 dp xhdpi screen with native
 * graphics, prints what it shows and renders it to a PNG. When the altimeter property is set,
 * StandInAltimeter.plugIn runs before the activity is built, and the file's bytes are sent once
 * start-up work has run. The shadow in @Config captures the connection the app opens, so transfer
 * can write to it. The dialog, toast, axis titles and flight 1 figures are printed before drawing,
 * and the drawing covers the window and any showing dialog.
 */
package com.lh.ram3viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start: Robolectric launches MainActivity as Android does, then this prints what the
 * screen shows and saves a picture of the window to target/screen.png. With -Daltimeter=FILE the
 * stand-in altimeter is plugged in and sends that file after resume.
 * Run: mvn -B test -Dtest=AppStart [-Daltimeter=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", shadows = StandInAltimeter.ShadowUsbManagerWithConnection.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String altimeterFile = System.getProperty("altimeter");
        if (altimeterFile != null) {
            // Attaching before setup means the device is already there while the activity starts.
            StandInAltimeter.plugIn();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during start-up before any bytes are sent.
        shadowOf(Looper.getMainLooper()).idle();
        if (altimeterFile != null) {
            // transfer returns once RawDataBytes changes, or after about 1000 polls of 10 ms.
            StandInAltimeter.transfer(activity, Files.readAllBytes(new File(altimeterFile).toPath()));
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        GraphView graph = UserActions.graph(activity);
        System.out.println("Axes: " + graph.getGridLabelRenderer().getHorizontalAxisTitle() + ", "
                + graph.getGridLabelRenderer().getVerticalAxisTitle());
        Series<?> series = UserActions.flight(activity);
        System.out.println(String.format("Flight 1: %d points, time %.1f..%.1f s, altitude %.1f..%.1f",
                UserActions.points(activity, 0).size(), series.getLowestValueX(), series.getHighestValueX(),
                series.getLowestValueY(), series.getHighestValueY()));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the window; Bitmap.createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // GraphView places its titles by the canvas size, as on a device's own layer for it; it
        // sizes its labels while it draws, so the first drawing has none.
        graph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        window.draw(canvas);
        window.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // A dialog has its own window, so it is drawn after the activity's, centred by
            // offsetting the canvas by half the size difference.
            canvas.translate((window.getWidth() - dialogView.getWidth()) / 2f,
                    (window.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Collects text depth first: a TextView, buttons included, yields its text and " | ", an empty
     * one nothing, and a ViewGroup the texts of its children in order.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + " | " : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
