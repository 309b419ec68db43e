/*
 * Replacement for the Physicaloid USB serial library, which no registry serves: only the members
 * that the app calls, written from its calls. The far end of its serial line is the stand-in
 * board (board.StandInBoard); reads never block, and a read listener hears each send of the
 * board while the port is open.
 */
package com.physicaloid.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import board.StandInBoard;

import com.physicaloid.lib.programmer.avr.UploadErrors;
import com.physicaloid.lib.usb.driver.uart.ReadLisener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Physicaloid {
    private volatile boolean opened;
    private final List<ReadLisener> readListeners = new CopyOnWriteArrayList<ReadLisener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface UploadCallBack {
        void onUploading(int value);
        void onPreUpload();
        void onPostUpload(boolean success);
        void onCancel();
        void onError(UploadErrors err);
    }

    /**
     * The context is ignored here, while Physicaloid uses it to reach the USB service.
     */
    public Physicaloid(Context context) {
    }

    /** Succeeds only while the board is plugged in. */
    public synchronized boolean open() {
        if (!opened && StandInBoard.isPlugged()) {
            opened = true;
            StandInBoard.connect(size -> {
                if (opened) {
                    for (ReadLisener listener : readListeners) {
                        listener.onRead(size);
                    }
                }
            });
        }
        return opened;
    }

    /** Returns whether the port was open. */
    public synchronized boolean close() {
        boolean was = opened;
        opened = false;
        StandInBoard.connect(null);
        return was;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * No rate is set; the call only reports whether the port is open, while Physicaloid configures
     * the USB serial line.
     */
    public boolean setBaudrate(int baudrate) {
        return opened;
    }

    public int read(byte[] buf) {
        return read(buf, buf.length);
    }

    /** Gives at most size bytes of what the board has sent, 0 when there is nothing. */
    public int read(byte[] buf, int size) {
        return opened ? StandInBoard.receive(buf, Math.min(size, buf.length)) : 0;
    }

    public int write(byte[] buf, int size) {
        if (!opened) {
            return 0;
        }
        StandInBoard.write(buf, size);
        return size;
    }

    public void addReadListener(ReadLisener listener) {
        readListeners.add(listener);
    }

    public void clearReadListener() {
        readListeners.clear();
    }

    /**
     * Writes the data records of an Intel HEX stream into the board's flash, checking each record.
     * The callbacks run on the main looper after this returns.
     */
    public void upload(Boards board, InputStream hex, final UploadCallBack callback) {
        if (!StandInBoard.isPlugged()) {
            mainHandler.post(() -> callback.onError(UploadErrors.OPEN_DEVICE));
            return;
        }
        mainHandler.post(callback::onPreUpload);
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(hex, "US-ASCII"));
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            lines.clear();
        }
        for (int i = 0; i < lines.size(); i++) {
            byte[] record = parseRecord(lines.get(i));
            if (record == null || (record[3] != 0 && record[3] != 1)) {
                break;
            }
            if (record[3] == 1) {
                mainHandler.post(() -> callback.onUploading(100));
                mainHandler.post(() -> callback.onPostUpload(true));
                return;
            }
            byte[] data = new byte[record[0] & 0xFF];
            System.arraycopy(record, 4, data, 0, data.length);
            StandInBoard.program((record[1] & 0xFF) << 8 | (record[2] & 0xFF), data);
            final int progress = i * 100 / lines.size();
            mainHandler.post(() -> callback.onUploading(progress));
        }
        mainHandler.post(() -> callback.onError(UploadErrors.HEX_FILE));
    }

    /** ":" then length, address (2 bytes), type, data and a checksum that makes the sum 0. */
    private static byte[] parseRecord(String line) {
        if (!line.startsWith(":") || line.length() % 2 == 0 || line.length() < 11) {
            return null;
        }
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            int hi = Character.digit(line.charAt(1 + 2 * i), 16);
            int lo = Character.digit(line.charAt(2 + 2 * i), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            record[i] = (byte) (hi << 4 | lo);
            sum += record[i];
        }
        if ((sum & 0xFF) != 0 || record.length != (record[0] & 0xFF) + 5) {
            return null;
        }
        return record;
    }
}
