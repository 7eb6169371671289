/*
 * Fills a list from the bonded devices and then from discovery results, each item being a name and
 * address on two lines. Tapping an item stops discovery and returns that address; leaving any
 * other way gives RESULT_CANCELED.
 */
package nl.talvara.volterra.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import nl.talvara.volterra.R;

/**
 * Lists the paired devices and those that discovery finds. A tap returns the device's address
 * under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DeviceListActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevices;

    /**
     * Bonded devices are skipped because onCreate has already listed them from getBondedDevices().
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                addDevice(intent.getStringExtra(BluetoothDevice.EXTRA_NAME), device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set first, so back or any other exit without a tap reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.device_list);
        list.setAdapter(mDevices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBtAdapter.cancelDiscovery();
                // The address is the last line of the item.
                String item = mDevices.getItem(position);
                Intent intent = new Intent();
                // Takes everything after the last line end, so "Meter\n00:11:22:33:44:55" returns
                // just the address.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, item.substring(item.lastIndexOf('\n') + 1));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Registered before discovery starts, so no found device is missed.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device.getName(), device.getAddress());
        }
        mBtAdapter.startDiscovery();
    }

    private void addDevice(String name, String address) {
        String item = name + "\n" + address;
        // Discovery can report the same device several times; the exact text match keeps one item
        // each.
        if (mDevices.getPosition(item) < 0) mDevices.add(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
