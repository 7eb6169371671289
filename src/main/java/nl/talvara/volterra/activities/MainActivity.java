/*
 * Start screen with a grid of three labelled icons built from string resources. A tap on the first
 * or second entry opens MeasureActivity with measMode "resist" or "ip", and a tap on the third
 * opens DeviceInfoActivity, which gets no extra.
 */
package nl.talvara.volterra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import nl.talvara.volterra.R;
import nl.talvara.volterra.utils.IconGrid;

public class MainActivity extends AppCompatActivity {

    /**
     * Positions must match the order in which populateMenu adds the entries.
     */
    private static final int INDUCED_POS = 1;
    private static final int RESIST_POS = 0;
    private static final int DEVICE_INFO_POS = 2;

    private Bundle bundle;

    GridView grid;
    List<String> menuItems = new ArrayList<>();
    List<String> menuIcons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar();
        populateMenu();

        // Both lists must be filled before the adapter is built, and an icon pairs with the label
        // at the same index.
        IconGrid adapter = new IconGrid(this, menuItems, menuIcons);


        grid = findViewById(R.id.iconGrid);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than the three listed do nothing.
                switch (position) {
                    case RESIST_POS: {
                        Intent intent = new Intent(MainActivity.this, MeasureActivity.class);
                        // Only the exact string "resist" or a missing extra selects RESIST in
                        // BaseActivity; any other value selects IP.
                        intent.putExtra("measMode", "resist");
                        startActivity(intent);
                    }
                    break;
                    case INDUCED_POS: {
                        Intent intent = new Intent(MainActivity.this, MeasureActivity.class);
                        intent.putExtra("measMode", "ip");
                        startActivity(intent);
                    }
                    break;
                    case DEVICE_INFO_POS: {
                        Intent intent = new Intent(MainActivity.this, DeviceInfoActivity.class);
                        startActivity(intent);
                    }
                    break;
                }
            }
        });

    }

    /**
     * The order of the adds fixes each entry's grid position and so which screen a tap opens.
     */
    private void populateMenu() {
        menuItems.add(getString(R.string.resistivity_meas));
        menuItems.add(getString(R.string.induced_pol_meas));
        menuItems.add(getString(R.string.device_info));
        menuIcons.add(getString(R.string.icon_resist));
        menuIcons.add(getString(R.string.icon_induced_pol));
        menuIcons.add(getString(R.string.icon_device_info));
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.main_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.volterra);
    }
}
