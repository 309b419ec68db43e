/*
 * Draws a rolling strip chart with one lane per pin. The serial thread calls setMax and then
 * addPoint, which writes each pin's newest value into the last column. incrementTick then shifts
 * every column one step left. onDraw reads the same arrays on the UI thread under the same
 * monitor, and count keeps the left side blank until POINTS steps have arrived. setMarker adds a
 * red vertical line with each lane's value at that column, and clearing ticking freezes both
 * addPoint and incrementTick.
 */
package org.selnelix.iarduino;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Plots the recent values of pins 2..19, a lane each. setMax, addPoint and incrementTick come
 * from the serial loop thread and the rest from the UI thread, so the state is kept under one
 * lock and redrawn with postInvalidate.
 */
public class GraphView extends View {
    final int FIRST_PIN = 2;
    final int PINS = 20;
    final int POINTS = 200; // steps kept on the time axis; the newest is at the right edge
    final int LABEL_WIDTH = 60;

    // false (Pause) holds the plot still: new points are not taken and nothing moves
    public volatile boolean ticking = true;

    /**
     * Indexed by pin number itself, so entries below FIRST_PIN are never drawn; a max of 0 or less
     * makes every scaled value 0.
     */
    private final int[] max = new int[PINS];
    private final int[][] values = new int[PINS][POINTS];
    /**
     * Each value as a fraction of its pin's max, which onDraw multiplies by 0.8 of the lane
     * height; a value above max rises past that band.
     */
    private final float[][] scaled = new float[PINS][POINTS];
    private int count = 0; // steps with data, up to POINTS
    /**
     * Touch x in view pixels, or -1 for no marker.
     */
    private int marker = -1;
    private final Paint paint = new Paint();

    public GraphView(Context context) {
        super(context);
        paint.setAntiAlias(true);
    }

    public void setMax(int pin, int max) {
        synchronized (this) {
            this.max[pin] = max;
        }
    }

    public void addPoint(int pin, int value) {
        synchronized (this) {
            if (ticking) {
                values[pin][POINTS - 1] = value;
                // For example, max 1023 and value 511 give about 0.4995, so the point sits at
                // about 40% of the lane height above its baseline.
                scaled[pin][POINTS - 1] = max[pin] > 0 ? (float) value / max[pin] : 0;
                // A first point counts as data before any tick, but one column alone draws no
                // segment until the next tick makes count 2.
                count = Math.max(count, 1);
            }
        }
    }

    /** Moves the plot one step; the new step starts with each pin's last value. */
    public void incrementTick() {
        synchronized (this) {
            if (!ticking) {
                return;
            }
            for (int pin = FIRST_PIN; pin < PINS; pin++) {
                // Column 0 is dropped and the last column keeps its old value, which carries each
                // pin's last reading into the new step until addPoint overwrites it.
                System.arraycopy(values[pin], 1, values[pin], 0, POINTS - 1);
                System.arraycopy(scaled[pin], 1, scaled[pin], 0, POINTS - 1);
            }
            count = Math.min(count + 1, POINTS);
        }
        // Called outside the lock; postInvalidate may be used from the serial thread.
        postInvalidate();
    }

    public void setMarker(int x) {
        synchronized (this) {
            marker = x;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The height is split into 18 lanes, one for each of pins 2..19.
        float laneHeight = (float) getHeight() / (PINS - FIRST_PIN);
        // For example, a width of 1060 gives 1000 / 199, about 5.03 px between columns.
        float step = (float) (getWidth() - LABEL_WIDTH) / (POINTS - 1);
        paint.setTextSize(Math.min(laneHeight * 0.6f, 24));
        synchronized (this) {
            // Turns the marker's x into a column: x 150 with step 5.03 gives round(90 / 5.03) =
            // 18. An x inside the label strip gives -1.
            int markerPoint = marker < LABEL_WIDTH ? -1 : Math.min(Math.round((marker - LABEL_WIDTH) / step), POINTS - 1);
            for (int pin = FIRST_PIN; pin < PINS; pin++) {
                float top = (pin - FIRST_PIN) * laneHeight;
                float bottom = top + laneHeight * 0.9f;
                paint.setColor(Color.GRAY);
                canvas.drawLine(LABEL_WIDTH, bottom, getWidth(), bottom, paint);
                // Pins 14..19 are labelled A0..A5.
                canvas.drawText(pin < 14 ? "D" + pin : "A" + (pin - 14), 4, bottom, paint);
                paint.setColor(Color.BLUE);
                // Starting one past the first data column draws only segments whose two ends both
                // hold data.
                for (int i = POINTS - count + 1; i < POINTS; i++) {
                    canvas.drawLine(LABEL_WIDTH + (i - 1) * step, bottom - scaled[pin][i - 1] * laneHeight * 0.8f,
                            LABEL_WIDTH + i * step, bottom - scaled[pin][i] * laneHeight * 0.8f, paint);
                }
                // Only columns that hold data show a value; a markerPoint of -1 never passes,
                // because POINTS - count is at least 0.
                if (markerPoint >= POINTS - count) {
                    paint.setColor(Color.RED);
                    canvas.drawText(Integer.toString(values[pin][markerPoint]), marker + 4, bottom, paint);
                }
            }
            // The line is drawn even when the marker lies in the label strip, where no values are
            // shown.
            if (marker >= 0) {
                paint.setColor(Color.RED);
                canvas.drawLine(marker, 0, marker, getHeight(), paint);
            }
        }
    }
}
