/*
 * Builds millisecond timing profiles as an ordered list of polarity segments plus [start, end]
 * windows counted from profile start. Each create method resets the list and total, then fills the
 * window arrays; getters return the stored arrays and list, so edits by callers change this
 * object.
 */
package nl.talvara.volterra.models;

import java.util.ArrayList;
import java.util.List;

public class Timings {

    /**
     * Rows are [start, end] windows in ms from profile start.
     */
    private int[][] intPeriod = new int[3][2];
    private int[][] corrPeriod = new int[3][2];
    private int[] onPeriod = new int[2];
    private List<Timing> timingList = new ArrayList<>();
    private int totalTimeMillis = 0;

    /**
     * Segments Z, P, Z, N, Z with each gap = cycle + off + correction; correction 10, pulse 100,
     * off 20, cycle 50 gives gap 80, total 370.
     */
    public void createIpProfile(int ipCorrectionTimeMillis, int ipPulseTimeMillis, int ipOffTimeMillis, int ipCycleTimeMillis) {
        timingList = new ArrayList<>();
        totalTimeMillis = 0;
        timingList.add(new Timing(ipCorrectionTimeMillis, Polarity.Z));
        totalTimeMillis += ipCorrectionTimeMillis;
        timingList.add(new Timing(ipPulseTimeMillis, Polarity.P));
        totalTimeMillis += ipPulseTimeMillis;
        int ipZeroTimeMillis = ipCycleTimeMillis + ipOffTimeMillis + ipCorrectionTimeMillis;
        timingList.add(new Timing(ipZeroTimeMillis, Polarity.Z));
        totalTimeMillis += ipZeroTimeMillis;
        timingList.add(new Timing(ipPulseTimeMillis, Polarity.N));
        totalTimeMillis += ipPulseTimeMillis;
        timingList.add(new Timing(ipZeroTimeMillis, Polarity.Z));
        totalTimeMillis += ipZeroTimeMillis;

        // Windows open off ms after each pulse and close correction ms before the gap ends:
        // [130,180], [310,360] in the example. Row 2 keeps its previous contents.
        intPeriod[0][0] = ipCorrectionTimeMillis + ipPulseTimeMillis + ipOffTimeMillis;
        intPeriod[0][1] = intPeriod[0][0] + ipCycleTimeMillis;
        intPeriod[1][0] = intPeriod[0][1] + ipCorrectionTimeMillis + ipPulseTimeMillis + ipOffTimeMillis;
        intPeriod[1][1] = intPeriod[1][0] + ipCycleTimeMillis;

        // The first correction ms, then the last correction ms of each gap: [0,10], [180,190],
        // [360,370].
        corrPeriod[0][0] = 0;
        corrPeriod[0][1] = ipCorrectionTimeMillis;
        corrPeriod[1][0] = intPeriod[0][1];
        corrPeriod[1][1] = intPeriod[0][1] + ipCorrectionTimeMillis;
        corrPeriod[2][0] = intPeriod[1][1];
        corrPeriod[2][1] = intPeriod[1][1] + ipCorrectionTimeMillis;
        // Last quarter of the positive pulse, rounded: [85,110] in the example.
        onPeriod[0] = ipCorrectionTimeMillis + (int)Math.round(0.75 * ipPulseTimeMillis);
        onPeriod[1] = ipCorrectionTimeMillis + ipPulseTimeMillis;

    }

    /**
     * Segments Z, P, Z, N, Z, P, Z total 2·correction + 5·pulse + 4·cycle; correction 10, pulse
     * 20, cycle 100 gives 520. corrPeriod and onPeriod are left untouched.
     */
    public void createResProfile(int resCorrectionTimeMillis, int resPulseMillis, int resCycleMillis) {
        timingList = new ArrayList<>();
        totalTimeMillis = 0;
        timingList.add(new Timing(resCorrectionTimeMillis, Polarity.Z));
        totalTimeMillis += resCorrectionTimeMillis;
        timingList.add(new Timing(resPulseMillis + resCycleMillis, Polarity.P));
        totalTimeMillis += resPulseMillis + resCycleMillis;
        timingList.add(new Timing(resPulseMillis, Polarity.Z));
        totalTimeMillis += resPulseMillis;
        timingList.add(new Timing(resPulseMillis + resCycleMillis * 2, Polarity.N));
        totalTimeMillis += resPulseMillis + resCycleMillis * 2;
        timingList.add(new Timing(resPulseMillis, Polarity.Z));
        totalTimeMillis += resPulseMillis;
        totalTimeMillis += resPulseMillis + resCycleMillis;
        timingList.add(new Timing(resPulseMillis + resCycleMillis, Polarity.P));
        totalTimeMillis += resCorrectionTimeMillis;
        timingList.add(new Timing(resCorrectionTimeMillis, Polarity.Z));

        // Each window is a P or N segment minus its first pulse ms: [30,130], [170,370], [410,510]
        // in the example.
        intPeriod[0][0] = resCorrectionTimeMillis + resPulseMillis;
        intPeriod[0][1] = intPeriod[0][0] + resCycleMillis;
        intPeriod[1][0] = intPeriod[0][1] + resPulseMillis * 2;
        intPeriod[1][1] = intPeriod[1][0] + resCycleMillis * 2;
        intPeriod[2][0] = intPeriod[1][1] + resPulseMillis * 2;
        intPeriod[2][1] = intPeriod[2][0] + resCycleMillis;

    }

    public int getTotalTimeMillis() {
        return totalTimeMillis;
    }

    public List<Timing> getTimingList() {
        return timingList;
    }

    /**
     * Does not recompute totalTimeMillis or the windows.
     */
    public void setTimingList(List<Timing> timingList) {
        this.timingList = timingList;
    }

    public int[][] getCorrPeriod() {
        return corrPeriod;
    }

    public int[][] getIntPeriod() {
        return intPeriod;
    }

    public int[] getOnPeriod() {
        return onPeriod;
    }

    public enum Polarity {
        N,
        P,
        Z
    }

    /**
     * Non-static, so each Timing needs an enclosing Timings instance.
     */
    public class Timing {
        public int millis;
        public Polarity polarity;
        public Timing(int millis, Polarity polarity) {
            this.millis = millis;
            this.polarity = polarity;
        }
    }
}
