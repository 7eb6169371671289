package nl.talvara.volterra.deviceutils;

import android.util.Log;

import nl.talvara.volterra.bluetooth.BluetoothChatService;
import nl.talvara.volterra.models.Constants;
import nl.talvara.volterra.models.MeasurementData;
import nl.talvara.volterra.models.MeasurementSettings;
import nl.talvara.volterra.models.Timings;

/**
 * Builds the device command strings and decides which command comes next in each mode's sequence
 * of steps.
 */
public class CommandHandler {

    // Command strings
    public static final String COMMAND_SET_POWER_LEVEL = "P";
    public static final String COMMAND_SET_SAMPLE_NUM = "S";
    public static final String COMMAND_SET_TIMING = "T";
    public static final String COMMAND_DO_QUIT = "Q";
    public static final String COMMAND_GET_DATA = "D";
    public static final String COMMAND_GET_INFO = "I";
    public static final String COMMAND_GET_VERSION = "V";
    public static final String COMMAND_DO_WARNING_IMPULSES = "W";
    public static final String COMMAND_DO_MEASURE = "M";
    public static final String COMMAND_DO_GAIN_ADJUST = "G";

    // Constants used in the device protocol
    public static final int OFF_MODE = 0;
    public static final int ACTIVE_MODE = 42;

    BluetoothChatService mChatService;
    private MeasurementSettings measSetting;

    public CommandHandler(BluetoothChatService chatService){
        mChatService = chatService;
    }

    // Send a command over to the device. If the command is not empty, turn it into a string with
    // the right delimiters and convert to uppercase. Then convert the string to a byte array and
    // send it through the socket.
    public void sendCommandForResult(String command) {

        // If there is something to send
        if (command.length() > 0) {

            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = ("$" + command.toUpperCase() + "#\n").getBytes();
            mChatService.write(send);

        }
    }

    public void getInfo() {
        sendCommandForResult(COMMAND_GET_INFO);
    }

    public void getVersion() {
        sendCommandForResult(COMMAND_GET_VERSION);
    }

    public void setPowerLevel(int powerLevel) {
        // Values above 100 are capped to 100 before sending, so 150 goes out as "P,100".
        if(powerLevel > 100) { powerLevel = 100; }
        sendCommandForResult(COMMAND_SET_POWER_LEVEL + "," + powerLevel);
    }

    public void setSampleNum(int sampleNum) {
        sendCommandForResult(COMMAND_SET_SAMPLE_NUM + "," + sampleNum);
    }

    /**
     * The timings are kept as individual values, but have to be written to the device as a
     * single command string, so this function rolls them all up into a single command.
     */
    public void setTiming(Timings timings) {
        String commandString;

        commandString = COMMAND_SET_TIMING;
        // Each timing adds a polarity and millis pair after "T". An empty timing list sends just
        // "T".
        for(Timings.Timing timing:timings.getTimingList()) {
            commandString += "," + timing.polarity.toString() + "," + timing.millis;
        }

        Log.d("MTW", commandString);
        sendCommandForResult(commandString);
    }

    public void doGainAdjust(int gainValue) {
        sendCommandForResult(COMMAND_DO_GAIN_ADJUST + "," + gainValue);
    }

    public void doWarningImpulses(int modeValue) {
        sendCommandForResult(COMMAND_DO_WARNING_IMPULSES + "," + modeValue);
    }

    public void doMeasure(int modeValue) {
        sendCommandForResult(COMMAND_DO_MEASURE + "," + modeValue);
    }

    public void doQuit() {
        sendCommandForResult(COMMAND_DO_QUIT);
    }

    public void getData(int startIndex, int sampleNum) {
        sendCommandForResult(COMMAND_GET_DATA + "," + startIndex + "," + sampleNum);
    }

    /**
     * State machine for command sending. Sends the command belonging to the given mode and step
     * and returns the step that was sent, or an empty string "" if the combination of mode and
     * step has no further step.
     * Timings are sent as polarity and duration pairs: "T,+,120,-,120".
     */
    public String nextCommand(int appStatus, String nextStep, MeasurementSettings measSettings, MeasurementData measData) {

        // QUIT
        if(appStatus == Constants.MODE_QUIT) {
            switch (nextStep) {
                case Constants.STEP_QUIT:
                    doQuit();
                    return Constants.STEP_QUIT;
            }
        }

        // INFO
        if(appStatus == Constants.MODE_INFO) {
            switch (nextStep) {
                case Constants.STEP_INIT:
                    getInfo();
                    return Constants.STEP_INFO;

                case Constants.STEP_INFO:
                    getVersion();
                    return Constants.STEP_VERSION;

                default:
                    return "";
            }
        }

        // SETTINGS
        if(appStatus == Constants.MODE_SETTINGS) {
            switch(nextStep) {
                case Constants.STEP_INIT:
                    setPowerLevel(measSettings.getPowerLevel());
                    return Constants.STEP_POWER;

                case Constants.STEP_POWER:
                    setSampleNum(measSettings.getSampleNumRequested());
                    return Constants.STEP_SAMPLE;

                case Constants.STEP_SAMPLE:
                    setTiming(measSettings.getTimings());
                    return Constants.STEP_TIMING;
            }
        }

        // WARNING
        if(appStatus == Constants.MODE_WARNING) {
            // Only INIT starts a warning. Any other step ends the mode by returning "".
            switch(nextStep) {
                case Constants.STEP_INIT:
                    doWarningImpulses(ACTIVE_MODE);
                    return Constants.STEP_WARNING;
            }
            return "";
        }

        // GAIN
        if(appStatus == Constants.MODE_GAIN) {
            switch(nextStep) {
                case Constants.STEP_INIT:
                    doGainAdjust(ACTIVE_MODE);
                    return Constants.STEP_GAIN;
            }
            return "";
        }

        // MEASURE
        if(appStatus == Constants.MODE_MEAS) {
            switch(nextStep) {
                case Constants.STEP_INIT:
                    doMeasure(ACTIVE_MODE);
                    return Constants.STEP_MEASURE;
            }
        }

        // GET DATA
        if(appStatus == Constants.MODE_DATA) {
            // Every step in this mode sends the request again. It always starts at index 0 and
            // asks for as many samples as measData reports.
            getData(0, measData.getSamples());
            return Constants.STEP_GETDATA;
        }

        // Do nothing if there is no combination of mode and step
        return "";
    }


    /**
     * An answer counts as expected when it starts with the letter of the command sent for that
     * step. INIT, DONE and unknown steps always give false.
     */
    public boolean isExpectedAnswer(String answer, String nextStep) {

        if(answer == null || answer.isEmpty() || nextStep == null) {
            return false;
        }

        // The step must be a known value here. Both null arguments and empty answers were already
        // rejected above.
        switch(nextStep) {
            case Constants.STEP_QUIT:
                return answer.startsWith(COMMAND_DO_QUIT);
            case Constants.STEP_WARNING:
                return answer.startsWith(COMMAND_DO_WARNING_IMPULSES);
            case Constants.STEP_MEASURE:
                return answer.startsWith(COMMAND_DO_MEASURE);
            case Constants.STEP_POWER:
                return answer.startsWith(COMMAND_SET_POWER_LEVEL);
            case Constants.STEP_SAMPLE:
                return answer.startsWith(COMMAND_SET_SAMPLE_NUM);
            case Constants.STEP_TIMING:
                return answer.startsWith(COMMAND_SET_TIMING);
            case Constants.STEP_INFO:
                return answer.startsWith(COMMAND_GET_INFO);
            case Constants.STEP_VERSION:
                return answer.startsWith(COMMAND_GET_VERSION);
            case Constants.STEP_GAIN:
                return answer.startsWith(COMMAND_DO_GAIN_ADJUST);
            case Constants.STEP_GETDATA:
                return answer.startsWith(COMMAND_GET_DATA);
        }

        return false;
    }

}
