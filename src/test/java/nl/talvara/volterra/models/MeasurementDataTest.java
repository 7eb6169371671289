/*
 * Checks MeasurementData against replies and sample trains built here. ready() parses a
 * measurement reply with a chosen sample frequency into the shared data object. train() then
 * synthesises 1000 points from whichever timing profile the test picked beforehand. Tests load
 * those points with setData and run stacking, trend correction, the timing check or IP extraction
 * on them. The data reply test builds the binary frame by hand, checksum included.
 */
package nl.talvara.volterra.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementDataTest {

    /**
     * With VOLTAGE_DIVISOR 1000 and CURRENT_DIVISOR 10000, raw counts become volts and amperes in
     * the data reply test.
     */
    private static final String READY = "M:READY,ACCU:12400,SAMPLES:1000,SAMPLE_FREQUENCY:%d,MEASURE_TIME:4600,"
            + "VOLTAGE_DIVISOR:1000,CURRENT_DIVISOR:10000,POWER:50";

    private final MeasurementSettings settings = new MeasurementSettings();
    private final MeasurementData data = new MeasurementData(settings);

    /**
     * Asserts that parsing succeeds, so a bad reply fails here instead of in a later assert.
     */
    private MeasurementData ready(int frequency) {
        assertTrue(data.parseMeasurementData(String.format(READY, frequency)));
        return data;
    }

    /**
     * The timing train sampled at the given frequency: +-0.1 A through 100 Ohm, plus a drift in V/s,
     * plus after each pulse a decay of chargeability times its voltage. Flip 1 swaps P and N.
     */
    private List<DataPoint> train(int frequency, double drift, double chargeability, int flip) {
        List<DataPoint> points = new ArrayList<>();
        for (int k = 0; k < 1000; k++) {
            // Time in ms: at 200 Hz, sample 250 falls at 1250 ms.
            double t = k * 1000.0 / frequency;
            double start = 0;
            double after = 0;
            int sign = 0;
            int last = 0;
            // The walk adds up step lengths. The first step that ends after t gives the sign. Each
            // pulse step passed on the way records its sign and the time elapsed since its end.
            for (Timings.Timing step : settings.getTimings().getTimingList()) {
                int stepSign = (step.polarity == Timings.Polarity.P ? 1 : step.polarity == Timings.Polarity.N ? -1 : 0) * (1 - 2 * flip);
                if (t < start + step.millis) {
                    sign = stepSign;
                    break;
                }
                start += step.millis;
                if (stepSign != 0) {
                    last = stepSign;
                    after = t - start;
                }
            }
            // Decay applies only where the sign is 0, including after the last step when the walk
            // runs out. It equals chargeability times the 10 V pulse voltage times the last pulse
            // sign times exp(-after/500 ms), and it is 0 before the first pulse.
            double decay = sign == 0 ? chargeability * 10 * last * Math.exp(-after / 500) : 0;
            // The voltage is 10 V times the sign, plus drift times seconds, plus decay. The
            // current is 0.1 A times the sign, and the time is in seconds.
            points.add(new DataPoint((float) (10 * sign + drift * t / 1000 + decay), 0.1f * sign, k / (float) frequency));
        }
        return points;
    }

    @Test
    public void measurementReplyNeedsEveryKey() {
        // The frequency comes back exactly as sent, here 217.
        assertEquals(217, ready(217).getSampleFreq(), 0);
        assertEquals(1000, data.getSamples());
        for (String key : new String[]{"ACCU", "SAMPLES", "SAMPLE_FREQUENCY", "MEASURE_TIME", "VOLTAGE_DIVISOR", "CURRENT_DIVISOR", "POWER"}) {
            assertFalse(key, new MeasurementData(settings).parseMeasurementData(String.format(READY, 217).replace(key + ":", "X:")));
        }
    }

    /**
     * The frame is the header, the raw sample bytes, then "CHECKSUM:" with a decimal value and no
     * line end.
     */
    private static byte[] dataReply(byte[] samples, int checksum) throws Exception {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write("D:READY,DATA:".getBytes());
        reply.write(samples);
        reply.write(("CHECKSUM:" + checksum).getBytes());
        return reply.toByteArray();
    }

    @Test
    public void dataReplyIsCheckedAndScaled() throws Exception {
        settings.setDefaultResProfile();
        ready(217);
        // current 1000 counts, voltage -2000 counts; then current -1, voltage 10 ('\n')
        byte[] samples = {0, 3, (byte) 0xE8, (byte) 0xFF, (byte) 0xF8, 0x30, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 10};
        // Two 6-byte samples: 0x0003E8 is 1000 counts, or 0.1 A; 0xFFF830 is -2000, or -2 V;
        // 0xFFFFFF is -1, or -0.0001 A; 0x00000A is 10, or 0.01 V. The byte sum is 1561, and 1561
        // mod 256 is 25, which is 0x19.
        assertTrue(data.parseDataWithBinary(dataReply(samples, 0x19), 0, 0));
        assertEquals(0.1f, data.getData().get(0).i, 1e-6);
        assertEquals(-2f, data.getData().get(0).v, 1e-6);
        assertEquals(-0.0001f, data.getData().get(1).i, 1e-6);
        assertEquals(0.01f, data.getData().get(1).v, 1e-6);

        // A checksum one too high is rejected.
        assertFalse(data.parseDataWithBinary(dataReply(samples, 0x1A), 0, 0));
        // The 11 bytes sum to 1551, and 1551 mod 256 is 15, which is 0x0F, so the checksum
        // matches. The frame is still rejected because its last sample is incomplete.
        assertFalse(data.parseDataWithBinary(dataReply(Arrays.copyOf(samples, 11), 0x0F), 0, 0));
    }

    @Test
    public void timingCheckFindsTheSwitchingsWhereTheTimingsPutThem() {
        settings.setDefaultResProfile();
        ready(200).setData(train(200, 0, 0, 0));
        assertTrue(data.timingSanityCheck(1));
        // With P and N swapped, the switchings fall at the same times but with the opposite sign,
        // and the check is expected to fail.
        data.setData(train(200, 0, 0, 1));
        assertFalse(data.timingSanityCheck(1));
    }

    @Test
    public void stacksAverageAndTrendCorrectionRemovesDrift() {
        settings.setDefaultResProfile();
        ready(200).setData(train(200, 2, 0, 0));
        data.updateStackValue();
        data.setData(train(200, 4, 0, 0));
        data.updateStackValue();
        assertEquals(2, data.getStackNum());
        // Sample 250 is at 1250 ms, inside a positive pulse, so the stacked value is 10 V plus the
        // mean drift of (2+4)/2 V/s times 1.25 s, which is 13.75.
        assertEquals(10 + 3 * 1.25f, data.getDataStack().get(250).v, 1e-4);
        float[] corrected = data.getTrendCorrectedValues();
        // After trend correction, the drift is gone and the train's 0.1 A and 10 V are left.
        assertEquals(0.1f, corrected[0], 1e-5);
        assertEquals(10f, corrected[1], 1e-3);
    }

    @Test
    public void ipIsTheDecayAfterThePulsesPerPulseVoltage() {
        settings.setDefaultIpProfile();
        ready(76).setData(train(76, 0, 0.1, 0));
        data.updateStackValue();
        data.extractIpData();
        // With chargeability 0.1 the expected value is 48 within 5. The same steps on a train with
        // no decay must give 0, so the result comes only from the decay.
        assertEquals(48, data.computeIP(), 5);

        MeasurementData none = new MeasurementData(settings);
        none.parseMeasurementData(String.format(READY, 76));
        none.setData(train(76, 0, 0, 0));
        none.updateStackValue();
        none.extractIpData();
        assertEquals(0, none.computeIP(), 0.01);
    }
}
