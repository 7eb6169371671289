/*
 * Runs a resistivity or induced-polarization measurement screen. The start button opens a
 * confirmation dialog. Confirming starts a chain of steps whose completions arrive in taskDone:
 * settings, an optional warning step, gain, then measurement. parseData takes each binary data
 * block. It updates the stack, the result text, the graph and the quality bar, then decides
 * whether to raise power and restart, finish, or measure another stack. measData is rebuilt on
 * every restart, and clearUI resets warningNeeded and allowHigherVoltage. The accept dialog
 * returns the voltage-to-current ratio as the activity result.
 */
package nl.talvara.volterra.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.material.components.utils.Tools;

import nl.talvara.volterra.R;
import nl.talvara.volterra.customviews.GraphView;
import nl.talvara.volterra.customviews.MeasQualView;
import nl.talvara.volterra.models.MeasurementData;
import nl.talvara.volterra.utils.IconTextView;

public class MeasureActivity extends BaseActivity {

    /**
     * HIDDEN is tracked only by this activity; the graph view itself is only ever given TOTAL or
     * IP as its display mode.
     */
    public enum GraphState { HIDDEN, TOTAL, IP}

    private enum StartMode { START_NEW, START_STACK }

    /**
     * parseData ends the run once the absolute signal-to-noise ratio exceeds this value.
     */
    private final int MIN_SIG_NOISE = 20;
    /**
     * While still on the first stack, an absolute signal-to-noise below this value makes parseData
     * raise the power level and restart.
     */
    private final int INCREASE_POWER_SIG_NOISE = 2;
    /**
     * Once getStackNum() exceeds this value, parseData ends the run even if the signal-to-noise
     * ratio stays low.
     */
    private final int MAX_STACK_NUM = 10;

    private Button  doMeasurementButton;
    private Button  doStopButton;
    private Button  doAcceptButton;
    private LinearLayout highVoltWarn;

    private MeasQualView measQualView;

    /**
     * Set only by updateMeasValueRes from the trend-corrected values; the accept dialog divides
     * the voltage by this current to build its result.
     */
    private float measCurrent;
    private float measVoltage;

    private TextView resultText;
    private TextView warningText;
    private TextView measureText;
    private TextView doneText;
    private TextView powerLevel;

    private IconTextView doneIcon;
    private IconTextView measureIcon;
    private IconTextView warningIcon;

    private ProgressBar     progressWarning;
    private ProgressBar     progressMeasure;

    /**
     * Built once in onCreate and reused each time the accept button is pressed.
     */
    AlertDialog acceptDialog;

    /**
     * The start and cancel buttons below live inside this dialog's layout; createMeasStartDialog
     * looks them up once.
     */
    private Dialog startMeasDialog;
    TextView startMeasBtn;
    TextView cancelMeasBtn;

    private GraphView   graphView;
    /**
     * Menu-level graph state, kept apart from the graph view's own display mode; clearUI sets this
     * to HIDDEN while giving the view TOTAL.
     */
    private GraphState graphViewState;


    /**
     * Only updateMeasValueRes assigns this; while it is exactly 0 the quality indicator is left
     * unchanged.
     */
    private float          currentSigToNoise = 0.0f;
    /**
     * Cleared when a high-voltage report arrives, which blocks automatic power raises until the
     * next clearUI.
     */
    private boolean        allowHigherVoltage = true;

    /**
     * Decides whether SETTINGS_DONE goes through the warning step; automatic restarts after a
     * power change set it false to skip that step.
     */
    private boolean        warningNeeded = true;


    /**
     * Calls BaseActivity's two-argument onCreate with the layout, so the platform super call lint
     * check is suppressed. The dialogs must be created before their buttons get listeners, because
     * createMeasStartDialog is what assigns startMeasBtn and cancelMeasBtn.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_measure);
        initToolbar();
        // Keeps the display on for the whole time this screen is shown, including long multi-stack
        // runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        doMeasurementButton = findViewById(R.id.start_meas_button);
        doStopButton = findViewById(R.id.stop_meas_button);
        doAcceptButton= findViewById(R.id.accept_button);
        warningIcon = findViewById(R.id.warning_icon);
        measureIcon = findViewById(R.id.meas_icon);
        doneIcon = findViewById(R.id.done_icon);
        warningText = findViewById(R.id.warning_textview);
        measureText = findViewById(R.id.meas_textview);
        doneText = findViewById(R.id.done_textview);
        powerLevel = findViewById(R.id.power_level_textview);
        progressWarning = findViewById(R.id.progress_warning);
        progressMeasure = findViewById(R.id.progress_measure);
        graphView = findViewById(R.id.graph_view);
        highVoltWarn = findViewById(R.id.high_volt_warning);
        measQualView = findViewById(R.id.meas_qual_view);
        resultText = findViewById(R.id.result_text);

        // The start button only opens the confirmation dialog; the actual start happens in the
        // dialog's start listener.
        doMeasurementButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
             startMeasDialog.show();
            }
        });

        // Asks for a quit and then replaces measData at once, so no stacks gathered so far survive
        // into the next run. The screen itself is reset later, when QUIT_DONE arrives in taskDone.
        doStopButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Log.d("MTW", "stop button clicked");
                doQuit();
                doMeasurementButton.setEnabled(true);

                // Clear measurement data
                measData = new MeasurementData(measSettings);
            }
        });

        createMeasStartDialog();
        createAcceptDialog();
        // Confirming starts a run from an empty MeasurementData and an idle screen, with the
        // warning step and automatic power raises allowed again.
        startMeasBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMeasDialog.dismiss();
                warningNeeded = true;
                measData = new MeasurementData(measSettings);
                clearUI();
                doStartMeasurement();
            }
        });
        cancelMeasBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMeasDialog.dismiss();
            }
        });

        doAcceptButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
              acceptDialog.show();
            }
        });

        // set default values in start screen
        measSettings.setDefaultValues();
        // Defaults are applied first and then the profile for the current mode; onResume runs
        // after this and reads the power level they set.
        if (measurementMode== MeasMode.RESIST) measSettings.setDefaultResProfile();
        else  measSettings.setDefaultIpProfile();

     }

    /**
     * onResume also runs right after onCreate, so this clearUI call is what first sets the button
     * states and the power-level text.
     */
    public void onResume(){
        super.onResume();
        // reset of fields if user goes away and comes back
        clearUI();
    }


    /**
     * Returns every step indicator to grey, enables only the start button and resets the warning
     * and power-raise flags. It leaves measData untouched, so callers that need fresh data must
     * create it themselves. It also empties the graph data but does not change the graph view's
     * visibility.
     */
    private void clearUI(){
        doMeasurementButton.setEnabled(true);
        doStopButton.setEnabled(false);
        doAcceptButton.setEnabled(false);

        warningNeeded = true;
        allowHigherVoltage = true;
        warningIcon.setText(R.string.icon_circle);
        measureIcon.setText(R.string.icon_circle);
        doneIcon.setText(R.string.icon_circle);
        warningIcon.setTextColor(getBaseContext().getResources().getColor(R.color.grey_20));
        measureIcon.setTextColor(getBaseContext().getResources().getColor(R.color.grey_20));
        doneIcon.setTextColor(getBaseContext().getResources().getColor(R.color.grey_20));

        warningText.setTextColor(getBaseContext().getResources().getColor(R.color.grey_20));
        measureText.setTextColor(getBaseContext().getResources().getColor(R.color.grey_20));
        doneText.setTextColor(getBaseContext().getResources().getColor(R.color.grey_20));
        powerLevel.setTextColor(getBaseContext().getResources().getColor(R.color.grey_20));

        resultText.setText("");

        String doingMeasurement = getBaseContext().getResources().getString(R.string.doing_measurement);
        measureText.setText(doingMeasurement + " 1");
        // The power level is read from measSettings on each call, so it reflects any value saved
        // in the settings dialog or changed by an automatic adjustment.
        powerLevel.setText(getString(R.string.power_level) + measSettings.getPowerLevel() + "%");

        progressWarning.setVisibility(View.INVISIBLE);
        progressMeasure.setVisibility(View.INVISIBLE);
        measQualView.setQualLevel(null);

        hideHighVoltWarning();
        graphViewState=GraphState.HIDDEN;
        graphView.setDisplayMode(GraphState.TOTAL);
        graphView.setData(null);
        graphView.invalidate();
    }


    /**
     * Sets the toolbar title from measurementMode, so the mode must already be known when onCreate
     * runs.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.resist_activity_toolbar);
        setSupportActionBar(toolbar);
        if (measurementMode== MeasMode.RESIST)
            getSupportActionBar().setTitle(R.string.resistivity);
        else
            getSupportActionBar().setTitle(R.string.induced_pol);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this, R.color.colorAccent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_resist, menu);
        return true;
    }

    /**
     * The graph action cycles through states. In resistivity mode it goes HIDDEN, TOTAL, HIDDEN.
     * In IP mode it goes HIDDEN, TOTAL, IP, HIDDEN. Every item still falls through to the
     * superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_graph) {

            if (measurementMode== MeasMode.RESIST) {
                // Resistivity
                if (graphViewState==GraphState.HIDDEN) {
                    // Resistivity always shows total
                    showGraph();
                    graphViewState=GraphState.TOTAL;
                    showTotalData();
                }
                else {
                    hideGraph();
                    graphViewState=GraphState.HIDDEN;
                }
            } else if (measurementMode== MeasMode.IP) {
                // Induced polarization
                if (graphViewState==GraphState.HIDDEN) {
                    showGraph();
                    graphViewState=GraphState.TOTAL;
                    showTotalData();
                }
                else if (graphViewState==GraphState.TOTAL) {
                    graphViewState=GraphState.IP;
                    showIPData();
                }
                else {
                    hideGraph();
                    graphViewState=GraphState.HIDDEN;
                }
            }
        }

        else if (item.getItemId() == R.id.action_settings) {
            showSettingsDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showTotalData() {
        graphView.setDisplayMode(GraphState.TOTAL);
        graphView.invalidate();
    }

    private void showIPData() {
        graphView.setDisplayMode(GraphState.IP);
        graphView.invalidate();
    }




    /**
     * Slides the graph down by its own height while fading it out, then sets it GONE when the
     * animation ends so it no longer takes layout space.
     */
    public void hideGraph() {
        graphView.animate()
                .translationY(graphView.getHeight())
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        graphView.clearAnimation();
                        graphView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The view must be made visible before animating, otherwise the slide back to translation 0
     * and the fade-in would not be seen.
     */
    public void showGraph() {
        graphView.setVisibility(View.VISIBLE);
        graphView.animate()
                .translationY(0)
                .alpha(1f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        graphView.clearAnimation();
                    }
                });
    }

    /**
     * Builds a new dialog on every call and prefills it from measSettings. Saving in auto mode
     * only sets the mode flag. Saving in manual mode also writes the power level and both cycle
     * durations.
     */
    private void showSettingsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_settings);
        dialog.setCancelable(true);

        final AppCompatRadioButton modeAuto = dialog.findViewById(R.id.radio_mode_auto);
        final AppCompatRadioButton modeManual = dialog.findViewById(R.id.radio_mode_manual);
        final LinearLayout viewModeManual = dialog.findViewById(R.id.view_mode_manual);
        final AppCompatEditText powerLevelView = dialog.findViewById(R.id.power_level);
        final RadioGroup cycleDurationResist = dialog.findViewById(R.id.duration_resistivity);
        final RadioGroup cycleDurationIP = dialog.findViewById(R.id.duration_ip);


        if (measSettings.getAutoMode()){
            modeManual.setChecked(false);
            modeAuto.setChecked(true);
            viewModeManual.setVisibility(View.GONE);
        }
        else {
            modeManual.setChecked(true);
            modeAuto.setChecked(false);
            viewModeManual.setVisibility(View.VISIBLE);
        }

        if (measSettings.getPowerLevel()>0) {
            powerLevelView.setText("" + measSettings.getPowerLevel());
        }

        if (measSettings.getDurationCycleResist()>0){
            // Durations are stored so that child index 0 means 2; for example, a stored duration
            // of 4 checks the third radio button at index 2.
            RadioButton currentRadioBut=(RadioButton)cycleDurationResist.getChildAt(measSettings.getDurationCycleResist()-2);
            currentRadioBut.setChecked(true);
        }

        if (measSettings.getDurationCycleIP()>0) {
            RadioButton currentRadioBut = (RadioButton) cycleDurationIP.getChildAt(measSettings.getDurationCycleIP() - 2);
            currentRadioBut.setChecked(true);
        }


        // The copied window attributes are applied only after show(), which makes the dialog span
        // the full width with its height fitted to the content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Both mode radio buttons share this logic: the manual panel is visible exactly when auto
        // mode is not checked.
        dialog.findViewById(R.id.radio_mode_auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!modeAuto.isChecked()) {
                    viewModeManual.setVisibility(View.VISIBLE);
                } else {
                    viewModeManual.setVisibility(View.GONE);
                }
            }
        });

        dialog.findViewById(R.id.radio_mode_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!modeAuto.isChecked()) {
                    viewModeManual.setVisibility(View.VISIBLE);
                } else {
                    viewModeManual.setVisibility(View.GONE);
                }
            }
        });

        dialog.findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modeAuto.isChecked()) {
                    measSettings.setAutoMode(true);

                } else if (modeManual.isChecked()) {

                    // set powerlevel
                    measSettings.setAutoMode(false);
                    String powerlevelText=powerLevelView.getText().toString();
                    if (!powerlevelText.isEmpty()) {
                        Integer newPowerLevel =Integer.valueOf(powerlevelText );
                        if (newPowerLevel !=null) {
                            // Keeps the power level within 10 to 100; for example, 150 is stored
                            // as 100 and 5 as 10.
                            if (newPowerLevel > 100) newPowerLevel = 100;
                            else if (newPowerLevel < 10) newPowerLevel = 10;

                            // set power level
                            measSettings.setPowerLevel(newPowerLevel);
                            Log.d("MTW", "Power level:" + newPowerLevel);
                        }
                    }
                    else {
                        // An empty power field in manual mode falls back to 50.
                        measSettings.setPowerLevel(50);
                        Log.d("MTW", "Power level:" + measSettings.getPowerLevel());
                    }

                    // set resistivity cycle duration
                    int selected_duration_resistivity=cycleDurationResist.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    View radioResistvButton = cycleDurationResist.findViewById(selected_duration_resistivity);
                    // With no button checked, the index is negative and falls back to the first
                    // button, so the stored duration becomes 2; the third button gives 2 + 2 = 4.
                    int idx = cycleDurationResist.indexOfChild(radioResistvButton);
                    if (idx<0) idx=0;
                    idx+=2; // offset because first radiobutton has value of 2.
                    measSettings.setDurationCycleResist(idx);

                    // set IP cycle duration
                    int selected_duration_pi=cycleDurationIP.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    View radioPIButton = cycleDurationIP.findViewById(selected_duration_pi);
                    idx = cycleDurationIP.indexOfChild(radioPIButton);
                    if (idx<0) idx=0;
                    idx+=2; // offset because first radiobutton has value of 2.
                    measSettings.setDurationCycleIP(idx);

                }
                dialog.dismiss();

                 }
        });

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }


    /**
     * Called from BaseActivity; it re-enables only the start button and leaves the stop and accept
     * buttons as they are.
     */
    @Override
    protected void enableButtons(){doMeasurementButton.setEnabled(true);}



    /**
     * Only creates and wires up the view lookups; the dialog is shown from the start button
     * listener.
     */
    private void createMeasStartDialog(){
        startMeasDialog = new Dialog(this);
        startMeasDialog.setContentView(R.layout.dialog_meas_start);
        startMeasBtn = startMeasDialog.findViewById(R.id.startMeasTxt);
        cancelMeasBtn = startMeasDialog.findViewById(R.id.cancelMeasTxt);
    }

    /**
     * OK returns RESULT_OK with the ratio measVoltage / measCurrent; for example, voltage 2.5 and
     * current 0.5 give 5.0, and a zero current gives 0.0. Cancel only closes the dialog.
     */
    private void createAcceptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.accept_and_return)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent returnIntent = new Intent();
                        if (measCurrent != 0.0f)  returnIntent.putExtra("RESISTIVITY", measVoltage / measCurrent);
                        else returnIntent.putExtra("RESISTIVITY", 0.0f);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }})

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }});
        acceptDialog=builder.create();
    }

    /**
     * Locks the start button and enables stop before the first step is requested, so a second run
     * cannot be started on top of this one.
     */
    private void doStartMeasurement(){
        doMeasurementButton.setEnabled(false);
        doStopButton.setEnabled(true);
        powerLevel.setText(getString(R.string.power_level) + measSettings.getPowerLevel() + "%");
        doSettings();
    }

    /**
     * The banner is never set GONE: showing slides it back to translation 0 and fades it in, and
     * hiding moves it down by its height and fades it out.
     */
    private void showHighVoltWarning() {
        highVoltWarn.animate()
                .translationY(0)
                .alpha(1f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        highVoltWarn.clearAnimation();
                    }
                });
    }

    private void hideHighVoltWarning() {
        highVoltWarn.animate()
                .translationY(highVoltWarn.getHeight())
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        highVoltWarn.clearAnimation();
                    }

                });
    }

    protected void taskDone(int taskId, String strResult) {
        // Tasks normally run settings, warning (only if warningNeeded), gain and measurement.
        // HIGH_VOLTAGE restarts at settings after a high-voltage report, and QUIT_DONE resets the
        // screen.
        // Any other id is ignored.
        switch (taskId){
            case SETTINGS_DONE:
                // settings done
                if (warningNeeded) {
                    warningText.setTextColor(getBaseContext().getResources().getColor(R.color.grey_80));
                    progressWarning.setVisibility(View.VISIBLE);
                    doWarning();
                    showHighVoltWarning();

                }
                else {
                    doGain();
                    showHighVoltWarning();
                }
                break;

            case WARNING_DONE:
                // warning done
                showHighVoltWarning();
                doGain();
                break;
            case GAIN_DONE:
                // gain done
                progressWarning.setVisibility(View.INVISIBLE);
                progressMeasure.setVisibility(View.VISIBLE);

                warningIcon.setText(R.string.icon_check);
                warningIcon.setTextColor(getBaseContext().getResources().getColor(R.color.colorPrimary));
                measureText.setTextColor(getBaseContext().getResources().getColor(R.color.grey_80));
                powerLevel.setTextColor(getBaseContext().getResources().getColor(R.color.grey_80));
                String doingMeasurement = getBaseContext().getResources().getString(R.string.doing_measurement);
                measureText.setText(doingMeasurement+" "+(measData.getStackNum()+1));
                doMeasurement();
                break;
            case MEAS_DONE:
                // measurement done
                Log.d("MTW", "Parsing measurement data");
                // A parse failure shows a message and resets the screen, but measData keeps its
                // contents until the next start or stop replaces it.
                if (measData.parseMeasurementData(strResult)) {
                    Log.d("MTW", "get data");
                    doGetData();
                }
                else {
                    Toast.makeText(this, R.string.error_in_parsing_measurement, Toast.LENGTH_LONG).show();
                    clearUI();
                }
            break;
            case HIGH_VOLTAGE:
                // Receives error message for high voltage
                Log.d("MTW", getString(R.string.high_voltage_detected));
                // Cuts power to 70% rounded; for example, 65 becomes 46 (45.5 rounded). Clearing
                // allowHigherVoltage stops parseData from raising it again during this run.
                measSettings.setPowerLevel((int)Math.round(measSettings.getPowerLevel()*0.7));
                allowHigherVoltage = false;
                powerLevel.setText(getString(R.string.power_level) + measSettings.getPowerLevel() + "%");
                measData = new MeasurementData(measSettings);
                warningNeeded=false;
                doSettings();
            break;
            case QUIT_DONE:
                // measurement stopped
                Toast.makeText(this, R.string.measurement_stopped, Toast.LENGTH_LONG).show();
                clearUI();
                break;
            default:
                break;
        }
    }

    /**
     * Handles one binary data block. If binary parsing or the timing check fails, it resets the
     * screen and returns before the stack value is updated. Otherwise it updates the stack, the
     * mode-specific result, the graph and the quality bar, then chooses whether to raise power,
     * finish, or measure another stack.
     */
    protected void parseData(byte[] data, int msgLen, int messageID) {
        if (!measData.parseDataWithBinary(data, msgLen, messageID)){
            Log.d("MTW", "problem with parsing data with binary");
            Toast.makeText(this, "Error in parsing data", Toast.LENGTH_LONG).show();
            clearUI();
            return;
        }

        if (!measData.timingSanityCheck(1)){
            Log.d("MTW", "problem with timing check");
            Toast.makeText(this, R.string.error_in_data_timing, Toast.LENGTH_LONG).show();
            clearUI();
            return;
        }

        Log.d("MTW", "Result Ok on timing sanity check");
        measData.updateStackValue();

        if (measurementMode== MeasMode.RESIST) updateMeasValueRes();
        else                                   updateMeasValueIp();

        graphView.setData(measData);
        graphView.invalidate();

        // sets quality indicator
        if (currentSigToNoise!=0.0f) {
            // Todo: make the quality a good measure
            measQualView.setQualLevel(1.0f - 1.0f / Math.abs(currentSigToNoise));
        }

        // Power is raised only while still on the first stack, only if no high-voltage error has
        // occurred since the last clearUI, and only below 100%. Each raise multiplies power by 1.3
        // and caps it at 100, e.g. 50 becomes 65 and 80 becomes 104, which is capped to 100. The
        // stacks gathered so far are dropped, and the sequence restarts at settings without the
        // warning step. The signal-to-noise value is compared without its sign, as reversed
        // electrodes give a negative one.
        if (allowHigherVoltage && measData.getStackNum()==1 && measSettings.getPowerLevel()<100 && Math.abs(currentSigToNoise) < INCREASE_POWER_SIG_NOISE) {
            Log.d("MTW", "increasing power level");
            warningNeeded=false;
            measSettings.setPowerLevel(Math.min(100,(int)Math.round(measSettings.getPowerLevel()*1.3)));
            powerLevel.setText(getString(R.string.power_level) + measSettings.getPowerLevel() + "%");
            measData = new MeasurementData(measSettings);
            doSettings();
        }
        else if (Math.abs(currentSigToNoise) > MIN_SIG_NOISE || measData.getStackNum() > MAX_STACK_NUM) {
            measureIcon.setText(R.string.icon_check);
            progressMeasure.setVisibility(View.INVISIBLE);
            doneIcon.setText(R.string.icon_check);
            measureIcon.setTextColor(getBaseContext().getResources().getColor(R.color.colorPrimary));
            doneText.setTextColor(getBaseContext().getResources().getColor(R.color.grey_80));
            doneIcon.setTextColor(getBaseContext().getResources().getColor(R.color.colorPrimary));
            doAcceptButton.setEnabled(true);
            doStopButton.setEnabled(false);
            doMeasurementButton.setEnabled(true);
            hideHighVoltWarning();

        } else {
            // Otherwise it measures another stack; getStackNum() + 1 labels the next one.
            String doingMeasurement = getBaseContext().getResources().getString(R.string.doing_measurement);
            measureText.setText(doingMeasurement+" "+(measData.getStackNum()+1));

            doMeasurement();
        }
    }

    /**
     * Index 1 of the trend-corrected values is taken as voltage and index 0 as current.
     * Signal-to-noise is the voltage divided by the noise standard deviation. R is rounded to two
     * decimals; for example, 1.2345 / 0.5 gives 246.9 after scaling by 100, which rounds to 247
     * and displays as 2.47.
     */
    private void updateMeasValueRes() {
        float[] trendCorrectedValues=measData.getTrendCorrectedValues();
        float noiseSD= measData.getNoiseSD();
        currentSigToNoise = trendCorrectedValues[1]/noiseSD;

        measVoltage = trendCorrectedValues[1];
        measCurrent = trendCorrectedValues[0];
        String result = "R = " + Math.round(trendCorrectedValues[1] * 100.0 /trendCorrectedValues[0]) / 100.0 + " Ohm, ";
        result += "s/n = " + Math.round(Math.abs(currentSigToNoise));
        resultText.setText(result);

    }

    /**
     * Rounds the IP value to one decimal, for example 12.34 shows as 12.3. It leaves
     * currentSigToNoise unchanged, so parseData's power and finish checks use its last value.
     */
    private void updateMeasValueIp() {
        measData.extractIpData();
        String result = "M = " + Math.round(measData.computeIP()*10.0) / 10.0 + " mV/V";
        resultText.setText(result);
    }





    /**
     * While the graph is shown, back only hides it; a second back leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (graphViewState == GraphState.HIDDEN) super.onBackPressed();
        else {
            hideGraph();
            graphViewState = GraphState.HIDDEN;
        }
    }
}
