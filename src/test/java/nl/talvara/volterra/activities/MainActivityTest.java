/*
 * Checks the start menu: three tiles with their titles, each opening its screen with the expected
 * measMode extra.
 */
package nl.talvara.volterra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.talvara.volterra.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuShowsThreeItemsAndOpensTheirScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Volterra", ((Toolbar) activity.findViewById(R.id.main_activity_toolbar)).getTitle());
        GridView grid = activity.findViewById(R.id.iconGrid);
        String[] titles = {"Resistivity measurement", "Induced polarization measurement", "Device info"};
        Class<?>[] screens = {MeasureActivity.class, MeasureActivity.class, DeviceInfoActivity.class};
        // Device info is started without a measMode extra.
        String[] modes = {"resist", "ip", null};
        assertEquals(3, grid.getAdapter().getCount());
        View cell = null;
        for (int i = 0; i < 3; i++) {
            // Each cell after the first is the previous one handed back for reuse.
            cell = grid.getAdapter().getView(i, cell, grid);
            TextView title = cell.findViewById(R.id.menu_icon_text);
            assertEquals(titles[i], title.getText());
            // Clicking without a view still runs the grid's item listener.
            grid.performItemClick(null, i, 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(modes[i], started.getStringExtra("measMode"));
        }
        // Each click started exactly one screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
