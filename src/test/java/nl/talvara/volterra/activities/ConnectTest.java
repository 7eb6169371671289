/*
 * Checks how the measuring screens find and keep a link to the meter: with no Bluetooth, with a
 * remembered address, with one picked from the device list, with the adapter switched off, and
 * after a failed connect or a lost link. Each test gets a freshly paired meter from MeterTestBase.
 */
package nl.talvara.volterra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import nl.talvara.volterra.R;
import nl.talvara.volterra.bluetooth.DeviceListActivity;

public class ConnectTest extends MeterTestBase {

    /**
     * Reads the same preferences file and key that remember() writes, so a test can see which
     * address a screen stored.
     */
    private static String remembered() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("nl.talvara.edunia.preferences",
                Context.MODE_PRIVATE).getString("BL_DEVICE_KEY", null);
    }

    /**
     * The panel counts as shown only while the content view is hidden.
     */
    private static boolean panelShown(Activity activity) {
        return activity.findViewById(R.id.bluetooth_view).isShown()
                && !activity.findViewById(R.id.content_view).isShown();
    }

    @Test
    public void withoutBluetoothTheScreenSaysSoAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only created, not resumed, since the screen should give up in onCreate.
        DeviceInfoActivity activity = Robolectric.buildActivity(DeviceInfoActivity.class).create().get();
        assertTrue(ShadowToast.showedToast("Bluetooth is not available"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rememberedMeterConnectsOnResume() {
        DeviceInfoActivity activity = open(DeviceInfoActivity.class, null).get();
        TextView status = activity.findViewById(R.id.status_connection_text);
        assertEquals("Connected to the device", status.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.colorPracticaGreen),
                ((ColorDrawable) status.getBackground()).getColor());
        assertFalse(activity.findViewById(R.id.bluetooth_view).isShown());
        // The address is still stored after connecting.
        assertEquals(ADDRESS, remembered());
    }

    @Test
    public void withoutRememberedMeterTheChosenOneConnects() {
        ActivityController<MeasureActivity> controller = Robolectric.buildActivity(MeasureActivity.class).setup();
        MeasureActivity activity = controller.get();
        waitFor(() -> panelShown(activity));
        activity.findViewById(R.id.start_bt_scan).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());

        // Pausing before the result and resuming after it follows the order Android uses when a
        // started activity returns.
        controller.pause();
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS));
        controller.resume();
        waitFor(() -> activity.findViewById(R.id.content_view).isShown());
        assertTrue(activity.findViewById(R.id.start_meas_button).isEnabled());
        assertEquals(ADDRESS, remembered());
    }

    @Test
    public void bluetoothOffIsSwitchedOnFirst() {
        // Switching the adapter off should make the screen ask the user to enable it before any
        // connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        remember(ADDRESS);
        ActivityController<DeviceInfoActivity> controller = Robolectric.buildActivity(DeviceInfoActivity.class).setup();
        DeviceInfoActivity activity = controller.get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Enabled before the result comes back, as if the user had accepted the request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        controller.resume();
        waitFor(() -> activity.findViewById(R.id.content_view).isShown());
    }

    @Test
    public void failedConnectShowsThePanelAgain() throws Exception {
        // Switched off before the screen opens, so the first connect fails.
        meter.setOn(false);
        remember(ADDRESS);
        DeviceInfoActivity activity = Robolectric.setupActivity(DeviceInfoActivity.class);
        waitFor(() -> "Unable to connect to the device".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(panelShown(activity));
    }

    @Test
    public void lostLinkShowsThePanelAndComingBackReconnects() throws Exception {
        ActivityController<DeviceInfoActivity> controller = open(DeviceInfoActivity.class, null);
        DeviceInfoActivity activity = controller.get();
        meter.setOn(false);
        waitFor(() -> "The connection to the device was lost".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(panelShown(activity));

        meter.setOn(true);
        controller.pause();
        // Runs whatever was queued while paused; the panel must stay and nothing may be started
        // until the screen resumes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panelShown(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.resume();
        waitFor(() -> activity.findViewById(R.id.content_view).isShown());
    }
}
