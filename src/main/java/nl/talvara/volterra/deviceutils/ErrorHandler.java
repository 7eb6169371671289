/*
 * Maps the numeric error codes a device sends, passed in as text, to fixed error names through a
 * single string switch, with any other code falling back to a default name.
 */
package nl.talvara.volterra.deviceutils;

public class ErrorHandler {

    /**
     * Translates an error code received from the device into its name.
     * Unknown codes are reported as UNDEFINED_ERROR.
     */
    public static String translateErrorCode(String errorCode) {
        // Matching is on the exact text, so "01" or "1 " reach the default; a null code throws
        // NullPointerException because a string switch hashes its value.
        switch (errorCode) {
            case "1":
                return "LOW_BATTERY";
            case "2":
                return "HIGH_BATTERY";
            case "3":
                return "BUSY";
            case "4":
                return "UNKNOWN_COMMAND";
            case "5":
                return "UNDEFINED_ERROR";
            case "6":
                return "RECEIVE_BUFFER_OVERFLOW";
            case "11":
                return "PERIOD_TIME_OVERFLOW";
            case "12":
                return "OUT_OF_RANGE";
            case "13":
                return "GAIN_SET_FAULT";
            case "14":
                return "HIGH_VOLTAGE_LIMIT";
            case "21":
                return "ADJUST_SETTINGS_FAULT";
            case "22":
                return "ADJUST_REF_VALUE_DEVIATION";
            case "23":
                return "ADJUST_SEQUENCE_FAULT";
            case "24":
                return "CALIBRATION_SETTINGS_FAULT";
            case "25":
                return "CALIBRATION_OVERFLOW";
            case "31":
                return "SET_SERIAL_NUMBER_FAULT";
        }
        // Code "5" and every unmatched code get this same name, so callers cannot tell them apart
        // from the result.
        return "UNDEFINED_ERROR";
    }

}
