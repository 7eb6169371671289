/*
 * Checks the device info screen: the info and version requests it sends and how it shows their
 * replies, and how the battery text follows the voltage.
 */
package nl.talvara.volterra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import nl.talvara.volterra.R;

public class DeviceInfoActivityTest extends MeterTestBase {

    @Test
    public void infoButtonShowsInfoVersionAndBattery() {
        DeviceInfoActivity activity = open(DeviceInfoActivity.class, null).get();
        activity.findViewById(R.id.get_info_button).performClick();
        waitFor(() -> !text(activity, R.id.text_view_version).isEmpty());
        // Info and version are requested in this order.
        assertEquals(java.util.List.of("I", "V"), meter.received);
        assertEquals("I:INFO,MAX_SAMPLES:10000,RESET:0,ACCU:12400,POWER:0", text(activity, R.id.text_view_info));
        assertEquals("V:1.0", text(activity, R.id.text_view_version));
        // ACCU in millivolts becomes volts: 12400 shows as 12.4 V and sets the gauge level to
        // 12.4.
        assertEquals("12.4 V, good", text(activity, R.id.text_view_battery));
        assertEquals(12.4f, (Float) ReflectionHelpers.getField(activity.findViewById(R.id.battery_view), "batteryLevel"), 0.001);
        // The twenty boxes stay inside the gauge: box 0 at the left edge, the last ending within the width.
        View gauge = activity.findViewById(R.id.battery_view);
        gauge.layout(0, 0, 200, 40);
        BoundsCanvas canvas = new BoundsCanvas(200, 40);
        gauge.draw(canvas);
        assertEquals(0, canvas.bounds[0], 0.01);
        assertTrue(canvas.bounds[2] <= 200);
    }

    @Test
    public void batteryWordFollowsTheVoltage() {
        DeviceInfoActivity activity = org.robolectric.Robolectric.setupActivity(DeviceInfoActivity.class);
        // Values on each side of the borders: 14999 shows as "15.0 V" yet is still good, so the
        // word follows the millivolts and not the rounded text.
        int[] millivolts = {10449, 10500, 11500, 14999, 15000};
        String[] shown = {"10.4 V, too low", "10.5 V, low", "11.5 V, good", "15.0 V, good", "15.0 V, too high"};
        for (int i = 0; i < millivolts.length; i++) {
            activity.adaptBatteryUI(millivolts[i]);
            assertEquals(shown[i], text(activity, R.id.text_view_battery));
        }
    }
}
