/*
 * Runs measurements against the meter and checks the commands it received, in order, together with
 * the result text, icons, graph and buttons. Meter fields set before a run bring out the paths for
 * weak signal, reversed polarity, high voltage, a meter error and a manual stop. Settings and the
 * accept dialog are checked for what they do to the next run and to the result returned.
 */
package nl.talvara.volterra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import nl.talvara.volterra.R;
import nl.talvara.volterra.customviews.GraphView;

public class MeasureActivityTest extends MeterTestBase {

    /**
     * The timing command every resistivity run sends after its power and stack commands.
     */
    private static final String RES_TIMING = "T,Z,1000,P,600,Z,200,N,1000,Z,200,P,600,Z,1000";

    /**
     * Fails with the whole text as message when it doesn't match, then parses the first group.
     */
    private static float number(String text, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        assertTrue(text, matcher.matches());
        return Float.parseFloat(matcher.group(1));
    }

    @Test
    public void resistivityRunShowsTheGroundResistance() {
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        activity.findViewById(R.id.start_meas_button).performClick();
        // Cancelling the start dialog closes it and sends nothing to the meter.
        activity.cancelMeasBtn.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(meter.received.isEmpty());

        runToEnd(activity);
        // The full command sequence of one run that needs no retry.
        assertEquals(List.of("P,50", "S,1000", RES_TIMING, "W,42", "G,42", "M,42", "D,0,1000"), meter.received);
        assertEquals(100, number(text(activity, R.id.result_text), "R = (\\S+) Ohm, s/n = \\d+"), 0.5);
        for (int icon : new int[]{R.id.warning_icon, R.id.meas_icon, R.id.done_icon}) {
            assertEquals("✓", text(activity, icon));
        }
        Float quality = ReflectionHelpers.getField(activity.findViewById(R.id.meas_qual_view), "qualLevel");
        assertTrue(quality > 0.95f);
        assertFalse(activity.findViewById(R.id.stop_meas_button).isEnabled());
    }

    @Test
    public void weakSignalRaisesThePowerAndRestartsWithoutWarning() {
        // Noise makes the screen raise the power from 50 to 65 and start again.
        meter.noise = 8;
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        startRun(activity);
        // Waits until a G,42 has arrived after P,65, which shows the restarted run got past its
        // timing.
        waitFor(() -> meter.received.contains("P,65") && meter.received.lastIndexOf("G,42") > meter.received.indexOf("P,65"));
        List<String> restart = meter.received.subList(meter.received.indexOf("P,65"), meter.received.size());
        assertEquals(List.of("P,65", "S,1000", RES_TIMING, "G,42"), restart.subList(0, 4));
        // The warning command is sent only in the first attempt.
        assertEquals(1, java.util.Collections.frequency(meter.received, "W,42"));
    }

    @Test
    public void ipRunShowsTheChargeabilityAndItsGraph() {
        // With this chargeability the run should report about 48 mV/V.
        meter.chargeability = 0.1;
        MeasureActivity activity = open(MeasureActivity.class, "ip").get();
        runToEnd(activity);
        assertEquals(48, number(text(activity, R.id.result_text), "M = (\\S+) mV/V"), 5);

        GraphView graph = activity.findViewById(R.id.graph_view);
        shadowOf(activity).clickMenuItem(R.id.action_graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals(MeasureActivity.GraphState.TOTAL, ReflectionHelpers.getField(graph, "displayMode"));
        graph.layout(0, 0, 360, 300);
        // Draws once in TOTAL mode before switching to IP.
        graph.draw(new BoundsCanvas(360, 300));
        shadowOf(activity).clickMenuItem(R.id.action_graph);
        assertEquals(MeasureActivity.GraphState.IP, ReflectionHelpers.getField(graph, "displayMode"));
        // The maximum sits on the content's top edge (the view has a padding of 8) and no sample
        // falls below the 0 at the bottom.
        BoundsCanvas ip = new BoundsCanvas(360, 300);
        graph.draw(ip);
        assertEquals(8, ip.bounds[1], 0.5);
        assertTrue(ip.bounds[3] <= 292.5);

        // The first back only hides the graph; the second closes the screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, graph.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reversedPolarityStillEndsOnTheFirstStack() {
        // A negative resistance should give the same command sequence and a negative result.
        meter.resistance = -100;
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        runToEnd(activity);
        assertEquals(List.of("P,50", "S,1000", RES_TIMING, "W,42", "G,42", "M,42", "D,0,1000"), meter.received);
        assertEquals(-100, number(text(activity, R.id.result_text), "R = (\\S+) Ohm, s/n = \\d+"), 0.5);
    }

    @Test
    public void resistivityGraphTogglesBetweenHiddenAndTotal() {
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        runToEnd(activity);
        GraphView graph = activity.findViewById(R.id.graph_view);
        shadowOf(activity).clickMenuItem(R.id.action_graph);
        assertEquals(View.VISIBLE, graph.getVisibility());
        // The curves run from the content's top edge, where the maximum label is, to its bottom
        // edge, though the pulses are not symmetric.
        graph.layout(0, 0, 360, 300);
        BoundsCanvas total = new BoundsCanvas(360, 300);
        graph.draw(total);
        assertEquals(8, total.bounds[1], 0.5);
        assertEquals(292, total.bounds[3], 0.5);
        shadowOf(activity).clickMenuItem(R.id.action_graph);
        // In resistivity mode the second click hides the graph instead of switching to IP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, graph.getVisibility());
    }

    @Test
    public void highVoltageCutsThePowerAndGoesOnWithoutWarning() {
        // A high resistance under a voltage limit makes the screen lower the power to 35% and
        // restart without the warning command.
        meter.resistance = 2000;
        meter.voltageLimit = 150;
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        runToEnd(activity);
        assertEquals("Power level: 35%", text(activity, R.id.power_level_textview));
        List<String> restart = meter.received.subList(meter.received.indexOf("P,35"), meter.received.size());
        assertEquals(List.of("P,35", "S,1000", RES_TIMING, "G,42", "M,42", "D,0,1000"), restart);
        assertEquals(2000, number(text(activity, R.id.result_text), "R = (\\S+) Ohm, s/n = \\d+"), 5);
    }

    @Test
    public void meterErrorStopsTheRun() {
        // A low battery makes the meter answer the warning with an error, which stops the run.
        meter.battery = 10000;
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        startRun(activity);
        waitFor(() -> ShadowToast.showedToast("Measurement stopped"));
        assertTrue(ShadowToast.showedToast("Error in WARNING. LOW_BATTERY, 10000."));
        // The stop is also sent to the meter as Q.
        waitFor(() -> meter.received.contains("Q"));
        assertTrue(activity.findViewById(R.id.start_meas_button).isEnabled());
        assertFalse(activity.findViewById(R.id.stop_meas_button).isEnabled());
    }

    @Test
    public void stopSendsQuitAndResetsTheScreen() {
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        startRun(activity);
        activity.findViewById(R.id.stop_meas_button).performClick();
        waitFor(() -> ShadowToast.showedToast("Measurement stopped") && meter.received.size() > 1);
        // Stop right after the power command sends Q next.
        assertEquals(List.of("P,50", "Q"), meter.received.subList(0, 2));
        assertTrue(activity.findViewById(R.id.start_meas_button).isEnabled());
        assertFalse(activity.findViewById(R.id.stop_meas_button).isEnabled());
        assertFalse(activity.findViewById(R.id.accept_button).isEnabled());
    }

    /**
     * Opens settings from the menu, chooses the mode, types the power, checks the duration button
     * at durationIndex and saves; returns the dialog so callers can see it closed.
     */
    private static Dialog saveSettings(MeasureActivity activity, boolean manual, String power, int durationIndex) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(manual ? R.id.radio_mode_manual : R.id.radio_mode_auto).performClick();
        ((EditText) dialog.findViewById(R.id.power_level)).setText(power);
        ((RadioButton) ((RadioGroup) dialog.findViewById(R.id.duration_resistivity)).getChildAt(durationIndex)).setChecked(true);
        dialog.findViewById(R.id.bt_save).performClick();
        return dialog;
    }

    @Test
    public void settingsSetTheNextRunsPowerAndAreShownAgain() {
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        // 150 is sent as 100, and an empty field as 50.
        String[] typed = {"80", "150", ""};
        String[] sent = {"P,80", "P,100", "P,50"};
        for (int i = 0; i < typed.length; i++) {
            assertFalse(saveSettings(activity, true, typed[i], 1).isShowing());
            meter.received.clear();
            runToEnd(activity);
            assertEquals(sent[i], meter.received.get(0));
        }
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) reopened.findViewById(R.id.radio_mode_manual)).isChecked());
        assertTrue(((RadioButton) ((RadioGroup) reopened.findViewById(R.id.duration_resistivity)).getChildAt(1)).isChecked());
        // Reopening shows the power of the last run, 50.
        assertEquals("50", ((EditText) reopened.findViewById(R.id.power_level)).getText().toString());
        reopened.findViewById(R.id.bt_close).performClick();

        // Saving auto mode hides the manual fields on the next opening.
        saveSettings(activity, false, "80", 0);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Dialog auto = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) auto.findViewById(R.id.radio_mode_auto)).isChecked());
        assertEquals(View.GONE, auto.findViewById(R.id.view_mode_manual).getVisibility());
    }

    @Test
    public void acceptReturnsTheResistivityAndCloses() {
        MeasureActivity activity = open(MeasureActivity.class, "resist").get();
        runToEnd(activity);
        activity.findViewById(R.id.accept_button).performClick();
        // Confirming the dialog returns the resistivity under "RESISTIVITY".
        activity.acceptDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(100, shadowOf(activity).getResultIntent().getFloatExtra("RESISTIVITY", 0), 0.5);
    }
}
