/*
 * Shared constants: file names, preference keys, keys for parsed device replies, and the mode
 * numbers and step names that CommandHandler's nextCommand and isExpectedAnswer use to run each
 * command exchange.
 */
package nl.talvara.volterra.models;

public class Constants {
    // Debug
    public static final Boolean DEBUG = false;
    // File names where the raw data from the Bluetooth connection is written.
    public static final String RAW_FILE_NAME = "raw-data.txt";
    public static final int RAW_FILE_NUM = 0;
    public static final String STACK_FILE_NAME = "stack-data.txt";
    public static final int STACK_FILE_NUM = 1;

    // Name for the preferences that store Bluetooth devices.
    public static final String PREF_FILE = "nl.talvara.edunia.preferences";
    // Key of the default selected Bluetooth device.
    public static final String BL_DEVICE_KEY = "BL_DEVICE_KEY";

    /**
     * InfoData.parseInfoData requires all four of these keys in a device info reply, and the parse
     * fails if any one is absent.
     */
    public static final String MAX_SAMPLES = "MAX_SAMPLES";
    public static final String RESET = "RESET";
    public static final String ACCU = "ACCU";
    public static final String POWER = "POWER";

    // Parameter keys for data calculation
    public static final String VOLTAGE_DIVISOR = "VOLTAGE_DIVISOR";
    public static final String CURRENT_DIVISOR = "CURRENT_DIVISOR";
    public static final String SAMPLE_FREQUENCY = "SAMPLE_FREQUENCY";
    public static final String SAMPLES = "SAMPLES";
    public static final String MEASURE_TIME = "MEASURE_TIME";

    // Tags for Bundle and Intent passing.
    public static final String INFO_TAG = "info";
    public static final String SETTINGS_TAG = "settings";
    public static final String MEASURE_TAG = "measure";
    public static final String SERIAL_TAG = "serial";

    // Command strings
    public static final String COMMAND_GET_INFO = "I";
    /**
     * These hold the same letters as CommandHandler's own COMMAND_GET_INFO and
     * COMMAND_GET_VERSION, so a change to one set has to be repeated in the other.
     */
    public static final String COMMAND_GET_VERSION = "V";

    // Status variables
    public static final int MODE_SETTINGS = 1;
    /**
     * nextCommand compares these against its appStatus argument; the numbering skips 7 and 8, and
     * a value with no branch there makes it return an empty string.
     */
    public static final int MODE_WARNING = 2;
    public static final int MODE_GAIN = 3;
    public static final int MODE_MEAS = 4;
    public static final int MODE_INFO = 5;
    public static final int MODE_DATA = 6;
    public static final int MODE_QUIT = 9;

    /**
     * nextCommand returns these names, and they come back to it as nextStep; they must stay
     * distinct, because equal values would give isExpectedAnswer's switch duplicate case labels
     * and fail to compile.
     */
    public static final String STEP_POWER = "POWER";
    public static final String STEP_SAMPLE = "SAMPLE";
    public static final String STEP_TIMING = "TIMING";
    public static final String STEP_WARNING = "WARNING";
    public static final String STEP_GAIN = "GAIN";
    public static final String STEP_MEASURE = "MEASURE";
    public static final String STEP_INFO = "INFO";
    public static final String STEP_VERSION = "VERSION";
    public static final String STEP_GETDATA = "GETDATA";
    public static final String STEP_QUIT = "QUIT";
    /**
     * Each mode in nextCommand starts from STEP_INIT, except MODE_DATA, which sends its data
     * request whatever step is passed.
     */
    public static final String STEP_INIT = "INIT";
    public static final String STEP_DONE = "DONE";
}
