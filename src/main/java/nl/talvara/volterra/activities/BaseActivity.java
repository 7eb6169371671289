/*
 * Abstract base activity that keeps a Bluetooth link to a measuring device and runs command
 * sequences over it. onCreate(Bundle, int) binds the views and reads the measMode extra. onStart
 * either asks for Bluetooth or builds the chat service and CommandHandler through setupComms.
 * onResume restarts a stopped service, and the listening event that follows tries the address
 * saved in shared preferences. Service events reach mHandler, which updates the status text, swaps
 * the connect panel and the content panel, and passes replies to handleReceivedMessage. The do...
 * methods set currentMode and currentStep and send a first command; each expected reply then
 * advances the step through CommandHandler.nextCommand until a final reply reaches the subclass
 * hooks (taskDone, parseData, refreshUI) or an error aborts with doQuit.
 */
package nl.talvara.volterra.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import nl.talvara.volterra.R;
import nl.talvara.volterra.bluetooth.BluetoothChatService;
import nl.talvara.volterra.bluetooth.DeviceListActivity;
import nl.talvara.volterra.deviceutils.CommandHandler;
import nl.talvara.volterra.deviceutils.ErrorHandler;
import nl.talvara.volterra.models.Constants;
import nl.talvara.volterra.models.InfoData;
import nl.talvara.volterra.models.MeasurementData;
import nl.talvara.volterra.models.MeasurementSettings;

/**
 * Subclasses must call onCreate(Bundle, int) with a layout that holds status_connection_text,
 * bluetooth_view, content_view and start_bt_scan, since the start_bt_scan button is used at once
 * and the others are used on every status change.
 */
abstract class BaseActivity extends AppCompatActivity {

    /**
     * Task codes handed to taskDone. They have the numbers of the Constants.MODE_ values that
     * currentMode passes to CommandHandler.nextCommand. HIGH_VOLTAGE is the code for an "E14"
     * reply, and DATA_DONE is never handed on, as the info sequence ends without taskDone.
     */
    public static final int SETTINGS_DONE = 1;
    public static final int WARNING_DONE = 2;
    public static final int GAIN_DONE = 3;
    public static final int MEAS_DONE = 4;
    public static final int DATA_DONE = 5;
    public static final int HIGH_VOLTAGE = 6;
    /**
     * Sent to taskDone both when the device answers the quit command with "Q" and right after an
     * error abort.
     */
    public static final int QUIT_DONE = 9;

    /**
     * Request codes that let onActivityResult tell the device picker's result from the
     * enable-Bluetooth prompt.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 1;
    private static final int REQUEST_ENABLE_BT = 2;


    /**
     * Created in setupComms and null before that, so the do... methods and handleReceivedMessage
     * rely on setupComms having run.
     */
    protected CommandHandler mCommandHandler;
    /**
     * Filled by mHandler message 4 and only used in the connected log line.
     */
    private String mConnectedDeviceName = null;
    protected MeasMode measurementMode;

    private Button startBt;

    // Member object for the chat services
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothChatService mChatService = null;

    /**
     * version and info hold the raw reply strings, and iData is parsed from info; refreshUI
     * overrides read all three.
     */
    protected String version;
    protected String info;
    protected InfoData iData;
    protected MeasurementSettings measSettings;
    /**
     * Together with currentStep, tells handleReceivedMessage which reply is expected; only the
     * do... methods change the mode.
     */
    private int currentMode;

    private LinearLayout btView;
    private LinearLayout ctView;
    private TextView connStatusView;
    private StringBuffer mOutStringBuffer;
    /**
     * Holds the step returned by the last nextCommand call, and handleReceivedMessage compares
     * each reply against it.
     */
    private String currentStep;
    protected MeasurementData measData;

    /**
     * Address of the last connect attempt; storeAddressInPrefs saves it when a connected state
     * message arrives.
     */
    private String currentBtAddress;

    /**
     * BT_START_SERVICE marks a freshly started service, so the next listening event tries the
     * remembered device; BT_INIT and BT_START_SERVICE leave the status text unchanged in
     * setBtStatusUI.
     */
    private enum ConnState {
        BT_INIT,
        BT_START_SERVICE,
        BT_LISTENING,
        BT_CONNECTING,
        BT_CONNECTED,
        BT_IDLE
    }

    private ConnState mConnectionState;

    /**
     * Picked in onCreate from the "measMode" intent extra.
     */
    public enum MeasMode {
        RESIST,
        IP
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    switch (msg.arg1) {
                        // On connect: status turns green, the content panel replaces the connect
                        // panel, subclass buttons are enabled and the address is saved for next
                        // time.
                        case BluetoothChatService.STATE_CONNECTED: {
                            Log.d("MTW", "connected to: " + mConnectedDeviceName);
                            setBtStatusUI(ConnState.BT_CONNECTED);
                            makeBtInvisible();
                            enableButtons();
                            storeAddressInPrefs();
                        }
                        break;
                        case BluetoothChatService.STATE_CONNECTING: {
                            setBtStatusUI(ConnState.BT_CONNECTING);
                        }
                        break;
                        case BluetoothChatService.STATE_LISTEN: {
                            // Both branches show listening, but only the first listening event
                            // after a service start tries the saved device; tryKnownDevice then
                            // changes the state, so later listening events do not retry.
                            if (mConnectionState == ConnState.BT_START_SERVICE) {
                                setBtStatusUI(ConnState.BT_LISTENING);
                                tryKnownDevice();
                            } else {
                                setBtStatusUI(ConnState.BT_LISTENING);
                            }
                        }
                        break;
                        // No connection, so the connect panel is shown again for the user to pick
                        // a device.
                        case BluetoothChatService.STATE_NONE: {
                            makeBtVisible();
                            setBtStatusUI(ConnState.BT_IDLE);
                        }
                        break;
                    }
                    break;
                case 3: // message written
                    byte[] writeBuf = (byte[]) msg.obj;

                    // Decoded with the platform default charset; handleWriteMessage does nothing
                    // with it.
                    String writeMessage = new String(writeBuf);
                    Log.d("MTW", "comm - message written: " + writeMessage.trim());
                    handleWriteMessage(writeMessage);
                    break;
                case 2: // message read
                    byte[] readBuf = (byte[]) msg.obj;
                    // arg1 holds the byte count and arg2 a message id; both go unchanged to
                    // parseData.
                    int bytesRead = msg.arg1;
                    int messageID = msg.arg2;
                    String readMessage = new String(readBuf);
                    Log.d("MTW", "comm - message received: " + readMessage.trim());
                    handleReceivedMessage(readMessage, readBuf, bytesRead, messageID);
                    break;
                case 4:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    break;
                case 5:
                    String message = msg.getData().getString("toast");
                    Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    String hvMessage = msg.getData().getString("toast");
                    Toast.makeText(getApplication(), hvMessage, Toast.LENGTH_SHORT).show();
                    makeBtVisible(); // show the connect option again
                    break;
                case 7:
                    String dcMessage = msg.getData().getString("toast");
                    Toast.makeText(getApplication(), dcMessage, Toast.LENGTH_SHORT).show();
                    makeBtVisible(); // show the connect option again
                    break;
            }
        }
    };

    private void handleWriteMessage(String writeMessage) {
    }

    /**
     * Not an override: subclasses call it from their own onCreate with their layout. finish() does
     * not return, so without an adapter the settings and mode below are still set.
     */
    public void onCreate(Bundle savedInstanceState, int layoutRes) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connStatusView = findViewById(R.id.status_connection_text);
        btView = findViewById(R.id.bluetooth_view);
        ctView = findViewById(R.id.content_view);

        /* The start scan button opens the list of bluetooth devices
        */
        // Initialize the button to perform device discovery
        startBt = findViewById(R.id.start_bt_scan);
        startBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
            }
        });

                // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_LONG).show();
            finish();
        }

        measSettings = new MeasurementSettings();
        String measMode = getIntent().getStringExtra("measMode");
        // A missing extra or "resist" gives RESIST and any other value gives IP;
        // DeviceInfoActivity, started without the extra, runs in RESIST.
        if (measMode == null || measMode.equals("resist")) {
            measurementMode = MeasMode.RESIST;
        } else {
            measurementMode = MeasMode.IP;
        }
    }

    @Override
    protected void onStart() {
        // Resets the state so that a listening event arriving before onResume takes the plain
        // branch and does not try the saved device.
        setBtStatusUI(ConnState.BT_INIT);
        super.onStart();
        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else if (mChatService == null) {
            Log.d("MTW", "setup comms session from onStart");
            setupComms();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MTW", "in OnResume");
        if (mChatService != null) {
            Log.d("MTW", "in OnResume - mChatService is not null");
            // onPause stops the service, so each resume restarts it when its state is STATE_NONE.
            // BT_START_SERVICE must be set before start() so that the following listening event
            // triggers tryKnownDevice.
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                Log.d("MTW", "starting chat service from STATE_NONE in OnResume");
                setBtStatusUI(ConnState.BT_START_SERVICE);
                mChatService.start();
            }
        }
    }

    /**
     * Reads the address saved by storeAddressInPrefs; with none saved the user must pick a device
     * from the list.
     */
    private void tryKnownDevice() {
        // First check if there was a previous device
        Log.d("MTW", "Do we have a remembered device?");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        String address = prefs.getString(Constants.BL_DEVICE_KEY, null);
        if (address != null) {
            Log.d("MTW", "Try to connect to remembered device: " + address);
            setBtStatusUI(ConnState.BT_CONNECTING);
            // The outcome comes back later as a connected or STATE_NONE message on mHandler.
            connectDevice(address);
        } else {
            makeBtVisible(); // show the option to scan for a device
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    Log.d("MTW", "in ResActivity, back from device connect");
                    // DeviceListActivity returns the chosen address in its extras; connectDevice
                    // then depends on mChatService having been created.
                    connectDevice(data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
                }
                break;

            case REQUEST_ENABLE_BT:
                // when the request to enable bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupComms();
                } else {
                    Log.d("MTW", "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Replaces any earlier service and command handler, with mHandler as the target for all
     * service events.
     */
    public void setupComms() {
        Log.d("MTW", "in setup comms, creating new chat service");
        mChatService = new BluetoothChatService(this, mHandler);
        mCommandHandler = new CommandHandler(mChatService);
        mOutStringBuffer = new StringBuffer("");
    }

    @SuppressLint("SetTextI18n")
    public void setBtStatusUI(ConnState newState) {
        Log.d("MTW", "Changing conn status from " + mConnectionState + " to " + newState);
        mConnectionState = newState;
        if (mConnectionState == ConnState.BT_CONNECTING) {
            connStatusView.setText(R.string.trying_to_connect);
            connStatusView.setBackgroundResource(R.color.colorPrimary);
        } else if (mConnectionState == ConnState.BT_CONNECTED) {
            connStatusView.setText(R.string.connected_to_device);
            connStatusView.setBackgroundResource(R.color.colorPracticaGreen);
        } else if (mConnectionState == ConnState.BT_IDLE) {
            connStatusView.setText(R.string.no_connection);
            connStatusView.setBackgroundResource(R.color.colorPrimary);
        } else if (mConnectionState == ConnState.BT_LISTENING) {
            connStatusView.setText(R.string.no_connection);
            connStatusView.setBackgroundResource(R.color.colorPrimary);
        }
    }

    /**
     * Hook run on each connected event.
     */
    protected void enableButtons() {
        // override to enable more specific buttons
    }

    /**
     * The parameter hides the field of the same name, so the assignment is needed for
     * storeAddressInPrefs. getRemoteDevice throws IllegalArgumentException for an address that is
     * not in valid form.
     */
    public void connectDevice(String currentBtAddress) {
        // Set the address of the device.
        this.currentBtAddress = currentBtAddress;
        // Attempt to connect to the device
        Log.d("MTW", "in activity - connecting to device " + currentBtAddress);
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(currentBtAddress);
        // This call leads to either a connected event (and the buttons being enabled)
        // or a state none event.

        mChatService.connect(device, false); // boolean to indicate secure versus unsecure
    }

    /**
     * The connect panel and the content panel are always shown one at a time, never both.
     */
    private void makeBtInvisible() {
        btView.setVisibility(View.GONE);
        ctView.setVisibility(View.VISIBLE);
    }

    private void makeBtVisible() {
        btView.setVisibility(View.VISIBLE);
        ctView.setVisibility(View.GONE);
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    private void storeAddressInPrefs() {
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.BL_DEVICE_KEY, currentBtAddress);
        // store this value as the bluetooth address since it connects.
        editor.commit();
    }

    /**
     * Unlike the other sequences, this starts at STEP_QUIT; the step that nextCommand returns is
     * the one the "Q" reply is checked against.
     */
    public void doQuit() {
        Log.d("MTW", "in doQuit");
        currentMode = Constants.MODE_QUIT;
        currentStep = Constants.STEP_QUIT;
        currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
    }

    /**
     * The reply to the info step calls nextCommand once more, and the version reply ends the
     * sequence with refreshUI and no taskDone.
     */
    public void doGetInfo() {
        currentMode = Constants.MODE_INFO;
        currentStep = Constants.STEP_INIT;
        currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
    }

    public void doSettings() {
        currentMode = Constants.MODE_SETTINGS;
        currentStep = Constants.STEP_INIT;
        currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
    }

    public void doWarning() {
        Log.d("MTW", "in doWarning");
        currentMode = Constants.MODE_WARNING;
        currentStep = Constants.STEP_INIT;
        currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
    }

    public void doGain() {
        Log.d("MTW", "in doGain");
        currentMode = Constants.MODE_GAIN;
        currentStep = Constants.STEP_INIT;
        currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
    }

    public void doMeasurement() {
        // we instruct the device to perform the measurement
        currentMode = Constants.MODE_MEAS;
        currentStep = Constants.STEP_INIT;
        currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
    }

    public void doGetData() {
        // we get the data from the device
        currentMode = Constants.MODE_DATA;
        currentStep = Constants.STEP_INIT;
        currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
    }
    /*
    * Messages are arriving over time, we have to check if they are expected messages
    * and if they are not, the current task is aborted
    * */

    private boolean isErrorMessage(String msg) {
        // For example null, "" or a single character such as "K" count as errors, as does any
        // reply starting with "E" such as "E14,3"; "OK" does not.
        return msg == null || msg.length() < 2 || msg.startsWith("E");
    }

    /**
     * Example: "E14,3" splits into "E14" and "3", the code "14" is translated, and the toast reads
     * "Error in <step>. <text>, 3.". A reply that does not start with "E" shows only "Error in
     * <step>. ".
     */
    private void errorCondition(String currentStep, String msg) {
        String fullErrorMsg = "";

        if (msg.startsWith("E")) {
            // special error code implemented by Volterra
            // E<errcode>,<optional info>
            String[] errorSpecs = msg.split(",");
            String errorCode = errorSpecs[0].substring(1); // get rid of the E
            String errorSpec = ErrorHandler.translateErrorCode(errorCode);
            if (errorSpecs.length > 1) {
                // there is an additional code to be appended
                fullErrorMsg += errorSpec + ", " + errorSpecs[1] + ".";
            } else {
                fullErrorMsg = errorSpec + ".";
            }
            // we want to see the error message and the additional info
        }

        Toast.makeText(this, "Error in " + currentStep + ". " + fullErrorMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * A reply must be expected for currentStep and not an error. A final reply for the mode calls
     * taskDone or parseData, a progress reply is ignored, and any other expected reply sends the
     * next command. For example, in MODE_SETTINGS at STEP_TIMING a reply starting with "T" calls
     * taskDone(SETTINGS_DONE).
     */
    private void handleReceivedMessage(String message, byte[] readBuf, int bytesRead, int messageID) {
        Log.d("MTW", "in handle received message, with msg:" + message);

        if (mCommandHandler.isExpectedAnswer(message, currentStep) && !isErrorMessage(message)) {
            if (currentMode == Constants.MODE_QUIT &&
                    currentStep.equals(Constants.STEP_QUIT) && message.startsWith("Q")) {
                Log.d("MTW", "end of Quiting");
                taskDone(QUIT_DONE, message);
                return;
            } else if (currentMode == Constants.MODE_INFO) {
                // we are waiting for info or version
                if (currentStep.equals(Constants.STEP_INFO)) {
                    // the info was asked
                    info = message;
                    iData = new InfoData();
                    iData.parseInfoData(info);
                    refreshUI();
                    Log.d("MTW", "end of getting info");
                    currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
                    return;
                } else if (currentStep.equals(Constants.STEP_VERSION)) {
                    // The sequence ends here with currentStep left at STEP_VERSION.
                    version = message;
                    refreshUI();
                    Log.d("MTW", "end of getting version");
                    return;
                }
            }
            if (currentMode == Constants.MODE_SETTINGS && currentStep.equals(Constants.STEP_TIMING) && message.startsWith("T")) {
                Log.d("MTW", "end of setting timings");
                taskDone(SETTINGS_DONE, message);
                return;
            } else if (currentMode == Constants.MODE_WARNING && currentStep.equals(Constants.STEP_WARNING) && message.startsWith("W:READY")) {
                taskDone(WARNING_DONE, message);
                Log.d("MTW", "end of warning");
                return;
            } else if (currentMode == Constants.MODE_GAIN && currentStep.equals(Constants.STEP_GAIN) && message.startsWith("G:READY")) {
                taskDone(GAIN_DONE, message);
                Log.d("MTW", "end of gain");
                return;
            } else if (currentMode == Constants.MODE_MEAS && currentStep.equals(Constants.STEP_MEASURE) && message.startsWith("M:READY")) {
                taskDone(MEAS_DONE, message);
                Log.d("MTW", "end of measurement");
                return;
            } else if (currentMode == Constants.MODE_DATA && currentStep.equals(Constants.STEP_GETDATA) && message.startsWith("D:READY")) {
                // Data mode ends by handing the raw bytes to parseData, and no taskDone code is
                // sent from here.
                parseData(readBuf, bytesRead, messageID);
                Log.d("MTW", "end of getting data");
                return;
            } else if (message.startsWith("G:GAIN_ADJUST")
                    || message.startsWith("W:WARNING")
                    || message.startsWith("M:MEASURING")) {
                // Progress replies leave currentStep unchanged, so the device's later READY reply
                // is checked against the same step.
                return;
            } else {
                // An expected reply that is not final: send the next command and keep the step it
                // returns.
                currentStep = mCommandHandler.nextCommand(currentMode, currentStep, measSettings, measData);
            }
        } else {
            // "E14" reports high voltage and sends no quit. Other unexpected or error replies show
            // the error, send the quit command and report QUIT_DONE at once; a later "Q" reply to
            // that quit can report QUIT_DONE again.
            if (message.startsWith("E14")) {
                taskDone(HIGH_VOLTAGE, message);
            } else {
                errorCondition(currentStep, message);
                doQuit(); // abort the current task
                // do not go further
                taskDone(QUIT_DONE, message);
            }
        }
    }

    // METHODS TO OVERRIDE
    public void refreshUI() {
        // pass this function
    }

    /**
     * Receives the bytes of a "D:READY" reply together with the byte count and id from mHandler.
     */
    protected void parseData(byte[] readBuf, int bytesRead, int messageID) {
    }

    /**
     * Receives one of the task codes above and the reply that ended the task.
     */
    protected void taskDone(int task, String lastMsg) {
        // pass this function
    }

// methods for the options menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Every pause stops the service, including when the device list or the enable prompt opens
        // over this screen; onResume restarts it when its state is STATE_NONE.
        super.onPause();
        // Stop the Bluetooth chat services
        if (mChatService != null) {
            Log.d("MTW", "Stopping chat service from onPause");
            mChatService.stop();
        }
    }


    @Override
    public void onDestroy() {
        // Stops the service again, as a pause may not come first in every path.
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) {
            Log.d("MTW", "Stopping chat service from onDestroy");
            mChatService.stop();
        }
    }
}
