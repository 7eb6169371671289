/*
 * Draws a horizontal bar of 20 boxes showing a voltage. setBatteryLevel divides its int by 1000,
 * stores the result and requests a redraw. onDraw then paints every box grey and, for a positive
 * level, fills boxes from the left in one colour chosen by voltage band. The fill count grows
 * linearly from 9 to 12.6, so the bar is full from about 12.51 up.
 */
package nl.talvara.volterra.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {

    public static final float ORANGE_VOLT_LEVEL = 11.5f;
    public static final float RED_VOLT_LEVEL = 10.5f;
    public static final float GREEN_VOLT_LEVEL = 15f;

    /**
     * Range spread over the 20 boxes: each box covers (12.6 - 9) / 20 = 0.18, and a box fills once
     * the level passes its midpoint.
     */
    private static final float START_VOLT_LEVEL = 9f;
    private static final float STOP_VOLT_LEVEL = 12.6f;

    Paint  mGreyPaint;
    Paint  mRedPaint;
    Paint  mOrangePaint;
    Paint  mGreenPaint;
    Paint  mBlockPaint;

    /**
     * Null until the first setBatteryLevel call, which keeps onDraw to grey boxes only.
     */
    private Float batteryLevel;

    public BatteryView(Context context) {
        super(context);
        init(null, 0);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mGreyPaint = new Paint();
        mGreyPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mGreyPaint.setColor(Color.parseColor("#FFeeeeee"));
        mGreyPaint.setStyle(Paint.Style.FILL);

        mRedPaint = new Paint();
        mRedPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mRedPaint.setColor(Color.parseColor("#FFee0000"));
        mRedPaint.setStyle(Paint.Style.FILL);

        mOrangePaint = new Paint();
        mOrangePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mOrangePaint.setColor(Color.parseColor("#FFf4b042"));
        mOrangePaint.setStyle(Paint.Style.FILL);

        mGreenPaint = new Paint();
        mGreenPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mGreenPaint.setColor(Color.parseColor("#FF00dd00"));
        mGreenPaint.setStyle(Paint.Style.FILL);

        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int contentWidth = getWidth() - paddingLeft - paddingRight;
        final int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Each block is a twentieth of the content width and its box is 80% of a block. With
        // contentWidth 200 and no padding, box i spans i*10 to i*10+8, inset 4 px top and bottom.
        final float blockwidth = contentWidth/20f;
        final float boxwidth = blockwidth*0.8f;
        final float halfboxwidth = boxwidth/2f;

        for(int i=0; i < 20; i++) {
            canvas.drawRect(paddingLeft+i*blockwidth, paddingTop+halfboxwidth, paddingLeft+i*blockwidth+boxwidth, paddingTop+contentHeight-halfboxwidth, mGreyPaint);
        }

        if(batteryLevel != null && batteryLevel > 0) {

            // The first two boxes are always red for a positive level; the fill loop paints over
            // them only past 9.09 and 9.27, so even a tiny positive level shows two red boxes.
            canvas.drawRect(paddingLeft, paddingTop+halfboxwidth, paddingLeft+boxwidth, paddingTop+contentHeight-halfboxwidth, mRedPaint);
            canvas.drawRect(paddingLeft+blockwidth, paddingTop+halfboxwidth, paddingLeft+boxwidth+blockwidth, paddingTop+contentHeight-halfboxwidth, mRedPaint);

            // Example: 11.0 is not below 10.5 but is below 11.5, so the fill is orange; 15.0 or
            // more falls through to red.
            if (batteryLevel < RED_VOLT_LEVEL) {
                mBlockPaint = mRedPaint;
            } else if (batteryLevel < ORANGE_VOLT_LEVEL) {
                mBlockPaint = mOrangePaint;
            } else if (batteryLevel < GREEN_VOLT_LEVEL) {
                mBlockPaint = mGreenPaint;
            } else {
                mBlockPaint = mRedPaint;
            }

            for (int i = 0; i < 20; i++) {
                // Box i fills when the level exceeds 9 + (i + 0.5) * 0.18. For 12.0, boxes 0 to 16
                // pass (box 16 needs 11.97) and box 17 needs 12.15, so 17 boxes turn green and the
                // loop stops at the first miss.
                if (batteryLevel > START_VOLT_LEVEL + ((i + 0.5f) * (STOP_VOLT_LEVEL - START_VOLT_LEVEL) / 20f))
                    canvas.drawRect(paddingLeft+i*blockwidth, paddingTop+halfboxwidth, paddingLeft+i*blockwidth+boxwidth, paddingTop+contentHeight-halfboxwidth, mBlockPaint);
                else
                    break;
            }
        }

    }

    public void setBatteryLevel(int level) {
        // Divides by 1000 so the int matches the volt thresholds: 12000 becomes 12.0. Zero or
        // below leaves grey boxes only, since onDraw needs a level above 0.
        batteryLevel = level/1000f;
        invalidate();
    }
}
