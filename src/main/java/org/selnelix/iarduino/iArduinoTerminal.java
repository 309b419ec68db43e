/*
 * Runs a serial terminal and live pin monitor for a USB-connected board through the Physicaloid
 * library, and can flash a bundled hex image onto a chosen board. A background thread started by
 * mainloop reads bytes, hands each 0x7F-led report to AnalyzeSerialReport and appends all other
 * bytes to the terminal text. About every 100 ms it also calls timer1_Tick, which sends what the
 * UI queued in byte2send, starts and times out a polling cycle in which each report's reply
 * requests the next, and redraws variables, pin states, graph and pin controls. Pin controls and
 * most buttons only append to byte2send, and view changes from the loop thread are posted through
 * mHandler. Shared state uses three locks: byte2send for the send queue, mySerialRbufLock for the
 * receive buffer and mTextLock for the terminal text.
 */
package org.selnelix.iarduino;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.physicaloid.lib.Boards;
import com.physicaloid.lib.Physicaloid;
import com.physicaloid.lib.programmer.avr.UploadErrors;
import com.physicaloid.lib.usb.driver.uart.ReadLisener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class iArduinoTerminal extends Activity {
    /**
     * Applied both when the port opens at startup and when a device attaches.
     */
    final int SERIAL_BAUDRATE      = 115200;

    /**
     * Picks the format the loop thread uses for non-report bytes: 0 appends each byte as a
     * character, 1 as signed decimal, 2 as hex, each number preceded by a space.
     */
    final int mOutputType               = 0;   // 0:text, 1:decimal, 2:hex
    final boolean SHOW_LOGCAT           = false;
    /**
     * Stop flag for the loop thread, checked once per pass; set by onDestroy and on detach,
     * cleared by mainloop before a new thread starts.
     */
    private boolean mStop               = false;
    String TAG                          = "iArduinoTerminal";
    /**
     * Created while the activity is built on the main thread, so runnables posted here from the
     * loop thread run on the UI thread.
     */
    Handler mHandler = new Handler();

    /**
     * Values of the byte that follows a protocol-version report; 1 selects the Leonardo layout,
     * and any other value, including a timed-out -1, selects MEGA328.
     */
    final int iArduinoProtocolVer_MEGA328v1 = 0;
    final int iArduinoProtocolVer_LEONARDv1 = 1;
    final int IAR_START_CHAR = 0x7F; // DEL

    final int IAR_REPORT_VARS = 1;
    final int IAR_REPORT_DIGITAL = 2;
    final int IAR_REPORT_ANALOG = 3;
    final int IAR_REPORT_OTHERS = 4;

    /**
     * Command codes form the second byte of every 0x7F-led request sent to the board, and
     * AnalyzeSerialReport parses incoming reports by the same codes.
     */
    final int iArduinoCmd_REPORT_PROTOCOL_VER = 0;
    final int iArduinoCmd_REPORT_VARIABLES = 1;
    final int iArduinoCmd_REPORT_DIGITAL = 2;
    final int iArduinoCmd_REPORT_ANALOG = 3;
    final int iArduinoCmd_REPORT_OTHERS = 4;

    final int iArduinoCmd_REPORT_PROG_LIST = 13;
    final int iArduinoCmd_REPORT_PROG_POS = 14;
    final int iArduinoCmd_REPORT_TIME = 15;

    /**
     * Setter commands are always queued as four bytes: 0x7F, the code, then two argument bytes
     * such as a pin or servo slot and a value.
     */
    final int iArduinoCmd_SET_PINMODE = 16;
    final int iArduinoCmd_SET_DIGITAL = 17;
    final int iArduinoCmd_SET_PWM = 18;
    final int iArduinoCmd_SET_SERVO = 19;
    final int iArduinoCmd_ATTACH_SERVO = 20;

    /**
     * Marks the start of every request and report; the receive path consumes any byte of this
     * value as a report start, so it never reaches the terminal text.
     */
    final int iArduinoCmd_STX = 0x7F; // DEL

    /**
     * Pairs each library board type with the hex asset uploaded for it; declaration order is the
     * list order in the board dialog and so also the meaning of the saved position. POCKETDUINO
     * reuses the PRO 5V 328 image.
     */
    private enum SupportedBoards {
        ARDUINO_UNO(Boards.ARDUINO_UNO, "iArduino_ARDUINO_UNO.hex"),
        ARDUINO_DUEMILANOVE_328(Boards.ARDUINO_DUEMILANOVE_328, "iArduino_ARDUINO_DUEMILANOVE_328.hex"),
        ARDUINO_PRO_5V_328(Boards.ARDUINO_PRO_5V_328, "iArduino_ARDUINO_PRO_5V_328.hex"),
        ARDUINO_PRO_33V_328(Boards.ARDUINO_PRO_33V_328, "iArduino_ARDUINO_PRO_33V_328.hex"),
        POCKETDUINO(Boards.POCKETDUINO, "iArduino_ARDUINO_PRO_5V_328.hex");

        public final Boards Board;
        public final String hexFilename;

        SupportedBoards(Boards Board, String hexFilename) {
            this.Board = Board;
            this.hexFilename = hexFilename;
        }
    }

    private final static int MENU_ID_UPLOAD = 1;
    /**
     * Rebuilt from SupportedBoards.values() each time the dialog opens, so a dialog index looks up
     * its board here.
     */
    private ArrayList<SupportedBoards> sBoardList;
    private ProgressDialog progressDialog;
    private TextView rTextView;
    private TextView vTextView;
    private TextView IOTextView;
    private EditText etWrite;
    private Button btWrite;
    private Button btRun;
    private Button btAnimate;
    private Button btDebug;
    private Button btStep;
    private Button btList;
    private Button btCtrlC;
    private Button btRead;
    private Button btProg;
    private Button btSave;
    private Button btAutorun;
    private Button btNoauto;
    private Button btEnter;
    private Button btEditor;
    private Button btPause;
    private Button btGUIclear;
    /**
     * Holds the program text: sent by the Prog button, replaced by a program-list report, and
     * selected over by program-position reports.
     */
    private EditText Editor;
    private GraphView graphView;
    private ArduinoModels model;
    /**
     * Last byte received in a protocol-version report; only its comparison with the Leonardo value
     * is used.
     */
    private int protoVersion;

    /**
     * Copies of the MEGA328 port registers from the last digital report, read in DDR, PORT, PIN
     * order for ports D, B and C; timer1_Tick tests single bits of them.
     */
    private byte PORTD;
    private byte DDRD;
    private byte PIND;
    private byte PORTB;
    private byte DDRB;
    private byte PINB;
    private byte PORTC;
    private byte DDRC;
    private byte PINC;

    /**
     * Leonardo counterparts, filled instead when model is LEONARD: D, F and the combined B/C/E
     * byte, decoded per pin by leonardConv.
     */
    private byte PORTBCE;
    private byte DDRBCE;
    private byte PINBCE;
    private byte PORTF;
    private byte DDRF;
    private byte PINF;

    /**
     * Bit k clear marks analog channel k as an analog input in timer1_Tick. The (byte) cast in the
     * analog report sign-extends, so a first byte of 0x80 or more also sets bits above 7; for the
     * Leonardo the second byte becomes the low eight bits.
     */
    public int analogPinConf;
    /**
     * Bit x set in pwmPinConf or servoPinConf marks pin x as PWM or servo; both are sixteen-bit
     * masks from the others report, and PWM wins when both are set.
     */
    public int pwmPinConf;
    public int servoPinConf;

    /**
     * Progress of the polling cycle: timer1_Tick sets it to 1 when it sends the first requests,
     * and the time, variables, digital, analog and others reports each add one, so a full cycle
     * ends at 6, which triggers the refresh.
     */
    private int reportStatus;
    /**
     * Number of two-byte analog readings in an analog report; set to 6 or 12 by the protocol
     * report.
     */
    private int numOfAnalogPins = 6; // default value for MEGA328

    private ScrollView scrollView;
    /**
     * Board clock from the last time report, copied into every decoded pin.
     */
    private long ArduinoMillis = 0;
    private TextView textTimeView;
    /**
     * Last program listing received; written on the loop thread and read by the posted runnable
     * that fills the editor.
     */
    public String arduinoProgList = "";
    /**
     * Start offset and length of the editor selection from the last program-position report, each
     * sent as two bytes, high first.
     */
    public int progS;
    public int progL;
    private String VarText;
    private String IOText;
    private String TimeText;
    /**
     * Accumulates one line of equivalent board code per user pin change, shown in GUItextView;
     * only the GUI clear button empties it.
     */
    private String GUItext = "";
    private TextView GUItextView;

    /**
     * Decoded state of one pin, rewritten by timer1_Tick on each refresh and then read to build
     * the pin text, graph and controls; mode stays null until a refresh for a known model sets it.
     */
    public class PinClass {
        public PinModes mode;
        public long millis = 0;
        public int Input = 0;
        public int Output = 0;
        public int analogPin = -1;
    }

    public enum PinModes {
        INPUT, OUTPUT, ANALOG, PWM, SERVO, SHIFT, I2C
    }

    public enum ArduinoModels {
        UNKNOWN, MEGA328, LEONARD
    }

    /**
     * Groups the mode spinner, value bar and value text of one pin; only indices 2 to 19 get views
     * in onCreate, with 14 to 19 bound to A0 to A5.
     */
    public class PinView {
        Spinner modeSpin;
        SeekBar valBar;
        TextView valText;
        private String latestText;
        /**
         * Mode name the seek-bar handler uses to pick which command to send; set by board updates
         * and by user selection.
         */
        public String modeS = "DIN";
        /**
         * Spinner position of the mode last applied from the board, or -1 before the first one;
         * the item-selected handler sends nothing while it is -1, so the selections made in
         * onCreate reach no board.
         */
        private int mode = -1;
        // while > 0, updates from the board are skipped so user input is not overwritten
        int tick = 0;
        void setMode_(String s){
            setMode(s);
            mode = -1;
        }
        /**
         * Applies a board-reported mode unless a hold is active, in which case it uses up one unit
         * of tick and returns. Known names map to spinner positions DIN 0, DOUT 1, RC 2, PWM 3 and
         * AIN 2; any other name keeps the previous mode, and the selection itself is posted to the
         * UI thread.
         */
        void setMode(String s){
            // Locking the spinner makes the check and decrement one step against the touch and
            // selection listeners, which set tick under the same lock.
            synchronized (modeSpin) {
                if (tick > 0){
                    tick --;
                    return ;
                }
            }
            if (tick <= 0){
                if (s.equals("DIN")) {
                    mode = 0; modeS = s;
                }
                else if (s.equals("DOUT")) {
                    mode = 1; modeS = s;
                }
                else if (s.equals("RC")) {
                    mode = 2; modeS = s;
                }
                else if (s.equals("PWM")) {
                    mode = 3; modeS = s;
                }
                else if (s.equals("AIN")) {
                    mode = 2; modeS = s;
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        modeSpin.setSelection(mode);
                    }});
            }
        }
        /**
         * Always updates the text, but while a hold is active it uses up one unit of tick and
         * leaves the bar alone. As timer1_Tick calls setMode and then set for each pin, each
         * refresh uses two units, so a hold of 10 lasts five refreshes.
         */
        void set(String s, int v){
            setText(s);
            synchronized (modeSpin) {
                if (tick > 0){
                    tick --;
                    return ;
                }
            }
            // A bar the user is pressing is not moved, so incoming values do not fight a drag.
            if (!valBar.isPressed()){
                valBar.setProgress(v);
            }
        }
        /**
         * The posted runnable reads latestText when it runs, so after quick repeated calls it shows
         * the latest value.
         */
        void setText(final String s){
            latestText = s;
            mHandler.post(new Runnable() {
                public void run() {
                    valText.setText(latestText);
                }});
        }
    }

    /**
     * Outgoing byte queue shared by UI listeners and the loop thread; every access locks the
     * instance, and timer1_Tick writes out the first len bytes and resets len to 0.
     */
    class byte2send_C {
        public byte[] buf = new byte[2048];
        public int len = 0;
    }

    private PinClass[] Pins;
    private PinView[] pinView;
    public byte2send_C byte2send = new byte2send_C();
    public int[] analog;
    public int[] pwmValues;
    public int[] servoValues;
    public int[] variables;
    /**
     * Counts of bytes consumed through serialReadByte and of bytes handed to serialWrite, shown in
     * the time line.
     */
    int rxbytes = 0;
    int txbytes = 0;

    /**
     * Binds all views, wires pins 2 to 19, opens the port if a device is already present and
     * starts the loop, then installs the listeners. No read listener is added on this path, so
     * bytes arrive only through the direct read in serialReadByte.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.main);

        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        rTextView = (TextView)findViewById(R.id.rTextView);
        vTextView = (TextView)findViewById(R.id.VariableView);
        IOTextView = (TextView)findViewById(R.id.IOView);
        textTimeView = (TextView)findViewById(R.id.textTimeView);
        GUItextView = (TextView)findViewById(R.id.GUItextView);
        btWrite = (Button)findViewById(R.id.btWrite);
        btRun = (Button)findViewById(R.id.btRun);
        btAnimate = (Button)findViewById(R.id.btAnimate);
        btDebug = (Button)findViewById(R.id.btDebug);
        btStep = (Button)findViewById(R.id.btStep);
        btList = (Button)findViewById(R.id.btList);
        btCtrlC = (Button)findViewById(R.id.btCtrlC);
        btRead = (Button)findViewById(R.id.btRead);
        btProg = (Button)findViewById(R.id.btProg);
        btSave = (Button)findViewById(R.id.btSave);
        btAutorun = (Button)findViewById(R.id.btAutorun);
        btNoauto = (Button)findViewById(R.id.btNoauto);
        btEnter = (Button)findViewById(R.id.btEnter);
        btEditor = (Button)findViewById(R.id.btEditor);
        btPause = (Button)findViewById(R.id.btPause);
        btPause.setEnabled(false);
        btGUIclear = (Button)findViewById(R.id.btGUIclear);
        etWrite = (EditText)findViewById(R.id.etWrite);
        Editor = (EditText)findViewById(R.id.Editor);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);

        // Thirty-two PinView objects are created so pin numbers index directly, but only 2 to 19
        // get views below, and the loops that touch views stay in that range.
        pinView = new PinView[32];
        for (int c = 0; c < pinView.length; c ++){
            pinView[c] = new PinView();
        }
        pinView[2].modeSpin = (Spinner) findViewById(R.id.SpinnerPin2);
        pinView[2].valBar = (SeekBar) findViewById(R.id.SeekBarPin2);
        pinView[2].valText = (TextView) findViewById(R.id.TextViewPin2);

        pinView[3].modeSpin = (Spinner) findViewById(R.id.SpinnerPin3);
        pinView[3].valBar = (SeekBar) findViewById(R.id.SeekBarPin3);
        pinView[3].valText = (TextView) findViewById(R.id.TextViewPin3);

        pinView[4].modeSpin = (Spinner) findViewById(R.id.SpinnerPin4);
        pinView[4].valBar = (SeekBar) findViewById(R.id.SeekBarPin4);
        pinView[4].valText = (TextView) findViewById(R.id.TextViewPin4);

        pinView[5].modeSpin = (Spinner) findViewById(R.id.SpinnerPin5);
        pinView[5].valBar = (SeekBar) findViewById(R.id.SeekBarPin5);
        pinView[5].valText = (TextView) findViewById(R.id.TextViewPin5);

        pinView[6].modeSpin = (Spinner) findViewById(R.id.SpinnerPin6);
        pinView[6].valBar = (SeekBar) findViewById(R.id.SeekBarPin6);
        pinView[6].valText = (TextView) findViewById(R.id.TextViewPin6);

        pinView[7].modeSpin = (Spinner) findViewById(R.id.SpinnerPin7);
        pinView[7].valBar = (SeekBar) findViewById(R.id.SeekBarPin7);
        pinView[7].valText = (TextView) findViewById(R.id.TextViewPin7);

        pinView[8].modeSpin = (Spinner) findViewById(R.id.SpinnerPin8);
        pinView[8].valBar = (SeekBar) findViewById(R.id.SeekBarPin8);
        pinView[8].valText = (TextView) findViewById(R.id.TextViewPin8);

        pinView[9].modeSpin = (Spinner) findViewById(R.id.SpinnerPin9);
        pinView[9].valBar = (SeekBar) findViewById(R.id.SeekBarPin9);
        pinView[9].valText = (TextView) findViewById(R.id.TextViewPin9);

        pinView[10].modeSpin = (Spinner) findViewById(R.id.SpinnerPin10);
        pinView[10].valBar = (SeekBar) findViewById(R.id.SeekBarPin10);
        pinView[10].valText = (TextView) findViewById(R.id.TextViewPin10);

        pinView[11].modeSpin = (Spinner) findViewById(R.id.SpinnerPin11);
        pinView[11].valBar = (SeekBar) findViewById(R.id.SeekBarPin11);
        pinView[11].valText = (TextView) findViewById(R.id.TextViewPin11);

        pinView[12].modeSpin = (Spinner) findViewById(R.id.SpinnerPin12);
        pinView[12].valBar = (SeekBar) findViewById(R.id.SeekBarPin12);
        pinView[12].valText = (TextView) findViewById(R.id.TextViewPin12);

        pinView[13].modeSpin = (Spinner) findViewById(R.id.SpinnerPin13);
        pinView[13].valBar = (SeekBar) findViewById(R.id.SeekBarPin13);
        pinView[13].valText = (TextView) findViewById(R.id.TextViewPin13);

        pinView[14].modeSpin = (Spinner) findViewById(R.id.SpinnerPinA0);
        pinView[14].valBar = (SeekBar) findViewById(R.id.SeekBarPinA0);
        pinView[14].valText = (TextView) findViewById(R.id.TextViewPinA0);

        pinView[15].modeSpin = (Spinner) findViewById(R.id.SpinnerPinA1);
        pinView[15].valBar = (SeekBar) findViewById(R.id.SeekBarPinA1);
        pinView[15].valText = (TextView) findViewById(R.id.TextViewPinA1);

        pinView[16].modeSpin = (Spinner) findViewById(R.id.SpinnerPinA2);
        pinView[16].valBar = (SeekBar) findViewById(R.id.SeekBarPinA2);
        pinView[16].valText = (TextView) findViewById(R.id.TextViewPinA2);

        pinView[17].modeSpin = (Spinner) findViewById(R.id.SpinnerPinA3);
        pinView[17].valBar = (SeekBar) findViewById(R.id.SeekBarPinA3);
        pinView[17].valText = (TextView) findViewById(R.id.TextViewPinA3);

        pinView[18].modeSpin = (Spinner) findViewById(R.id.SpinnerPinA4);
        pinView[18].valBar = (SeekBar) findViewById(R.id.SeekBarPinA4);
        pinView[18].valText = (TextView) findViewById(R.id.TextViewPinA4);

        pinView[19].modeSpin = (Spinner) findViewById(R.id.SpinnerPinA5);
        pinView[19].valBar = (SeekBar) findViewById(R.id.SeekBarPinA5);
        pinView[19].valText = (TextView) findViewById(R.id.TextViewPinA5);

        // Presets pin 13 to DOUT and A0 to A5 to AIN in both spinner and modeS; since mode is
        // still -1, the selection handler sends nothing for them.
        pinView[13].modeSpin.setSelection(1);pinView[13].modeS = "DOUT";
        pinView[14].modeSpin.setSelection(2);pinView[14].modeS = "AIN";
        pinView[15].modeSpin.setSelection(2);pinView[15].modeS = "AIN";
        pinView[16].modeSpin.setSelection(2);pinView[16].modeS = "AIN";
        pinView[17].modeSpin.setSelection(2);pinView[17].modeS = "AIN";
        pinView[18].modeSpin.setSelection(2);pinView[18].modeS = "AIN";
        pinView[19].modeSpin.setSelection(2);pinView[19].modeS = "AIN";

        // The graph becomes the last child of the flipper, after the children defined in the
        // layout.
        graphView = new GraphView(this);
        viewFlipper.addView(graphView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // Indexed by pin number or channel, so thirty-two slots cover every index the reports use;
        // variables holds one value per letter a to z.
        analog = new int[32];
        pwmValues = new int[32];
        servoValues = new int[32];
        variables = new int[26];
        // Starting receive buffer; serialReadByte and the read listener replace this array rather
        // than reuse it.
        mySerialRbuf = new byte[4096];

        Pins = new PinClass[32];
        for (int c = 0; c < Pins.length; c ++){
            Pins[c] = new PinClass();
        }

        mSerial = new Physicaloid(this);

        // listen for new devices
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);

        // A device already present at startup is opened here; otherwise the attach broadcast opens
        // it later. A false result from open leaves the loop unstarted.
        if(mSerial.open()) {
            mSerial.setBaudrate(SERIAL_BAUDRATE);
            mainloop();
        }

        // Queues the typed line plus a newline; the field is not cleared.
        btWrite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString(etWrite.getText().toString()+"\n");
            }
        });

        // Enter is consumed on both key-down and key-up, but the line is queued only on key-up, so
        // one press sends it once.
        etWrite.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if ((event != null)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        serialWriteString(etWrite.getText().toString()+"\n");
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Moves the graph marker to each touch's x position; returning true keeps the rest of the
        // gesture coming to this listener.
        graphView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                graphView.setMarker((int)event.getX());
                return true;
            }
        });

        // Each of these text buttons queues a fixed word plus newline, exactly as if it had been
        // typed and sent.
        btRun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("run\n");
            }
        });

        btAnimate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("animate\n");
            }
        });

        btDebug.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("debug\n");
            }
        });

        btStep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("step\n");
            }
        });

        btList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("list\n");
            }
        });

        // Queues the single byte 0x03 unless the port is closed or the queue full; the check needs
        // len + 1 below the buffer size, so the last slot is never used for it.
        btCtrlC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSerial.isOpened()) {
                    synchronized (byte2send) {
                        if (byte2send.len + 1 < byte2send.buf.length) {
                            byte2send.buf[byte2send.len++] = (byte) 0x03; // ctrl-c
                        }
                    }
                }
            }
        });

        btEnter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("\n");
            }
        });

        // Queues three separate strings, each added only if it fits on its own: with 100 bytes
        // pending, a 2000-character program is dropped while "prog\n" and "\nend\n" still go out.
        btProg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("prog\n");
                serialWriteString(Editor.getText().toString());
                serialWriteString("\nend\n");
            }
        });

        btSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("save\n");
            }
        });

        btAutorun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("autorun\n");
            }
        });

        btNoauto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                serialWriteString("noauto\n");
            }
        });

        // Sends the program-list request straight to the port instead of through the queue; the
        // reply is parsed by AnalyzeSerialReport and replaces the editor text.
        btRead.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                byte[] cmd = new byte[2];
                cmd[0] = iArduinoCmd_STX;
                cmd[1] = iArduinoCmd_REPORT_PROG_LIST;
                 serialWrite(cmd, 2);
            }
        });

        // The index is read before showNext, so Pause is enabled on the view that comes after
        // child 1 and disabled elsewhere.
        btEditor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (viewFlipper.getDisplayedChild() == 1){
                    btPause.setEnabled(true);
                }
                else{
                    btPause.setEnabled(false);
                }
                viewFlipper.showNext();
            }
        });

        // Toggles the graph's ticking flag and labels the button with what the next tap will do.
        btPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (graphView.ticking) {
                    graphView.ticking = false;
                    btPause.setText("Resume");
                } else {
                    graphView.ticking = true;
                    btPause.setText("Pause");
                }
            }
        });

        // Clears the generated-code log; the text view is updated through the handler.
        btGUIclear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GUItext = "";
                mHandler.post(new Runnable() {
                    public void run() {
                        GUItextView.setText(GUItext);
                    }
                });
            }
        });

        // Touching any pin spinner puts a hold of 100 on all eighteen pins, so board updates, at
        // two units per refresh, cannot change any mode or bar for about fifty refreshes while the
        // user chooses; returning false lets the spinner still open.
        for (int c = 2; c < 20; c++){
            pinView[c].modeSpin.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    for (int d = 2; d < 20; d++){
                        synchronized (pinView[d].modeSpin) {
                            pinView[d].tick = 100;
                        }
                    }
                    return false;
                }
            });
            // Finds the pin whose spinner fired by identity and, once that pin has taken its first
            // board update, queues the matching four-byte command and logs the equivalent board
            // code.
            pinView[c].modeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
                    Spinner spin = (Spinner)arg0;
                    String modes = spin.getSelectedItem().toString();
                    for (int c = 2; c < 20; c++){
                        if (pinView[c].modeSpin != spin){continue;}
                        if (pinView[c].mode >= 0){
                            if (modes.equals("DIN")) {
                                pinView[c].modeS = modes;
                                synchronized (byte2send) {
                                    // With fewer than four bytes free, everything still pending is
                                    // dropped and the command starts a fresh queue: at len 2045,
                                    // 2049 exceeds 2048 and len resets to 0, while at 2044 the
                                    // four bytes fill it exactly.
                                    if (byte2send.len + 4 > byte2send.buf.length) {
                                        byte2send.len = 0;
                                    }
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_STX;
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_SET_PINMODE;
                                    byte2send.buf[byte2send.len++] = (byte) c;
                                    byte2send.buf[byte2send.len++] = 0; // INPUT
                                }
                                GUItext += "pinMode(" + Integer.toString(c) + ", INPUT);\n";
                            } else if (modes.equals("AIN")) {
                                pinView[c].modeS = modes;
                                synchronized (byte2send) {
                                    if (byte2send.len + 4 > byte2send.buf.length) {
                                        byte2send.len = 0;
                                    }
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_STX;
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_SET_PINMODE;
                                    byte2send.buf[byte2send.len++] = (byte) c;
                                    byte2send.buf[byte2send.len++] = 2; // AIN
                                }
                                // The log uses the channel number, so pin 16 is written as
                                // analogRead(2).
                                GUItext += "analogRead(" + Integer.toString(c-14) +");\n";
                            } else if (modes.equals("PWM")) {
                                pinView[c].modeS = modes;
                                GUItext += "analogWrite(" + Integer.toString(c) + ", " + Integer.toString(0) + ");\n";
                                synchronized(byte2send) {
                                    if (byte2send.len + 4 > byte2send.buf.length) {
                                        byte2send.len = 0;
                                    }
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_STX;
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_SET_PWM;
                                    byte2send.buf[byte2send.len++] = (byte) c;
                                    byte2send.buf[byte2send.len++] = 0;
                                }
                            } else if (modes.equals("RC")) {
                                pinView[c].modeS = modes;
                                // Servo slots are numbered pin minus 2, so pin 9 attaches as
                                // servo7; the command carries the slot and then the pin.
                                GUItext += "servo" + Integer.toString(c-2) + ".attach(" + Integer.toString(c) + ");\n";
                                synchronized(byte2send) {
                                    if (byte2send.len + 4 > byte2send.buf.length) {
                                        byte2send.len = 0;
                                    }
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_STX;
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_ATTACH_SERVO;
                                    byte2send.buf[byte2send.len++] = (byte) (c-2);
                                    byte2send.buf[byte2send.len++] = (byte) c;
                                }
                            } else if (modes.equals("DOUT")) {
                                pinView[c].modeS = modes;
                                GUItext += "pinMode(" + Integer.toString(c) + ", OUTPUT);\n";
                                synchronized(byte2send) {
                                    if (byte2send.len + 4 > byte2send.buf.length) {
                                        byte2send.len = 0;
                                    }
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_STX;
                                    byte2send.buf[byte2send.len++] = iArduinoCmd_SET_PINMODE;
                                    byte2send.buf[byte2send.len++] = (byte) c;
                                    byte2send.buf[byte2send.len++] = 1; // OUTPUT
                                }
                            }
                            // After a user change this pin holds for 10 units, replacing the 100
                            // set on touch, so the next five refreshes do not put back the old
                            // mode before the board reports the new one; the other pins keep their
                            // touch hold.
                            synchronized (pinView[c].modeSpin) {
                                pinView[c].tick = 10;
                            }
                            mHandler.post(new Runnable() {
                                public void run() {
                                    GUItextView.setText(GUItext);
                                }
                            });
                            break;
                        }
                    }

                }
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
        for (int c = 2; c < 20; c++){

            pinView[c].valBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While dragging, each change sends a command without logging; on release one
                    // more command is sent and the final value is logged.
                    if (fromUser) seekBarChange(seekBar, false);
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekBarChange(seekBar, true);
                }
                // Chooses the command from modeS: PWM sends the bar value to the pin, RC sends it
                // to servo slot pin minus 2, and DOUT sends 0 or 1 only on release. DIN and AIN
                // send nothing, yet every call still puts a hold of 10 on the pin.
                private void seekBarChange(SeekBar seekBar, boolean outText) {
                    for (int c = 2; c < 20; c++) {
                        if (seekBar != pinView[c].valBar){continue;}
                        if (pinView[c].modeS.equals("PWM")) {
                            if (outText) GUItext += "analogWrite(" + Integer.toString(c) + ", " + Integer.toString(seekBar.getProgress()) + ");\r\n";
                            synchronized (byte2send) {
                                if (byte2send.len + 4 > byte2send.buf.length) {
                                    byte2send.len = 0;
                                }
                                byte2send.buf[byte2send.len++] = iArduinoCmd_STX;
                                byte2send.buf[byte2send.len++] = iArduinoCmd_SET_PWM;
                                byte2send.buf[byte2send.len++] = (byte) c;
                                // The int to byte cast keeps the low eight bits, so a PWM value of
                                // 200 goes out as 0xC8 even though the Java byte is -56.
                                byte2send.buf[byte2send.len++] = (byte) seekBar.getProgress();
                            }
                        }
                        else if (pinView[c].modeS.equals("RC")) {
                            if (outText) GUItext += "servo" + Integer.toString(c-2) + ".write(" + Integer.toString(seekBar.getProgress()) + ");\r\n";
                            synchronized (byte2send) {
                                if (byte2send.len + 4 > byte2send.buf.length) {
                                    byte2send.len = 0;
                                }
                                byte2send.buf[byte2send.len++] = iArduinoCmd_STX;
                                byte2send.buf[byte2send.len++] = iArduinoCmd_SET_SERVO;
                                byte2send.buf[byte2send.len++] = (byte) (c-2);
                                byte2send.buf[byte2send.len++] = (byte) seekBar.getProgress();
                            }
                        }
                        else if (pinView[c].modeS.equals("DOUT") && outText) {
                            GUItext += "digitalWrite(" + Integer.toString(c) + ", ";
                            if (seekBar.getProgress() == 1){
                                GUItext += "HIGH);\n";
                            }
                            else{
                                GUItext += "LOW);\n";
                            }
                            synchronized (byte2send) {
                                if (byte2send.len + 4 > byte2send.buf.length) {
                                    byte2send.len = 0;
                                }
                                byte2send.buf[byte2send.len++] = iArduinoCmd_STX;
                                byte2send.buf[byte2send.len++] = iArduinoCmd_SET_DIGITAL;
                                byte2send.buf[byte2send.len++] = (byte) c;
                                byte2send.buf[byte2send.len++] = (byte) seekBar.getProgress();
                            }
                        }
                        synchronized (pinView[c].modeSpin) {
                            pinView[c].tick = 10;
                        }
                        if (outText) mHandler.post(new Runnable() {
                            public void run() {
                                GUItextView.setText(GUItext);
                            }
                        });
                        break;
                    }
                }
            });

        }
    }

    /**
     * Closes the port and raises the stop flag so the loop thread leaves at its next check, then
     * drops the USB receiver.
     */
    @Override
    public void onDestroy() {
        mSerial.close();
        mStop = true;
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ID_UPLOAD, 0, "Upload iArduino HEX file.");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case MENU_ID_UPLOAD:
            showSelectBoardDialog();
            ret = true;
            break;
        default:
            break;
        }
        return ret;
    }
    
    /**
     * Builds the single-choice list from SupportedBoards in declaration order and preselects the
     * saved position; radio taps and the buttons are handled by mItemListener and mButtonListener.
     */
    private void showSelectBoardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select your board and tap Upload button");

        sBoardList = new ArrayList<SupportedBoards>();
        List<String> items = new ArrayList<String>();

        for(SupportedBoards b : SupportedBoards.values()) {
            sBoardList.add(b);
            items.add(b.Board.text);
        }
        String[] itemStr = items.toArray(new String[0]);

        mItemPos = getSelectedBoard();
        builder.setSingleChoiceItems(itemStr, mItemPos, mItemListener);
        builder.setPositiveButton("Upload", mButtonListener);
        builder.setNeutralButton("Cancel", mButtonListener);

        AlertDialog dialog = builder.create();
        dialog.show();    
    }

    /**
     * The bar runs from 0 to 100 and is moved by onUploading.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Uploading iArduino to Arduino");
        progressDialog.setMessage("Wait for a minute");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();        
    }

    /**
     * Does nothing when no dialog is open, and clears the field so a second call is a no-op.
     */
    private void closeProgressDialog() {
        if(progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
    
    /*****************/
    /* Serial Listen */
    /*****************/
	private String mText = "";
    private Object mTextLock = new Object();
    
    /**
     * Appends on the UI thread, then posts the scroll so it runs after the text view has taken the
     * new text; upload messages go through here and share the terminal with received data.
     */
    private void mTextAppend(final String s) {
        mHandler.post(new Runnable() {
            public void run() {
                synchronized(mTextLock) {
                    mText += s;
                }
                rTextView.setText(mText);
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(rTextView.getMeasuredWidth(),  rTextView.getMeasuredHeight());
                    }
                });
            }
        });
    }
    
    
    /****************/
    /* Upload HEX */
    /****************/
    private Physicaloid.UploadCallBack mUploadCallback = new Physicaloid.UploadCallBack() {
        @Override
        public void onUploading(int value) {
            progressDialog.setProgress(value);
        }

        @Override
        public void onPreUpload() {

        }

        @Override
        public void onPostUpload(boolean success) {
            if(success) {
                mTextAppend("Upload : Successful\n");
            } else {
                mTextAppend("Upload fail\n");
            }
            closeProgressDialog();            
        }

        @Override
        public void onCancel() {
            mTextAppend("Cancel uploading\n");
            closeProgressDialog();
        }

        @Override
        public void onError(UploadErrors err) {
            mTextAppend("Error  : " + err.toString() + "\n");
            closeProgressDialog();
        }
    };
    
    
    /**
     * Index of the highlighted board in the dialog, starting from the saved position and changed
     * by each radio tap.
     */
    private int mItemPos = 0;
    DialogInterface.OnClickListener mItemListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            mItemPos = which;
        }
    };

    /**
     * Upload saves the choice, opens the board's hex asset and hands it to the library with
     * mUploadCallback. The asset is opened before upload runs, so a missing file raises
     * IOException and nothing starts; either caught exception is only logged and no progress
     * dialog appears. Other buttons do nothing.
     */
    DialogInterface.OnClickListener mButtonListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                saveSelectedBoard(mItemPos);
                SupportedBoards myBoard = sBoardList.get(mItemPos);

                try {
                    mSerial.upload(myBoard.Board, getResources().getAssets().open(myBoard.hexFilename), mUploadCallback);
                    showProgressDialog();
                } catch (RuntimeException e) {
                    Log.e(TAG, e.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
                break;
            default:
                break;
            }
        }
    };
    
    
    /******************/
    /* Save Preferences */
    /******************/
    private void saveSelectedBoard(int pos) {
        // commit writes before returning, so the next dialog reads the new position.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putInt("SelectedBoardPosition", pos).commit();
    }
    
    
    /******************/
    /* Load Preferences */
    /******************/
    private int getSelectedBoard() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing saved, the first board is preselected.
        return sp.getInt("SelectedBoardPosition", 0);
    }

    /**********************/
    /* Serial Input Data  */
    /**********************/
    Physicaloid mSerial;

    /**
     * Clears the stop flag and starts a new reader thread on each call; it runs at startup when
     * the port opened and on each attach that opens it.
     */
    private void mainloop(){
        mStop = false;
        new Thread(mLoop).start();
    }

    private Runnable mLoop = new Runnable(){

        // Each pass drains available bytes into rbuf, turns them into terminal text, posts a
        // redraw, sleeps 1 ms and checks the stop flag; the timer and all report parsing happen
        // inside the reads.
        public void run() {
            int i, len;
            byte[] rbuf = new byte[4096];
            long previousMillis = System.currentTimeMillis();
            // Starting a loop, including after a reattach, wipes the terminal text.
            mText = "";

            for(;;) {// this is the main loop for transferring
                len = 0;
                // read while buffered bytes remain
                do {
                    long currentMillis = System.currentTimeMillis();
                    // Catch-up example: with previousMillis at 1000 and the clock at 1350 after a
                    // stall, three successive iterations tick, moving previousMillis to 1100, 1200
                    // and 1300, and the next tick waits until the clock passes 1400.
                    if (currentMillis - previousMillis > 100) {
                        // increment previousMillis (not currentMillis; to avoid many short intervals)
                        previousMillis += 100;
                        timer1_Tick();
                    }
                    // Returns -1 both when no byte is ready and when a report was parsed, so only
                    // plain data lands in rbuf.
                    int c = serialRead();
                    if (c >= 0) {
                        rbuf[len++] = (byte) c;
                    }
                } while (mySerialRbufPos < mySerialRbufLen && len < rbuf.length);
                if(len > 0) {
                    synchronized(mTextLock) {
                        // Runs under mTextLock so a concurrent mTextAppend cannot interleave its
                        // text.
                        switch(mOutputType) {
                            case 0:
                                for (i = 0; i < len; i++) {
                                    if(rbuf[i] == '\r') {
                                        mText += "\r";
                                    } else if(rbuf[i] == '\n') {
                                        mText += "\n";
                                    } else {
                                        mText += (char) rbuf[i];
                                    }
                                }
                                break;
                            case 1:
                                for (i = 0; i < len; i++) {
                                    if(rbuf[i] == '\r') {
                                        mText += " " + Byte.toString(rbuf[i]) + "\r";
                                    } else if(rbuf[i] == '\n') {
                                        mText += " " + Byte.toString(rbuf[i]) + "\n";
                                    } else {
                                        mText += " " + Byte.toString(rbuf[i]);
                                    }
                                }
                                break;
                            case 2:
                                for (i = 0; i < len; i++) {
                                    if(rbuf[i] == '\r') {
                                    	mText += " " + Integer.toHexString(rbuf[i]) + "\r";
                                    } else if(rbuf[i] == '\n') {
                                    	mText += " " + Integer.toHexString(rbuf[i]) + "\n";
                                    } else {
                                        mText += " " + Integer.toHexString(rbuf[i]);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The runnable reads mText when it runs, so posts queued during a burst all
                    // show the newest text.
                    mHandler.post(new Runnable() {
						public void run() {
		                	rTextView.setText(mText);
		                	scrollView.post(new Runnable() {
	                        	public void run() {
	                            	scrollView.scrollTo(rTextView.getMeasuredWidth(), rTextView.getMeasuredHeight());
	                        	}
	                    	});
                        }
                    });
                }
               
                // Short sleep so an idle loop does not spin; an interrupt is printed and the loop
                // carries on.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The flag is seen only here, after a full pass, so a pass waiting in a report's
                // retries can delay the exit by several seconds.
                if (mStop) {
                    break;
                }
            }
        }
    };

    /**
     * On attach, opens a closed port, installs a read listener that feeds the receive buffer, and
     * starts a new loop; on detach, closes the port, removes the listener if the close succeeded,
     * and stops the loop.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if(!mSerial.isOpened()) {
                    mSerial.open();
                    mSerial.setBaudrate(SERIAL_BAUDRATE);
                    mSerial.addReadListener(new ReadLisener() {
                        public void onRead( int size ) {
                            byte[] buf = new byte[size];
                            // Builds a new array holding the unread tail followed by the new
                            // bytes, then resets the position to 0. The array is replaced rather
                            // than grown in place. For example, 3 unread bytes plus 10 new ones
                            // give a 13-byte buffer. Only the bytes that the read gives are added,
                            // as the loop thread may have read some of them directly.
                            synchronized(mySerialRbufLock) {
                                // The library's count of bytes actually read replaces the notified
                                // size before it is used.
                                size = mSerial.read( buf, size );
                                int newsize = mySerialRbufLen - mySerialRbufPos + size;
                                byte[] newbuf = new byte[newsize];
                                System.arraycopy(mySerialRbuf, mySerialRbufPos, newbuf, 0, mySerialRbufLen - mySerialRbufPos);
                                System.arraycopy(buf, 0, newbuf, mySerialRbufLen - mySerialRbufPos, size);
                                mySerialRbuf = newbuf;
                                mySerialRbufPos = 0;
                                mySerialRbufLen = newsize;
                            }
                        }
                    });
                    mainloop();
                }
            }
            else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if(mSerial.close()) {
                    mSerial.clearReadListener();
                }
                mStop = true;
            }
        }
    };

    /**
     * Receive buffer state: bytes from Pos up to Len of mySerialRbuf are unread; while the port is
     * open, all three change only under mySerialRbufLock, from both the reader and the read
     * listener.
     */
    private int mySerialRbufPos = 0;
    private int mySerialRbufLen = 0;
    private Object mySerialRbufLock = new Object();
    private byte[] mySerialRbuf;

    /**
     * Returns the next byte as 0 to 255, or -1. When the buffer is used up it reads straight from
     * the device into a new 4096-byte array; a read of zero or less returns -1 and leaves Len at
     * that value, which the next call treats as empty. A closed port resets the indices and
     * returns -1.
     */
    private int serialReadByte() {
        int c = -1;
        if (!mSerial.isOpened()) {
            mySerialRbufPos = 0;
            mySerialRbufLen = 0;
        } else {
            synchronized(mySerialRbufLock) {
                if (mySerialRbufLen <= 0 || mySerialRbufPos >= mySerialRbufLen) {
                    mySerialRbufPos = 0;
                    mySerialRbuf = new byte[4096];
                    mySerialRbufLen = mSerial.read(mySerialRbuf);
                    if (mySerialRbufLen <= 0) {
                        return c;
                    }
                }
                // Java bytes are signed, so 0xFF reads as -1 and adding 256 gives 255; without
                // this a data byte of 0xFF would look like no data.
                c = mySerialRbuf[mySerialRbufPos];
                if (c < 0) {
                    c += 256;
                }
                mySerialRbufPos ++;
                rxbytes ++;
            }
        }
        return c;
    }
    
    /**
     * Waits for one report byte, retrying every 100 ms: 51 reads and 51 sleeps, about 5.1 s,
     * before giving up with -1. Interrupts are ignored.
     */
    private int serialReadByte2() {
        int c, waits;
        for (waits = 0; true; waits++) {
            c = serialReadByte();
            if (c >= 0) break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e){
            }
            if (waits >= 50) {
                break;
            }
        }
        return c;
        
    }
    
    /**
     * A 0x7F byte is parsed here on the loop thread as a report, holding up this pass until the
     * whole report is read or times out, and -1 hides it from the terminal.
     */
    private int serialRead() {
        int c;
        if (!mSerial.isOpened()) {
            c = -1;
        } else {
            c = serialReadByte();
            if (c == iArduinoCmd_STX){
                AnalyzeSerialReport();
                c = -1;
            }
        }
        return c;
    }
    
    /**
     * Reads the report code and its fixed-length payload; an unknown code consumes only the code
     * byte. A timed-out byte reads as -1, and ORed into a shifted value it sets every bit, so such
     * a field comes out as -1. Time, variables, digital and analog reports each request the next
     * report in that order; the others report ends the chain.
     */
    private void AnalyzeSerialReport(){
        int c;
        byte[] cmd = new byte[2];
        c = serialReadByte2();
        switch(c){
        case iArduinoCmd_REPORT_PROTOCOL_VER:
            protoVersion = serialReadByte2();
            if (protoVersion == iArduinoProtocolVer_LEONARDv1)
            {
                numOfAnalogPins = 12;
                model = ArduinoModels.LEONARD;
            }
            else
            {
                numOfAnalogPins = 6;
                model = ArduinoModels.MEGA328;
            }
            break;
        // Twenty-six two-byte values, high byte first, kept as signed 16-bit: bytes FF FE give -2
        // and 01 00 give 256.
        case iArduinoCmd_REPORT_VARIABLES:
            for (int x = 0; x < 26; x++) {
                variables[x] = (short) (serialReadByte2() << 8 | serialReadByte2());
            }
            reportStatus ++;
            cmd[0] = iArduinoCmd_STX;
            cmd[1] = iArduinoCmd_REPORT_DIGITAL;
            serialWrite(cmd, 2);
            break;
        case iArduinoCmd_REPORT_DIGITAL:
            // Any model other than LEONARD, including none before a protocol report, reads the
            // MEGA328 order.
            if (model == ArduinoModels.LEONARD) {
                DDRD = (byte) serialReadByte2();
                PORTD = (byte) serialReadByte2();
                PIND = (byte) serialReadByte2();
                DDRF = (byte) serialReadByte2();
                PORTF = (byte) serialReadByte2();
                PINF = (byte) serialReadByte2();
                DDRBCE = (byte) serialReadByte2();
                PORTBCE = (byte) serialReadByte2();
                PINBCE = (byte) serialReadByte2();
            } else {
                DDRD = (byte) serialReadByte2();
                PORTD = (byte) serialReadByte2();
                PIND = (byte) serialReadByte2();
                DDRB = (byte) serialReadByte2();
                PORTB = (byte) serialReadByte2();
                PINB = (byte) serialReadByte2();
                DDRC = (byte) serialReadByte2();
                PORTC = (byte) serialReadByte2();
                PINC = (byte) serialReadByte2();
            }
            reportStatus++;
            cmd[0] = iArduinoCmd_STX;
            cmd[1] = iArduinoCmd_REPORT_ANALOG;
            serialWrite(cmd, 2);
            break;
        case iArduinoCmd_REPORT_ANALOG:
            // The analog-pin mask comes first, one byte or two for the Leonardo, followed by a
            // high-first pair per channel, so a MEGA328 report carries 13 bytes after the code and
            // a Leonardo one 26.
            analogPinConf = (byte) serialReadByte2();
            if (model == ArduinoModels.LEONARD) {
                analogPinConf = (analogPinConf << 8) | serialReadByte2();
            }
            for (int x = 0; x < numOfAnalogPins; x++) {
                analog[x] = (serialReadByte2() << 8) | serialReadByte2();
            }
            reportStatus++;
            cmd[0] = iArduinoCmd_STX;
            cmd[1] = iArduinoCmd_REPORT_OTHERS;
            serialWrite(cmd, 2);
            break;
        case iArduinoCmd_REPORT_OTHERS:
            // Two masks of two bytes each, then sixteen value bytes: byte x goes to pwmValues[x]
            // if mask bit x is PWM, else to servoValues[x] if it is servo, else it is read and
            // dropped.
            pwmPinConf = serialReadByte2();
            pwmPinConf = pwmPinConf << 8 | serialReadByte2();
            servoPinConf = serialReadByte2();
            servoPinConf = servoPinConf << 8 | serialReadByte2();
            for (int x = 0; x < 16; x++)
            {
                c = serialReadByte2();
                if ((pwmPinConf & (1 << x)) != 0){
                    pwmValues[x] = c;
                }
                else if ((servoPinConf & (1 << x)) != 0){
                    servoValues[x] = c;
                }
            }
            reportStatus ++;
            break;
        case iArduinoCmd_REPORT_PROG_LIST:
            String progList = "";
            // The listing ends at the next 0x7F byte, so that byte cannot appear inside the
            // listing. A listing cut off by a read timeout is dropped and the editor kept.
            for (;;) {
                int b = serialReadByte2();
                if (b < 0){
                    return;
                }
                if (b == iArduinoCmd_STX){
                    break;
                }
                progList += (char) b;
            }
            arduinoProgList = progList;
            mHandler.post(new Runnable() {
                public void run() {
                    Editor.setText(arduinoProgList);
                }
            });
            break;
        case iArduinoCmd_REPORT_PROG_POS:
            // Start and length, two bytes each, high first. The range is applied only when it ends
            // strictly inside the current text: with 100 characters, start 90 and length 10 give
            // 100, which is not less than 100, so nothing is selected.
            progS = serialReadByte2();
            progS = progS << 8 | serialReadByte2();
            progL = serialReadByte2();
            progL = progL << 8 | serialReadByte2();
            if (progS >= 0 && progL >= 0 && progS + progL < Editor.getText().length()) {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            // The selection runs later on the UI thread, after the text may have
                            // changed, and any exception there is ignored.
                            Editor.setSelection(progS, progS + progL);
                            Editor.requestFocus();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            break;
        case iArduinoCmd_REPORT_TIME:
            long t = 0;
            // The four bytes arrive high byte first: 00 00 03 E8 gives 1000 ms. The value is an
            // unsigned 32-bit count, built in a long.
            for (int i = 0; i < 4; i++){
                t = t << 8 | serialReadByte2();
            }
            // Continues the cycle by requesting the variables report.
            ArduinoMillis = t;
            reportStatus ++;
            cmd[0] = iArduinoCmd_STX;
            cmd[1] = iArduinoCmd_REPORT_VARIABLES;
            serialWrite(cmd, 2);
            break;
        }
    }

    /**
     * Queues the string's chars as bytes, all or none: they are added only while the port is open
     * and len plus the length stays below 2048. Each char keeps only its low eight bits, which
     * leaves ASCII unchanged.
     */
    private void serialWriteString(String s){
        if (mSerial.isOpened()){
            synchronized(byte2send){
                char[] buf = s.toCharArray();
                if (byte2send.len + s.length() < byte2send.buf.length){
                    for (int i = 0; i < s.length(); i++){
                        byte2send.buf[byte2send.len++] = (byte)buf[i];
                    }
                }
            }
        }
    }

    /**
     * Counts timer1_Tick calls while the port is open; drives the startup delay and the cycle
     * timeout and is pulled back to at most 20 after each refresh.
     */
    private long tick = 0;
    /**
     * While set, no polling cycle starts and reportStatus is held at 0.
     */
    private boolean monOff = false;
    /**
     * Runs on the loop thread about every 100 ms; returns false at once when the port is closed
     * and true only on a refresh.
     */
    private boolean timer1_Tick(){
        boolean ret = false;
        if (!mSerial.isOpened()) {
            return ret;
        }
        tick ++;
        synchronized(byte2send){
            // Writing while holding the queue lock keeps UI threads from adding bytes between the
            // write and the reset of len.
            if (byte2send.len > 0){
                serialWrite(byte2send.buf, byte2send.len);
                byte2send.len = 0;
            }
        }

        // A cycle starts only with none running and after more than 20 calls, about 2 s after the
        // port opens. It asks for the protocol version and program position, whose replies do not
        // count, and for the time, whose reply starts the counted chain.
        if (!monOff && reportStatus == 0 && tick > 20)
        {
            byte[] cmd = new byte[2];
            cmd[0] = iArduinoCmd_STX;
            cmd[1] = iArduinoCmd_REPORT_PROTOCOL_VER;
            serialWrite(cmd, 2);
            cmd[0] = iArduinoCmd_STX;
            cmd[1] = iArduinoCmd_REPORT_PROG_POS;
            serialWrite(cmd, 2);
            reportStatus = 1;
            cmd[0] = iArduinoCmd_STX;
            cmd[1] = iArduinoCmd_REPORT_TIME;
            serialWrite(cmd, 2);
        }
        if (monOff)
        {
            reportStatus = 0;
        }
        else if (reportStatus > 5 || tick > 40)
        {
            // Refresh branch, taken when all five counted replies have arrived or after more than
            // 40 calls: a cycle started at tick 21 that stalls is cut off at 41. The tick is then
            // lowered to at most 20, so the next call, at 21, starts a new cycle at once; fields
            // from missing replies keep their old values.
            tick --;
            if (tick > 20)
                tick = 20;
            reportStatus = 0;

            // Decoding priority for each pin is PWM, then servo, then output by the DDR bit, else
            // input by the PIN bit; pins 14 to 19 check the analog mask first instead.
            if (model == ArduinoModels.MEGA328)
            {
                // Pins 2 to 7 use the same bit numbers in port D.
                for (int x = 2; x < 8; x++)
                {
                    // Every decoded pin is stamped with the time from the last time report.
                    Pins[x].millis = ArduinoMillis;
                    if ((pwmPinConf & (1 << x)) != 0)
                    {
                        Pins[x].mode = PinModes.PWM;
                        // Value arrays are indexed by pin number, matching the mask bit they were
                        // stored under in the others report.
                        Pins[x].Output = pwmValues[x];
                    }
                    else if ((servoPinConf & (1 << x)) != 0)
                    {
                        Pins[x].mode = PinModes.SERVO;
                        Pins[x].Output = servoValues[x];
                    }
                    else if ((DDRD & (1 << x)) != 0)
                    {
                        Pins[x].mode = PinModes.OUTPUT;
                        if ((PORTD & (1 << x)) != 0)
                            Pins[x].Output = 1;
                        else
                            Pins[x].Output = 0;
                    }
                    else
                    {
                        Pins[x].mode = PinModes.INPUT;
                        if ((PIND & (1 << x)) != 0)
                            Pins[x].Input = 1;
                        else
                            Pins[x].Input = 0;
                    }
                }
                // Pins 8 to 13 are bits 0 to 5 of port B, counted by k: pin 9 tests bit 1.
                for (int x = 8, k = 0; x <= 13; x++, k++)
                {
                    Pins[x].millis = ArduinoMillis;
                    if ((pwmPinConf & (1 << x)) != 0)
                    {
                        Pins[x].mode = PinModes.PWM;
                        Pins[x].Output = pwmValues[x];
                    }
                    else if ((servoPinConf & (1 << x)) != 0)
                    {
                        Pins[x].mode = PinModes.SERVO;
                        Pins[x].Output = servoValues[x];
                    }
                    else if ((DDRB & (1 << k)) != 0)
                    {
                        Pins[x].mode = PinModes.OUTPUT;
                        if ((PORTB & (1 << k)) != 0)
                            Pins[x].Output = 1;
                        else
                            Pins[x].Output = 0;
                    }
                    else
                    {
                        Pins[x].mode = PinModes.INPUT;
                        if ((PINB & (1 << k)) != 0)
                            Pins[x].Input = 1;
                        else
                            Pins[x].Input = 0;
                    }
                }
                // Pins 14 to 19 are channels and bits 0 to 5 of port C: pin 16 is channel 2, so a
                // clear mask bit 2 makes it analog with analog[2].
                for (int x = 14, k = 0; x <= 19; x++, k++)
                {
                    Pins[x].millis = ArduinoMillis;
                    if ((analogPinConf & (1 << k)) == 0)
                    {
                        Pins[x].mode = PinModes.ANALOG;
                        Pins[x].Input = analog[k];
                    }
                    else if ((DDRC & (1 << k)) != 0)
                    {
                        Pins[x].mode = PinModes.OUTPUT;
                        if ((PORTC & (1 << k)) != 0)
                            Pins[x].Output = 1;
                        else
                            Pins[x].Output = 0;
                    }
                    else
                    {
                        Pins[x].mode = PinModes.INPUT;
                        if ((PINC & (1 << k)) != 0)
                            Pins[x].Input = 1;
                        else
                            Pins[x].Input = 0;
                    }
                }
            }
            else if (model == ArduinoModels.LEONARD)
            {
                // Leonardo pins go through leonardConv because their bits are spread over several
                // ports.
                for (int x = 2; x <= 13; x++)
                {
                    Pins[x].millis = ArduinoMillis;
                    if ((pwmPinConf & (1 << x)) != 0)
                    {
                        Pins[x].mode = PinModes.PWM;
                        Pins[x].Output = pwmValues[x];
                    }
                    else if ((servoPinConf & (1 << x)) != 0)
                    {
                        Pins[x].mode = PinModes.SERVO;
                        Pins[x].Output = servoValues[x];
                    }
                    else if (leonardDDR(x) != 0)
                    {
                        Pins[x].mode = PinModes.OUTPUT;
                        if (leonardPORT(x) != 0)
                            Pins[x].Output = 1;
                        else
                            Pins[x].Output = 0;
                    }
                    else
                    {
                        Pins[x].mode = PinModes.INPUT;
                        if (leonardPIN(x) != 0)
                            Pins[x].Input = 1;
                        else
                            Pins[x].Input = 0;
                    }
                }
                for (int x = 14, k = 0; x <= 19; x++, k++){
                    Pins[x].millis = ArduinoMillis;
                    if ((analogPinConf & (1 << k)) == 0)
                    {
                        Pins[x].mode = PinModes.ANALOG;
                        Pins[x].Input = analog[k];
                    }
                    else if (leonardDDR(x) != 0)
                    {
                        Pins[x].mode = PinModes.OUTPUT;
                        if (leonardPORT(x) != 0)
                            Pins[x].Output = 1;
                        else
                            Pins[x].Output = 0;
                    }
                    else
                    {
                        Pins[x].mode = PinModes.INPUT;
                        if (leonardPIN(x) != 0)
                            Pins[x].Input = 1;
                        else
                            Pins[x].Input = 0;
                    }
                }
                // Channels 6 to 11 sit on digital pins 4, 6, 8, 9, 10 and 12, so channel 8 lands
                // on pin 8 and channel 11 on pin 12; running after the digital loop lets an analog
                // setting override the mode decoded there.
                for (int k = 6; k <= 11; k++)
                {
                    if ((analogPinConf & (1 << k)) == 0)
                    {
                        int[] leonardAnalogMap = new int[] { 4, 6, 8, 9, 10, 12 };
                        int x = leonardAnalogMap[k - 6];
                        Pins[x].mode = PinModes.ANALOG;
                        Pins[x].Input = analog[k];
                    }
                }
            }

            ret = true;
        }

        // Displays are rebuilt only on a refresh; until a protocol report sets the model, every
        // pin's mode is null and falls to the DIN branch.
        if (ret)
        {
            VarText = "";
            for (int i = 0; i < variables.length; i ++){
                // A char plus a string concatenates, so index 2 yields the line "c: " followed by
                // its value.
                VarText += (char) ('a' + i) + ": " + variables[i] + "\r\n";
            }
            mHandler.post(new Runnable() {
                public void run() {
                    vTextView.setText(VarText);
                }
            });

            // Pins 2 to 13 are shown as D lines and 14 to 19 as A lines. Each mode fixes the graph
            // range and bar maximum: PWM 255, RC 180, analog 1023 and 1 for digital states, which
            // are plotted as 0 or 1.
            IOText = "";
            for (int c = 2; c <= 13; c ++){
                if (Pins[c].mode == PinModes.PWM){
                    IOText += "D" + c + ": " + "PWM " + Pins[c].Output + "\r\n";
                    graphView.setMax(c, 255);
                    graphView.addPoint(c, Pins[c].Output);
                    pinView[c].setMode("PWM");
                    pinView[c].valBar.setMax(255);
                    pinView[c].set(Integer.toString(Pins[c].Output), Pins[c].Output);
                }
                else if (Pins[c].mode == PinModes.SERVO){
                    IOText += "D" + c + ": " + "R/C " + Pins[c].Output + "\r\n";
                    graphView.setMax(c, 180);
                    graphView.addPoint(c, Pins[c].Output);
                    pinView[c].setMode("RC");
                    pinView[c].valBar.setMax(180);
                    pinView[c].set(Integer.toString(Pins[c].Output), Pins[c].Output);
                }
                else if (Pins[c].mode == PinModes.OUTPUT){
                    graphView.setMax(c, 1);
                    pinView[c].setMode("DOUT");
                    pinView[c].valBar.setMax(1);
                    if (Pins[c].Output != 0){
                        IOText += "D" + c + ": " + "OUT " + "HIGH\r\n";
                        graphView.addPoint(c, 1);
                        pinView[c].set("HIGH", 1);
                    }
                    else{
                        IOText += "D" + c + ": " + "OUT " + "LOW\r\n";
                        graphView.addPoint(c, 0);
                        pinView[c].set("LOW", 0);
                    }
                }
                else{
                    graphView.setMax(c, 1);
                    pinView[c].setMode("DIN");
                    pinView[c].valBar.setMax(1);
                    if (Pins[c].Input != 0){
                        IOText += "D" + c + ": " + "DIN " + "HIGH\r\n";
                        graphView.addPoint(c, 1);
                        pinView[c].set("HIGH", 1);
                    }
                    else{
                        IOText += "D" + c + ": " + "DIN " + "LOW\r\n";
                        graphView.addPoint(c, 0);
                        pinView[c].set("LOW", 0);
                    }
                }
            }
            for (int c = 14; c <= 19; c ++){
                if (Pins[c].mode == PinModes.ANALOG){
                    IOText += "A" + (c-14) + "(" + c + ")" + ": " + "AIN " + Pins[c].Input + "\r\n";
                    graphView.setMax(c, 1023);
                    graphView.addPoint(c, Pins[c].Input);
                    pinView[c].setMode("AIN");
                    pinView[c].valBar.setMax(1023);
                    pinView[c].set(Integer.toString(Pins[c].Input), Pins[c].Input);
                }
                else if (Pins[c].mode == PinModes.OUTPUT){
                    graphView.setMax(c, 1);
                    pinView[c].setMode("DOUT");
                    pinView[c].valBar.setMax(1);
                    if (Pins[c].Output != 0){
                        IOText += "A" + (c-14) + "(" + c + ")" + ": " + "OUT " + "HIGH\r\n";
                        graphView.addPoint(c, 1);
                        pinView[c].set("HIGH", 1);
                    }
                    else{
                        IOText += "A" + (c-14) + "(" + c + ")" + ": " + "OUT " + "LOW\r\n";
                        graphView.addPoint(c, 0);
                        pinView[c].set("LOW", 0);
                    }
                }
                else{
                    graphView.setMax(c, 1);
                    pinView[c].setMode("DIN");
                    pinView[c].valBar.setMax(1);
                    if (Pins[c].Input != 0){
                        IOText += "A" + (c-14) + "(" + c + ")" + ": " + "DIN " + "HIGH\r\n";
                        graphView.addPoint(c, 1);
                        pinView[c].set("HIGH", 1);
                    }
                    else{
                        IOText += "A" + (c-14) + "(" + c + ")" + ": " + "DIN " + "LOW\r\n";
                        graphView.addPoint(c, 0);
                        pinView[c].set("LOW", 0);
                    }
                }
            }
            // Called once per refresh, after every pin has had its addPoint.
            graphView.incrementTick();
            mHandler.post(new Runnable() {
                public void run() {
                    IOTextView.setText(IOText);
                }
            });

            // Pins[2].millis changes only on a refresh for a known model, so the time shows 0
            // until one arrives.
            TimeText = "rx: " + rxbytes + ", tx: " + txbytes + ", time: " + Pins[2].millis + "[ms]";
            mHandler.post(new Runnable() {
                public void run() {
                    textTimeView.setText(TimeText);
                }
            });
        }

        return ret;
    }

    /**
     * Each helper passes the DDR, PORT or PIN triple to leonardConv.
     */
    private int leonardDDR(int x) {
        return leonardConv(DDRD, DDRF, DDRBCE, x);
    }
    private int leonardPORT(int x) {
        return leonardConv(PORTD, PORTF, PORTBCE, x);
    }
    private int leonardPIN(int x) {
        return leonardConv(PIND, PINF, PINBCE, x);
    }

    // maps a Leonardo pin number to its bit in the D, F or B/C/E register
    private int leonardConv(int REGD, int REGF, int REGBCE, int x) {
        int t = 0;
        // Each case yields one bit as 0 or 1: pin 13 is bit 3 of the B/C/E byte and pins 14 to 19
        // are bits 7, 6, 5, 4, 1 and 0 of F; unlisted numbers give 0. The byte arguments arrive
        // sign-extended, which the final & 1 makes harmless: DDRD of 0x80 is -128, -128 >> 7 is
        // -1, and -1 & 1 is 1.
        switch (x)
        {
            case 0:
                t = ((REGD >> 2) & 1); break;
            case 1:
                t = ((REGD >> 3) & 1); break;
            case 2:
                t = ((REGD >> 1) & 1); break;
            case 3:
                t = ((REGD >> 0) & 1); break;
            case 4:
                t = ((REGD >> 4) & 1); break;
            case 5:
                t = ((REGBCE >> 2) & 1); break;

            case 6:
                t = ((REGD >> 7) & 1); break;
            case 7:
                t = ((REGBCE >> 0) & 1); break;
            case 8:
                t = ((REGBCE >> 4) & 1); break;
            case 9:
                t = ((REGBCE >> 5) & 1); break;
            case 10:
                t = ((REGBCE >> 6) & 1); break;
            case 11:
                t = ((REGBCE >> 7) & 1); break;
            case 12:
                t = ((REGD >> 6) & 1); break;
            case 13:
                t = ((REGBCE >> 3) & 1); break;

            case 14:
                t = ((REGF >> 7) & 1); break;
            case 15:
                t = ((REGF >> 6) & 1); break;
            case 16:
                t = ((REGF >> 5) & 1); break;
            case 17:
                t = ((REGF >> 4) & 1); break;
            case 18:
                t = ((REGF >> 1) & 1); break;
            case 19:
                t = ((REGF >> 0) & 1); break;

            default:
                t = 0; break;
        }
        return t;
    }
    
    /**
     * Holds the layout views and the graph; the editor button steps through it.
     */
    private ViewFlipper viewFlipper;

    /**
     * Serialises writes from the UI thread and the loop thread by locking mSerial, and adds len to
     * txbytes whatever the write returns.
     */
    private void serialWrite(byte[] buf, int len){
    	synchronized(mSerial){
    		mSerial.write(buf, len);
    		txbytes += len;
    	}
    }


}
