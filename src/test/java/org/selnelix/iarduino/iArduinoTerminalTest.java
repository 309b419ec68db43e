package org.selnelix.iarduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import board.StandInBoard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class iArduinoTerminalTest {
    private static final String POLL = "\u007f\u0000\u007f\u000e\u007f\u000f";
    private ActivityController<iArduinoTerminal> controller;
    private iArduinoTerminal activity;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    /** Starts the app as its host does, with the stand-in board plugged in or not. */
    private void start(boolean plugged) {
        StandInBoard.plugIn();
        if (!plugged) {
            StandInBoard.pullOut();
        }
        controller = Robolectric.buildActivity(iArduinoTerminal.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws InterruptedException {
        controller.destroy();
        Thread.sleep(50); // the serial loop ends on its next pass
        StandInBoard.pullOut();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** What the app has written to the board so far, a char a byte. */
    private String written() {
        written.writeBytes(StandInBoard.takeWritten());
        return new String(written.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForWritten(String bytes) throws InterruptedException {
        waitFor("the board to get " + bytes, () -> written().contains(bytes));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Waits for the app's poll, then answers its whole chain as the board would. */
    private void answerPoll(int protocol, byte[] time, byte[] vars, byte[] digital, byte[] analog, byte[] others)
            throws InterruptedException {
        waitForWritten(POLL);
        written.reset();
        StandInBoard.send(bytes(0x7F, 0, protocol));
        StandInBoard.send(bytes(0x7F, 0x0F));
        StandInBoard.send(time);
        StandInBoard.send(bytes(0x7F, 1));
        StandInBoard.send(vars);
        StandInBoard.send(bytes(0x7F, 2));
        StandInBoard.send(digital);
        StandInBoard.send(bytes(0x7F, 3));
        StandInBoard.send(analog);
        StandInBoard.send(bytes(0x7F, 4));
        StandInBoard.send(others);
    }

    private void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void startShowsTheLayoutAndOpensTheAttachedBoard() {
        start(true);
        for (int id : new int[] {R.id.SpinnerPin2, R.id.SpinnerPin12}) {
            Spinner spin = view(id);
            assertEquals(4, spin.getCount());
            assertEquals("DIN", spin.getItemAtPosition(0));
            assertEquals("PWM", spin.getItemAtPosition(3));
        }
        assertEquals("DOUT", ((Spinner) view(R.id.SpinnerPin13)).getSelectedItem());
        for (int id : new int[] {R.id.SpinnerPinA0, R.id.SpinnerPinA5}) {
            assertEquals(3, ((Spinner) view(id)).getCount());
            assertEquals("AIN", ((Spinner) view(id)).getSelectedItem());
        }
        assertFalse(view(R.id.btPause).isEnabled());
        assertTrue(activity.mSerial.isOpened());
    }

    @Test
    public void terminalSendsTheTypedLineAndShowsWhatTheBoardSends() throws InterruptedException {
        start(true);
        EditText field = view(R.id.etWrite);
        field.setText("print 1");
        view(R.id.btWrite).performClick();
        waitForWritten("print 1\n");
        written.reset();
        field.setText("list");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForWritten("list\n");
        assertFalse(written().contains("list\nlist\n"));

        StandInBoard.send("OK\r\n10 print 1\r\n");
        waitFor("the board's text", () -> text(R.id.rTextView).contains("OK\r\n10 print 1"));
    }

    @Test
    public void interpreterButtonsSendTheirWords() throws InterruptedException {
        start(true);
        int[] buttons = {R.id.btRun, R.id.btAnimate, R.id.btDebug, R.id.btStep, R.id.btList, R.id.btSave,
                R.id.btAutorun, R.id.btNoauto, R.id.btEnter, R.id.btCtrlC};
        for (int id : buttons) {
            view(id).performClick();
        }
        waitForWritten("run\nanimate\ndebug\nstep\nlist\nsave\nautorun\nnoauto\n\n\u0003");
    }

    @Test
    public void programIsSentReadBackAndItsRunningPartSelected() throws InterruptedException {
        start(true);
        EditText editor = view(R.id.Editor);
        editor.setText("10 print 1");
        view(R.id.btProg).performClick();
        waitForWritten("prog\n10 print 1\nend\n");

        view(R.id.btRead).performClick();
        waitForWritten("\u007f\r");
        StandInBoard.send(bytes(0x7F, 0x0D));
        StandInBoard.send("10 led 1\n20 goto 10\n");
        StandInBoard.send(bytes(0x7F));
        waitFor("the listing", () -> editor.getText().toString().equals("10 led 1\n20 goto 10\n"));

        StandInBoard.send(bytes(0x7F, 0x0E, 0, 9, 0, 10));
        waitFor("the selection", () -> editor.getSelectionStart() == 9 && editor.getSelectionEnd() == 19);

        // a listing cut off before its end marker is given up after the read timeout
        StandInBoard.send(bytes(0x7F, 0x0D));
        StandInBoard.send("10 le");
        Thread.sleep(6000);
        StandInBoard.send("OK\n");
        waitFor("the text after the cut listing", () -> text(R.id.rTextView).contains("OK\n"));
        assertEquals("10 led 1\n20 goto 10\n", editor.getText().toString());
    }

    @Test
    public void monitorShowsTheMega328AndTheLeonardoReports() throws InterruptedException {
        start(true);
        byte[] vars = new byte[52];
        vars[1] = 5;                                  // a: 5
        vars[2] = (byte) 0xFF; vars[3] = (byte) 0xFE; // b: -2
        answerPoll(0, bytes(0, 0, 3, 0xE8), vars,
                bytes(0x10, 0x10, 0, 0, 0, 0, 0, 0, 0),      // D4 output HIGH
                bytes(0xFE, 3, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), // A0 analog 1023
                bytes(0, 0x08, 0x02, 0, 0, 0, 0, 128, 0, 0, 0, 0, 0, 90, 0, 0, 0, 0, 0, 0)); // D3 PWM, D9 servo
        waitFor("the MEGA328 refresh", () -> text(R.id.textTimeView).contains("time: 1000[ms]"));
        String io = text(R.id.IOView);
        assertTrue(io, io.contains("D3: PWM 128\r\n") && io.contains("D9: R/C 90\r\n")
                && io.contains("D4: OUT HIGH\r\n") && io.contains("A0(14): AIN 1023\r\n") && io.contains("D5: DIN LOW"));
        assertTrue(text(R.id.VariableView).startsWith("a: 5\r\nb: -2\r\nc: 0\r\n"));

        // channels 8..11 (pins 8, 9, 10, 12) analog, channel 7 (pin 6) digital
        byte[] analog = new byte[26];
        analog[0] = (byte) 0xF0;
        analog[1] = (byte) 0xBE;
        analog[2 + 2 * 8 + 1] = 100;
        answerPoll(1, bytes(0x80, 0, 0, 1), new byte[52], new byte[9], analog, new byte[20]);
        waitFor("the LEONARD refresh", () -> text(R.id.textTimeView).contains("time: 2147483649[ms]"));
        io = text(R.id.IOView);
        assertTrue(io, io.contains("D8: DIN HIGH\r\n") && io.contains("D6: DIN LOW\r\n"));
    }

    @Test
    public void pinControlQueuesFramesAndLogsTheArduinoCalls() throws InterruptedException {
        start(true);
        answerPoll(0, new byte[4], new byte[52], new byte[9], new byte[13], new byte[20]);
        waitFor("the first refresh", () -> text(R.id.textTimeView).contains("time: 0[ms]"));
        view(R.id.btEditor).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((Spinner) view(R.id.SpinnerPin9)).setSelection(3);
        waitForWritten("\u007f\u0012\u0009\u0000");
        assertTrue(text(R.id.GUItextView).contains("analogWrite(9, 0);\n"));

        SeekBar bar = view(R.id.SeekBarPin9);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1);
        String value = Integer.toString(bar.getProgress());
        assertTrue(bar.getProgress() > 0);
        waitForWritten("\u007f\u0012\u0009" + (char) bar.getProgress());
        assertTrue(text(R.id.GUItextView).contains("analogWrite(9, " + value + ");\r\n"));

        view(R.id.btGUIclear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.GUItextView));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editorFlipsToTheGraphWhichPausesAndTakesAMarker() {
        start(true);
        ViewFlipper flipper = view(R.id.viewFlipper1);
        Button editor = view(R.id.btEditor);
        Button pause = view(R.id.btPause);
        GraphView graph = (GraphView) flipper.getChildAt(2);
        for (int child : new int[] {1, 2}) {
            editor.performClick();
            assertEquals(child, flipper.getDisplayedChild());
            assertEquals(child == 2, pause.isEnabled());
        }
        shadowOf(Looper.getMainLooper()).idle();
        pause.performClick();
        assertEquals("Resume", pause.getText().toString());
        assertFalse(graph.ticking);
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
        assertTrue(graph.ticking);

        touch(graph, MotionEvent.ACTION_DOWN, 150);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        int pixel = bitmap.getPixel(150, graph.getHeight() / 2);
        assertTrue(Color.alpha(pixel) > 0 && Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel)) == Color.RED);
        editor.performClick();
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(pause.isEnabled());
    }

    @Test
    public void uploadFlashesTheChosenBoardsHexAndRemembersIt() throws InterruptedException {
        start(true);
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the upload", () -> text(R.id.rTextView).contains("Upload : Successful\n"));
        byte[] flash = StandInBoard.flash();
        assertEquals(0x0C, flash[0]);
        assertEquals(3, flash[3]); // iArduino_ARDUINO_PRO_5V_328.hex
        assertEquals((byte) 0xFF, flash[4]);

        shadowOf(activity).clickMenuItem(1);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
    }

    @Test
    public void uploadWithNoBoardWritesTheError() {
        start(false);
        shadowOf(activity).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error  : OPEN_DEVICE\n", text(R.id.rTextView));
    }

    @Test
    public void hotPlugOpensClosesAndReopensThePort() throws InterruptedException {
        start(false);
        assertFalse(activity.mSerial.isOpened());
        for (String line : new String[] {"first\n", "second\n"}) {
            StandInBoard.plugIn();
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.mSerial.isOpened());
            Thread.sleep(50); // the loop is past its first pass
            StandInBoard.send(line);
            waitFor(line, () -> text(R.id.rTextView).contains(line));

            StandInBoard.pullOut();
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.mSerial.isOpened());
            Thread.sleep(50);
        }
    }
}
