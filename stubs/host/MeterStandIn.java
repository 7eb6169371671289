/*
 * Stand-in for the resistivity / IP meter, a device that is not here. It plays the remote end of
 * the Bluetooth socket that the app opens under Robolectric (ShadowMeterDevice hands it over),
 * reads each "$CMD#" command and answers from what it was sent and from its own settings: a ground
 * resistance, noise on the voltage, a chargeability that decays after each pulse, its battery and
 * its voltage limit.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeterStandIn {

    static final Map<String, MeterStandIn> PAIRED = new ConcurrentHashMap<>();

    private static final double MAX_CURRENT = 0.2;       // A at power 100
    private static final double DECAY_MILLIS = 500;      // time constant of the IP decay
    private static final int VOLTAGE_DIVISOR = 10000;    // counts per V
    private static final int CURRENT_DIVISOR = 100000;   // counts per A
    private static final int MAX_SAMPLES = 10000;
    private static final int LOW_BATTERY = 10500;        // mV

    // Settings of whoever starts it.
    public final String name;
    public final String address;
    public double resistance = 100;     // Ohm
    public double noise = 0.001;        // V, standard deviation on each voltage sample
    public double chargeability = 0;    // V/V of the pulse voltage left when a pulse ends
    public int battery = 12400;         // mV
    public double voltageLimit = 400;   // V
    public String firmware = "1.0";

    /** Every command received, as sent without "$" and "#". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final Random random = new Random(42);
    private volatile boolean on = true;
    private volatile OutputStream link;
    private int power;
    private int samples;
    private char[] polarities = new char[0];
    private int[] millis = new int[0];
    private int[][] measured;

    public MeterStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Pairs the meter with the phone, whose Bluetooth is switched on. */
    public MeterStandIn pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        PAIRED.put(address, this);
        return this;
    }

    /** Switching off drops the link; a meter that is off refuses connections. */
    public void setOn(boolean on) throws IOException {
        this.on = on;
        if (!on && link != null) link.close();
    }

    void attach(BluetoothSocket socket) throws IOException {
        if (!on) {
            socket.close();
            shadowOf(socket).setConnectException(new IOException("meter switched off"));
            return;
        }
        final InputStream commands = shadowOf(socket).getOutputStreamSink();
        final OutputStream replies = shadowOf(socket).getInputStreamFeeder();
        link = replies;
        Thread thread = new Thread(() -> serve(commands, replies), "meter " + address);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(InputStream commands, OutputStream replies) {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = commands.read()) >= 0) {
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String command = line.toString().trim();
                line.setLength(0);
                if (command.startsWith("$") && command.endsWith("#")) {
                    command = command.substring(1, command.length() - 1);
                    received.add(command);
                    replies.write(answer(command));
                    replies.flush();
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    synchronized byte[] answer(String command) throws IOException {
        String[] f = command.split(",");
        String fault = fault();
        switch (f[0]) {
            case "P":
                power = Integer.parseInt(f[1]);
                return text("P:" + power);
            case "S":
                samples = Integer.parseInt(f[1]);
                return text("S:" + samples);
            case "T":
                polarities = new char[(f.length - 1) / 2];
                millis = new int[polarities.length];
                for (int i = 0; i < polarities.length; i++) {
                    polarities[i] = f[1 + 2 * i].charAt(0);
                    millis[i] = Integer.parseInt(f[2 + 2 * i]);
                }
                return text("T:" + trainMillis());
            case "I":
                return text("I:INFO,MAX_SAMPLES:" + MAX_SAMPLES + ",RESET:0,ACCU:" + battery + ",POWER:" + power);
            case "V":
                return text("V:" + firmware);
            case "Q":
                return text("Q:OK");
            case "W":
                return fault != null ? text(fault) : text("W:WARNING", "W:READY");
            case "G":
                return fault != null ? text(fault) : text("G:GAIN_ADJUST", "G:READY");
            case "M":
                if (fault != null) return text(fault);
                measure();
                return text("M:MEASURING", "M:READY,ACCU:" + battery + ",SAMPLES:" + samples
                        + ",SAMPLE_FREQUENCY:" + sampleFrequency()
                        + ",MEASURE_TIME:" + samples * 1000 / sampleFrequency()
                        + ",VOLTAGE_DIVISOR:" + VOLTAGE_DIVISOR + ",CURRENT_DIVISOR:" + CURRENT_DIVISOR
                        + ",POWER:" + power);
            case "D":
                int start = Integer.parseInt(f[1]);
                int count = Integer.parseInt(f[2]);
                if (measured == null || start < 0 || start + count > measured.length) return text("E12");
                return data(start, count);
            default:
                return text("E4");
        }
    }

    private String fault() {
        if (battery < LOW_BATTERY) return "E1," + battery;
        if (current() * resistance > voltageLimit) return "E14";
        return null;
    }

    private double current() {
        return power / 100.0 * MAX_CURRENT;
    }

    private int trainMillis() {
        int total = 0;
        for (int m : millis) total += m;
        return total;
    }

    /** Whole hertz at which the requested samples cover the timing train. */
    private int sampleFrequency() {
        return Math.max(1, (int) ((long) samples * 1000 / Math.max(1, trainMillis())));
    }

    /** Samples the current and the voltage over the ground along the timing train. */
    private void measure() {
        measured = new int[samples][2];
        double current = current();
        for (int k = 0; k < samples; k++) {
            double t = k * 1000.0 / sampleFrequency();
            double stepStart = 0;
            int sign = 0;
            int lastSign = 0;
            double lastEnd = 0;
            for (int j = 0; j < millis.length; j++) {
                int stepSign = polarities[j] == 'P' ? 1 : polarities[j] == 'N' ? -1 : 0;
                double stepEnd = stepStart + millis[j];
                if (t < stepEnd) {
                    sign = stepSign;
                    break;
                }
                if (stepSign != 0) {
                    lastSign = stepSign;
                    lastEnd = stepEnd;
                }
                stepStart = stepEnd;
            }
            double i = sign * current;
            double v = resistance * i + noise * random.nextGaussian();
            if (sign == 0 && lastSign != 0) {
                v += chargeability * resistance * current * lastSign * Math.exp(-(t - lastEnd) / DECAY_MILLIS);
            }
            measured[k][0] = (int) Math.round(i * CURRENT_DIVISOR);
            measured[k][1] = (int) Math.round(v * VOLTAGE_DIVISOR);
        }
    }

    /** "D:READY,DATA:", 6 bytes a sample (current, voltage: 24-bit big-endian), the checksum. */
    private byte[] data(int start, int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("D:READY,DATA:".getBytes());
        int checksum = 0;
        for (int k = start; k < start + count; k++) {
            for (int value : measured[k]) {
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int b = (value >> shift) & 0xFF;
                    checksum += b;
                    out.write(b);
                }
            }
        }
        out.write(("CHECKSUM:" + (checksum & 0xFF) + "\r\n").getBytes());
        return out.toByteArray();
    }

    private static byte[] text(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(line).append("\r\n");
        return out.toString().getBytes();
    }
}
