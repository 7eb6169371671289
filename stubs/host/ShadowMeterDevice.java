/*
 * Host glue for Robolectric: hands the Bluetooth socket that the app opens to a paired
 * MeterStandIn, which plays the meter at its other end.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class ShadowMeterDevice extends ShadowBluetoothDevice {

    @RealObject private BluetoothDevice device;

    /**
     * Builds the socket via the real method, then, unlike Android, hands it to any MeterStandIn
     * paired at the device's address.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = reflector(DeviceReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
        MeterStandIn meter = MeterStandIn.PAIRED.get(device.getAddress());
        if (meter != null) meter.attach(socket);
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
    }
}
