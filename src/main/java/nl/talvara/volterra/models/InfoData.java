/*
 * Splits a device info reply into key/value pairs with DataUtils, then reads MAX_SAMPLES, RESET,
 * ACCU and POWER into integer fields, failing if any key is absent.
 */
package nl.talvara.volterra.models;

import java.util.Map;

import nl.talvara.volterra.utils.DataUtils;

public class InfoData {

    private Integer maxSamples;
    private Integer resetReason;
    private Integer batteryLevel;
    private Integer currentPowerLevel;

    /**
     * Keys are checked in a fixed order and false is returned at the first missing one, so fields
     * read before it keep their new values; a value that is not an integer makes Integer.valueOf
     * throw NumberFormatException.
     */
    public boolean parseInfoData(String receivedData) {
        Map<String,String> infoDataMap;

        infoDataMap = DataUtils.makeKeyValuePairs(receivedData);

        // Check if all elements present, and if so, write out.
        if(infoDataMap.containsKey(Constants.MAX_SAMPLES)) {
            maxSamples = Integer.valueOf(infoDataMap.get(Constants.MAX_SAMPLES));
        } else {
            return false;
        }
        if(infoDataMap.containsKey(Constants.RESET)) {
            resetReason = Integer.valueOf(infoDataMap.get(Constants.RESET));
        } else {
            return false;
        }
        if(infoDataMap.containsKey(Constants.ACCU)) {
            batteryLevel = Integer.valueOf(infoDataMap.get(Constants.ACCU));
        } else {
            return false;
        }
        if(infoDataMap.containsKey(Constants.POWER)) {
            currentPowerLevel = Integer.valueOf(infoDataMap.get(Constants.POWER));
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns null until a parse has got as far as the ACCU key.
     */
    public Integer getBatteryLevel() {
        return batteryLevel;
    }
}
