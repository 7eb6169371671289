/*
 * Base for the screen tests: every test gets a new MeterTestBase.meter paired under ADDRESS, and
 * ShadowMeterDevice is installed. Helpers store the address in preferences, run the main looper
 * until a condition holds, open a screen and wait for its link, and start a run. BoundsCanvas
 * records the extents of what a view draws.
 */
package nl.talvara.volterra.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import host.MeterStandIn;
import host.ShadowMeterDevice;
import nl.talvara.volterra.R;

/** Runs the device screens against the stand-in meter, paired and remembered. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMeterDevice.class)
public abstract class MeterTestBase {

    static final String ADDRESS = "00:11:22:33:44:55";
    MeterStandIn meter;

    @Before
    public void pairMeter() {
        // A new meter before each test, so received commands and settings don't carry over.
        meter = new MeterStandIn("Volterra meter", ADDRESS).pair();
    }

    static void remember(String address) {
        // commit() writes at once, so a screen created right after reads the address.
        RuntimeEnvironment.getApplication().getSharedPreferences("nl.talvara.edunia.preferences",
                Context.MODE_PRIVATE).edit().putString("BL_DEVICE_KEY", address).commit();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Tests the condition before each idle; messages from the link's threads arrive on the
        // main looper, so idling delivers them.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Opens a screen, which connects to the remembered meter. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, String measMode) {
        // Remembered first, so the screen connects on its own when resumed.
        remember(ADDRESS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("measMode", measMode);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        // The content view appearing is taken as the sign that the link is up.
        waitFor(() -> activity.findViewById(R.id.content_view).isShown());
        return controller;
    }

    /** Starts a run: the start button, then the start dialog's confirm. */
    static void startRun(MeasureActivity activity) {
        activity.findViewById(R.id.start_meas_button).performClick();
        activity.startMeasBtn.performClick();
    }

    /** Starts a run and waits until its result can be accepted. */
    static void runToEnd(MeasureActivity activity) {
        startRun(activity);
        waitFor(() -> activity.findViewById(R.id.accept_button).isEnabled());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Keeps the outer bounds of the boxes and of the thick data lines drawn on it: left, top, right, bottom. */
    static class BoundsCanvas extends Canvas {
        /**
         * Starts at the extremes, so the first point sets all four.
         */
        final float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

        BoundsCanvas(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        /**
         * Widens the bounds by one point: a rect (10,20)-(30,40) gives {10,20,30,40}, and a later
         * line to (5,50) makes it {5,20,30,50}.
         */
        private void see(float x, float y) {
            bounds[0] = Math.min(bounds[0], x);
            bounds[1] = Math.min(bounds[1], y);
            bounds[2] = Math.max(bounds[2], x);
            bounds[3] = Math.max(bounds[3], y);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            see(left, top);
            see(right, bottom);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            if (paint.getStrokeWidth() == 8) {
                see(startX, startY);
                see(stopX, stopY);
            }
        }
    }
}
