/*
 * Screen that connects through BaseActivity and, on a button press, runs the info sequence.
 * BaseActivity stores the info and version replies and calls refreshUI after each, which shows
 * them and turns the battery level from InfoData into a voltage with a status text.
 */
package nl.talvara.volterra.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.material.components.utils.Tools;

import nl.talvara.volterra.R;
import nl.talvara.volterra.customviews.BatteryView;

/**
 * Shows the reply to the MODE_INFO sequence, which asks for INFO and then VERSION, plus the
 * battery level parsed from the info.
 */
public class DeviceInfoActivity extends BaseActivity {

    private Button getInfoButton;
    private TextView infoView;
    private TextView versionView;
    private TextView batteryTextView;

    BatteryView batteryView;

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_device_info);
        initToolbar();
        batteryView = findViewById(R.id.battery_view);
        infoView = findViewById(R.id.text_view_info);
        versionView = findViewById(R.id.text_view_version);
        getInfoButton = findViewById(R.id.get_info_button);
        batteryTextView = findViewById(R.id.text_view_battery);
        // the listeners for the button

        getInfoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // get info
                        Log.d("MTW", "getting information");
                        doGetInfo(); // execute the appropriate command
                    }
                }
        );
    }

    @Override
    public void refreshUI() {
        if (version != null)
            versionView.setText(version);
        if (info != null)
            infoView.setText(info);
        if (iData != null && iData.getBatteryLevel() != null &&
                iData.getBatteryLevel() > 0) {
            adaptBatteryUI(iData.getBatteryLevel());
        }
    }

    /**
     * Thresholds: below 10.5 V too_low, below 11.5 V bat_low, below 15.0 V bat_good, otherwise
     * too_high. Example: 12340 gives 12.34 V, which is bat_good. The battery view gets the raw
     * value.
     */
    public void adaptBatteryUI(Integer batLevel) {
        if (batLevel != null && batLevel > 0) {
            // entered value is 1000 times the real voltage, if it is a measured value
            float batteryVoltage = batLevel / 1000f;
            batteryView.setBatteryLevel(batLevel); // takes care of refreshing
            // now we can display a good warning message
            String batteryWarning = getString(R.string.too_high);
            if (batteryVoltage < 10.5f) {
                batteryWarning = getString(R.string.too_low);
            } else if (batteryVoltage < 11.5f){
                batteryWarning = getString(R.string.bat_low);
            } else if (batteryVoltage < 15.0f) {
                batteryWarning = getString(R.string.bat_good);
            }
            // Rounds to tenths of a volt: 12340 / 100.0 = 123.4, which rounds to 123 and prints as
            // 12.3.
            long tenthVolts = Math.round(batLevel / 100.0);
            float roundedVoltage = tenthVolts / 10.0F;
            String toPrint = roundedVoltage + getString(R.string.volt) + batteryWarning;
            batteryTextView.setText(toPrint);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.device_info_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.device_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Tools.setSystemBarColor(this, R.color.colorAccent);
    }

}
