/*
 * Checks CommandHandler against a BluetoothChatService whose write is overridden to record each
 * command as a string instead of sending it. The steps helper drives nextCommand as a state
 * machine: it starts from INIT, feeds each returned step back in, and stops on the empty string or
 * after five calls. The tests compare both the step names and the recorded wire text, which has
 * the form "$", letter, comma-separated values, "#", LF. Other tests check power capping,
 * upper-casing, dropping empty commands, matching answers by their first letter, and error code
 * names.
 */
package nl.talvara.volterra.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.talvara.volterra.bluetooth.BluetoothChatService;
import nl.talvara.volterra.models.MeasurementData;
import nl.talvara.volterra.models.MeasurementSettings;

@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {

    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> sent = new ArrayList<>();
    /**
     * Because write is overridden, commands never reach a socket and no connection is needed.
     */
    private final CommandHandler commands = new CommandHandler(
            new BluetoothChatService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())) {
                @Override
                public void write(byte[] out) {
                    sent.add(new String(out));
                }
            });
    private final MeasurementSettings settings = new MeasurementSettings();

    /** Runs a mode from step INIT and returns the steps it went through. */
    private List<String> steps(int mode, MeasurementData data) {
        List<String> steps = new ArrayList<>();
        String step = "INIT";
        // Five calls bound a sequence that never returns the empty string; the longest sequence
        // checked here has four steps.
        for (int i = 0; i < 5 && !step.isEmpty(); i++) {
            step = commands.nextCommand(mode, step, settings, data);
            steps.add(step);
        }
        return steps;
    }

    @Test
    public void eachModeSendsItsSequence() {
        settings.setDefaultValues();
        settings.setDefaultResProfile();
        assertEquals(List.of("POWER", "SAMPLE", "TIMING", ""), steps(1, null));
        // The T command lists polarity and millisecond pairs of the default resistivity profile,
        // in order.
        assertEquals(List.of("$P,50#\n", "$S,1000#\n", "$T,Z,1000,P,600,Z,200,N,1000,Z,200,P,600,Z,1000#\n"), sent);

        sent.clear();
        // Modes 2, 3 and 4 each send one command and then end. In all three the value sent after
        // the letter is 42.
        assertEquals(List.of("WARNING", ""), steps(2, null));
        assertEquals(List.of("GAIN", ""), steps(3, null));
        assertEquals(List.of("MEASURE", ""), steps(4, null));
        // INFO and VERSION send bare letters with no values, as "$I#" and "$V#".
        assertEquals(List.of("INFO", "VERSION", ""), steps(5, null));
        assertEquals(List.of("$W,42#\n", "$G,42#\n", "$M,42#\n", "$I#\n", "$V#\n"), sent);

        sent.clear();
        MeasurementData data = new MeasurementData(settings);
        // SAMPLES:800 from this reply becomes the range of the data request, "$D,0,800#", starting
        // at index 0.
        data.parseMeasurementData("M:READY,ACCU:12400,SAMPLES:800,SAMPLE_FREQUENCY:200,MEASURE_TIME:4000,"
                + "VOLTAGE_DIVISOR:10000,CURRENT_DIVISOR:10000,POWER:50");
        assertEquals("GETDATA", commands.nextCommand(6, "INIT", settings, data));
        // From GETDATA the handler stays in GETDATA and sends the same request again.
        assertEquals("GETDATA", commands.nextCommand(6, "GETDATA", settings, data));
        // Together, the two mode 9 calls send a single "$Q#".
        assertEquals("", commands.nextCommand(9, "INIT", settings, data));
        assertEquals("QUIT", commands.nextCommand(9, "QUIT", settings, data));
        assertEquals(List.of("$D,0,800#\n", "$D,0,800#\n", "$Q#\n"), sent);
    }

    @Test
    public void commandsAreCappedUppercasedAndNeverEmpty() {
        // 150 goes out as 100, and setPowerLevel sends its command right away.
        commands.setPowerLevel(150);
        // Lower-case "q" is sent as "Q". The empty command sends nothing, which is why the list
        // holds only two entries.
        commands.sendCommandForResult("q");
        commands.sendCommandForResult("");
        assertEquals(List.of("$P,100#\n", "$Q#\n"), sent);
    }

    @Test
    public void answerIsExpectedOnlyWithTheStepsLetter() {
        // Steps and reply letters are paired by index. Each step is checked with its own letter
        // and with the next step's letter (wrapping after 10), so an answer meant for another step
        // is rejected.
        String[] steps = {"QUIT", "WARNING", "MEASURE", "POWER", "SAMPLE", "TIMING", "INFO", "VERSION", "GAIN", "GETDATA"};
        String letters = "QWMPSTIVGD";
        for (int i = 0; i < steps.length; i++) {
            assertTrue(steps[i], commands.isExpectedAnswer(letters.charAt(i) + ":OK", steps[i]));
            assertFalse(steps[i], commands.isExpectedAnswer(letters.charAt((i + 1) % 10) + ":OK", steps[i]));
        }
        // INIT has no reply letter, and empty or null arguments give false rather than an
        // exception.
        assertFalse(commands.isExpectedAnswer("I:OK", "INIT"));
        assertFalse(commands.isExpectedAnswer("", "INFO"));
        assertFalse(commands.isExpectedAnswer(null, "INFO"));
        assertFalse(commands.isExpectedAnswer("I:OK", null));
    }

    @Test
    public void errorCodesTranslateToNames() {
        // Codes are passed as strings, and a code with no name, such as 99, gives UNDEFINED_ERROR.
        assertEquals("LOW_BATTERY", ErrorHandler.translateErrorCode("1"));
        assertEquals("HIGH_VOLTAGE_LIMIT", ErrorHandler.translateErrorCode("14"));
        assertEquals("UNDEFINED_ERROR", ErrorHandler.translateErrorCode("99"));
    }
}
