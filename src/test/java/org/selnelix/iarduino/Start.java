/*
 * Runs the activity under Robolectric for about three seconds with the board plugged in and
 * silent. It then prints the text views and the bytes the app wrote as hex, and renders the whole
 * window into a PNG. The main looper is idled by hand so that work posted from other threads
 * reaches the views.
 */
package org.selnelix.iarduino;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import board.StandInBoard;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): launches the app as its host does, with the stand-in board plugged in
 * and answering nothing, lets it run a few seconds, then prints what the screen shows and what
 * the app sent to the board, and saves the screen as target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Plugged in before setup so the port can open while the activity starts.
        StandInBoard.plugIn();
        ActivityController<iArduinoTerminal> controller = Robolectric.buildActivity(iArduinoTerminal.class).setup();
        iArduinoTerminal activity = controller.get();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            // Runs what other threads posted to the main looper during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int id : new int[] {R.id.rTextView, R.id.VariableView, R.id.IOView, R.id.textTimeView}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
        StringBuilder sent = new StringBuilder();
        // takeWritten empties the buffer, so this is everything written since plugIn.
        for (byte b : StandInBoard.takeWritten()) {
            // A negative byte prints as its two hex digits, for example -1 as FF.
            sent.append(String.format(" %02X", b));
        }
        System.out.println("sent to the board:" + sent);

        View screen = activity.getWindow().getDecorView();
        // Real pixels need the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Throws if the target directory is missing from the working directory.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        // Destroying the activity lets the serial loop end.
        controller.destroy();
    }
}
