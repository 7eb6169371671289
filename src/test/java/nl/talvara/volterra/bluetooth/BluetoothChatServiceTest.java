/*
 * Checks that BluetoothChatService cuts the bytes a remote device sends into replies and hands
 * each reply to its handler as a byte array in a what 2 message. The test connects to a device,
 * pumps the main looper until a what 1 message reports state 3, then writes into the socket's
 * input feeder. Each idle call waits for a running total of replies. It covers a reply split over
 * two writes, two replies in one write, and a binary data reply whose payload holds LF and CR
 * bytes.
 */
package nl.talvara.volterra.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChatServiceTest {

    /**
     * Replies in arrival order. The handler fills this list on the main looper, so the indices in
     * the asserts follow the order the bytes were written.
     */
    private final List<byte[]> replies = new ArrayList<>();
    /**
     * The arg1 of the latest what 1 message. The connect loop polls until this is 3 before it
     * touches the socket's streams.
     */
    private int state;

    /**
     * Polls at most 2000 times, sleeping 2 ms and then running queued main-looper messages each
     * time, so messages posted from other threads get delivered. It asserts the exact count, so an
     * extra reply fails as well as a missing one.
     */
    private void idle(int wantedReplies) throws InterruptedException {
        for (int i = 0; i < 2000 && replies.size() < wantedReplies; i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(wantedReplies, replies.size());
    }

    @Test
    public void repliesArriveWholeAndAlone() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothChatService service = new BluetoothChatService(
                org.robolectric.RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any other message code is ignored.
                if (msg.what == 1) state = msg.arg1;
                if (msg.what == 2) replies.add((byte[]) msg.obj);
            }
        });
        // True asks for the secure socket, which is the object the next statement fetches.
        service.connect(device, true);
        // the secure socket is one shared object under Robolectric
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        for (int i = 0; i < 2000 && state != 3; i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Bytes written here are what the service reads from the socket, so they play the meter's
        // side.
        OutputStream meter = shadowOf(socket).getInputStreamFeeder();

        // a reply split across reads arrives whole
        meter.write("I:INFO,ACC".getBytes());
        meter.flush();
        // The pause makes it likely that the first half is read on its own, so the assert checks
        // that halves are joined across reads.
        Thread.sleep(50);
        meter.write("U:12400\r\n".getBytes());
        meter.flush();
        idle(1);
        // The two halves are joined and the CR LF is not part of the reply.
        assertEquals("I:INFO,ACCU:12400", new String(replies.get(0)));

        // two replies in one read arrive as two
        meter.write("W:WARNING\r\nW:READY\r\n".getBytes());
        meter.flush();
        idle(3);
        assertEquals("W:WARNING", new String(replies.get(1)));
        assertEquals("W:READY", new String(replies.get(2)));

        // a data reply holding line-end bytes arrives whole, up to its checksum
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write("D:READY,DATA:".getBytes());
        // The payload holds a bare LF and an LF CR pair but no CR LF.
        data.write(new byte[]{0, '\n', '\r', 0, '\n', 1});
        data.write("CHECKSUM:37".getBytes());
        meter.write(data.toByteArray());
        // "Q:OK" ends with a bare LF, so a lone LF must end a text reply, while the LFs inside the
        // data payload must not.
        meter.write("\r\nQ:OK\n".getBytes());
        meter.flush();
        idle(5);
        // The reply keeps every byte up to the checksum digits and drops the CR LF.
        assertArrayEquals(data.toByteArray(), replies.get(3));
        assertEquals("Q:OK", new String(replies.get(4)));
    }
}
