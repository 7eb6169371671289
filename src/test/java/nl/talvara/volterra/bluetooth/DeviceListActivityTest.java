/*
 * Checks that DeviceListActivity starts discovery when it is set up and lists bonded devices
 * first, then devices reported by ACTION_FOUND broadcasts, each shown as name, newline and
 * address. It also checks that tapping an entry finishes the activity with RESULT_OK and only the
 * address in EXTRA_DEVICE_ADDRESS.
 */
package nl.talvara.volterra.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.talvara.volterra.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void listsPairedAndFoundDevicesAndReturnsTheTappedAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("Meter one");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

        DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
        // setupActivity runs the activity through resume, so discovery must already be running at
        // this point.
        assertTrue(adapter.isDiscovering());
        // The found device has no name set on it; the test expects the EXTRA_NAME value, "Meter
        // two", to be shown.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"))
                .putExtra(BluetoothDevice.EXTRA_NAME, "Meter two"));
        // The broadcast receiver only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(2, list.getCount());
        // The paired row comes first and the found row second.
        assertEquals("Meter one\n00:11:22:33:44:55", list.getItemAtPosition(0));
        assertEquals("Meter two\nAA:BB:CC:DD:EE:FF", list.getItemAtPosition(1));

        // Position 1 is the found device. The clicked view is null, so the listener must get the
        // address without that view.
        list.performItemClick(null, 1, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("AA:BB:CC:DD:EE:FF",
                shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }
}
