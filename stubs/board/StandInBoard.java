/*
 * Stand-in for the Arduino board on the phone's USB port, a device that is not rebuilt here.
 * Whoever runs the app (the start, a test) plays it: plugs it in, pulls it out, sends bytes to
 * the app and takes the bytes that the app wrote. It answers nothing by itself. The replacement
 * Physicaloid (com.physicaloid.lib) is the other end of its line, and its upload flashes the
 * image that flash() gives.
 */
package board;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.IntConsumer;

public final class StandInBoard {
    private static boolean plugged;
    private static byte[] toApp = new byte[0];
    private static final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
    private static final byte[] flash = new byte[32768];
    private static IntConsumer port;

    private StandInBoard() {
    }

    /** Plugs a board with an empty line and erased flash into the phone. */
    public static synchronized void plugIn() {
        plugged = true;
        toApp = new byte[0];
        fromApp.reset();
        Arrays.fill(flash, (byte) 0xFF);
    }

    public static synchronized void pullOut() {
        plugged = false;
    }

    public static synchronized boolean isPlugged() {
        return plugged;
    }

    /** Sends bytes to the app; the open port hears how many arrived. */
    public static void send(byte... bytes) {
        IntConsumer heard;
        synchronized (StandInBoard.class) {
            if (!plugged) {
                return;
            }
            byte[] all = Arrays.copyOf(toApp, toApp.length + bytes.length);
            System.arraycopy(bytes, 0, all, toApp.length, bytes.length);
            toApp = all;
            heard = port;
        }
        if (heard != null) {
            heard.accept(bytes.length);
        }
    }

    public static void send(String text) {
        send(text.getBytes());
    }

    /** Takes the bytes that the app has written since the last call. */
    public static synchronized byte[] takeWritten() {
        byte[] bytes = fromApp.toByteArray();
        fromApp.reset();
        return bytes;
    }

    public static synchronized byte[] flash() {
        return flash.clone();
    }

    /* The port's side of the line. */

    public static synchronized void connect(IntConsumer heard) {
        port = heard;
    }

    public static synchronized int receive(byte[] buf, int size) {
        int n = Math.min(size, toApp.length);
        System.arraycopy(toApp, 0, buf, 0, n);
        toApp = Arrays.copyOfRange(toApp, n, toApp.length);
        return n;
    }

    public static synchronized void write(byte[] buf, int size) {
        fromApp.write(buf, 0, size);
    }

    public static synchronized void program(int address, byte[] data) {
        System.arraycopy(data, 0, flash, address, data.length);
    }
}
