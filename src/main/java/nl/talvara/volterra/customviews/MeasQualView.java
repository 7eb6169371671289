/*
 * Draws a bar of 20 boxes for a quality value between 0.5 and 1. setQualLevel stores the value and
 * requests a redraw. onDraw paints every box grey, then for a positive value fills boxes from the
 * left in one colour chosen by band.
 */
package nl.talvara.volterra.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MeasQualView extends View {

    /**
     * 1.0 and above is not below GREEN_LEVEL, so it is drawn red like values under 0.6; 0.75 is
     * orange.
     */
    public static final float ORANGE_LEVEL = 0.9f;
    public static final float RED_LEVEL = 0.6f;
    public static final float GREEN_LEVEL = 1.0f;

    /**
     * Each box covers (1 - 0.5) / 20 = 0.025 and fills once the value passes its midpoint, so box
     * 0 needs 0.5125 and box 19 needs 0.9875.
     */
    private static final float START_LEVEL = 0.5f;
    private static final float STOP_LEVEL = 1f;

    Paint  mGreyPaint;
    Paint  mRedPaint;
    Paint  mOrangePaint;
    Paint  mGreenPaint;
    Paint  mBlockPaint;

    /**
     * Null means grey boxes only, and setQualLevel accepts null.
     */
    private Float qualLevel;

    public MeasQualView(Context context) {
        super(context);
        init(null, 0);
    }

    public MeasQualView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public MeasQualView(Context context, AttributeSet attrs, int defStyle) {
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

        final float blockwidth = contentWidth/20f;
        final float boxwidth = blockwidth*0.8f;
        final float halfboxwidth = boxwidth/2f;

        for(int i=0; i < 20; i++) {
            // Box i spans i * blockwidth + boxwidth to i * blockwidth + 2 * boxwidth from the
            // view's own left and top edges, with padding only shrinking the content size. With
            // contentWidth 200 that is 10 * i + 8 to 10 * i + 16.
            canvas.drawRect(i* blockwidth +boxwidth, halfboxwidth, i* blockwidth +2f*boxwidth, contentHeight-halfboxwidth, mGreyPaint);
        }

        if(qualLevel != null && qualLevel > 0) {

            // The first two boxes are always red for a positive value and stay red until the value
            // passes 0.5125 and 0.5375.
            canvas.drawRect(boxwidth, halfboxwidth, 2f*boxwidth, contentHeight-halfboxwidth, mRedPaint);
            canvas.drawRect(boxwidth+ blockwidth, halfboxwidth, 2f*boxwidth+ blockwidth, contentHeight-halfboxwidth, mRedPaint);

            if (qualLevel < RED_LEVEL) {
                mBlockPaint = mRedPaint;
            } else if (qualLevel < ORANGE_LEVEL) {
                mBlockPaint = mOrangePaint;
            } else if (qualLevel < GREEN_LEVEL) {
                mBlockPaint = mGreenPaint;
            } else {
                mBlockPaint = mRedPaint;
            }

            for (int i = 0; i < 20; i++) {
                // For 0.8, boxes 0 to 11 pass (box 11 needs 0.7875) and box 12 needs 0.8125, so 12
                // boxes turn orange.
                if (qualLevel > START_LEVEL + ((i + 0.5f) * (STOP_LEVEL - START_LEVEL) / 20f))
                    canvas.drawRect(i* blockwidth +boxwidth, halfboxwidth, i* blockwidth +2f*boxwidth, contentHeight-halfboxwidth, mBlockPaint);
                else
                    break;
            }
        }

    }

    public void setQualLevel(Float level) {
        qualLevel = level;
        invalidate();
    }
}
