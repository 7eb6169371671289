/*
 * Plots a measurement as line graphs in one of two modes. setData caches the minimum and maximum
 * of current, voltage and time from MeasurementData, and setDisplayMode picks the mode; neither
 * requests a redraw. On each draw, onDraw stores padding and content size in fields, then
 * showTotalGraph draws current and voltage against time, or showIPGraph draws only the induced
 * polarization voltage. Each of those sets the graph ranges and pixel scales that the two mapping
 * methods and drawTimeTicks read, so they must be set before any mapping in the same pass.
 */
package nl.talvara.volterra.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import nl.talvara.volterra.R;
import nl.talvara.volterra.activities.MeasureActivity;
import nl.talvara.volterra.models.DataPoint;
import nl.talvara.volterra.models.MeasurementData;

public class GraphView extends View {

    private MeasurementData measData;
    private List<DataPoint> dPoints;
    /**
     * Only TOTAL selects the full graph; any other value, including null before setDisplayMode is
     * called, draws the IP graph.
     */
    private MeasureActivity.GraphState displayMode;

    private TextPaint mTextPaint;
    private TextPaint mTextPaintRed;
    private TextPaint mTextPaintBlue;
    private Paint mTimelinePaint;
    private Paint mCurrentAxesPaint;
    private Paint mVoltageAxesPaint;
    private Paint mCurrentPaint;
    private Paint mVoltagePaint;
    private float mTextWidth;
    private float mTextHeight;
    /**
     * Pixel points of the current and voltage segments, each an {x, y} pair from the mapping
     * methods; the end of one segment becomes the start of the next.
     */
    float[] piEnd, piStart, pvEnd, pvStart;
    int STROKE_WIDTH_AXIS =4;
    int STROKE_WIDTH_DATA =8;
    /**
     * Data ranges cached by setData; the graph ranges below are copied from them during drawing.
     */
    float tmin, tmax, vmin,vmax,imin,imax,vIPmin,vIPmax,tIPmin,tIPmax;
    int paddingLeft, paddingTop, paddingRight, paddingBottom, contentWidth, contentHeight;
    /**
     * Pixels per data unit, recomputed in the show methods from content size and the active range.
     */
    float scaleI, scaleV, halfContentHeight, scaleT;

    float tMinGraph,tMaxGraph;
    float vMinGraph,vMaxGraph;
    float iMinGraph,iMaxGraph;
    float t1Pos,t2Pos, yMidPos, yLowPos;

    public GraphView(Context context) {
        super(context);
        init(null, 0);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(35f);

        mTextPaintRed = new TextPaint();
        mTextPaintRed.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaintRed.setColor(Color.parseColor("#FFDD0000"));
        mTextPaintRed.setTextAlign(Paint.Align.LEFT);
        mTextPaintRed.setStyle(Paint.Style.FILL);
        mTextPaintRed.setTextSize(35f);

        mTextPaintBlue = new TextPaint();
        mTextPaintBlue.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaintBlue.setColor(Color.parseColor("#FF0000DD"));
        mTextPaintBlue.setTextAlign(Paint.Align.LEFT);
        mTextPaintBlue.setStyle(Paint.Style.FILL);
        mTextPaintBlue.setTextSize(35f);

        mTimelinePaint = new Paint();
        mTimelinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTimelinePaint.setColor(Color.parseColor("#FF000000"));
        mTimelinePaint.setStyle(Paint.Style.STROKE);
        mTimelinePaint.setStrokeJoin(Paint.Join.ROUND);
        mTimelinePaint.setStrokeCap(Paint.Cap.ROUND);
        mTimelinePaint.setStrokeWidth(STROKE_WIDTH_AXIS);

        mCurrentAxesPaint = new Paint();
        mCurrentAxesPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mCurrentAxesPaint.setColor(Color.parseColor("#FFDD0000"));
        mCurrentAxesPaint.setStyle(Paint.Style.STROKE);
        mCurrentAxesPaint.setStrokeJoin(Paint.Join.ROUND);
        mCurrentAxesPaint.setStrokeCap(Paint.Cap.ROUND);
        mCurrentAxesPaint.setStrokeWidth(STROKE_WIDTH_AXIS);

        mVoltageAxesPaint = new Paint();
        mVoltageAxesPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mVoltageAxesPaint.setColor(Color.parseColor("#FF0000DD"));
        mVoltageAxesPaint.setStyle(Paint.Style.STROKE);
        mVoltageAxesPaint.setStrokeJoin(Paint.Join.ROUND);
        mVoltageAxesPaint.setStrokeCap(Paint.Cap.ROUND);
        mVoltageAxesPaint.setStrokeWidth(STROKE_WIDTH_AXIS);

        mCurrentPaint = new Paint();
        mCurrentPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mCurrentPaint.setColor(Color.parseColor("#FFDD0000"));
        mCurrentPaint.setStyle(Paint.Style.STROKE);
        mCurrentPaint.setStrokeJoin(Paint.Join.ROUND);
        mCurrentPaint.setStrokeCap(Paint.Cap.ROUND);
        mCurrentPaint.setStrokeWidth(STROKE_WIDTH_DATA);

        mVoltagePaint = new Paint();
        mVoltagePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mVoltagePaint.setColor(Color.parseColor("#FF0000DD"));
        mVoltagePaint.setStyle(Paint.Style.STROKE);
        mVoltagePaint.setStrokeJoin(Paint.Join.ROUND);
        mVoltagePaint.setStrokeCap(Paint.Cap.ROUND);
        mVoltagePaint.setStrokeWidth(STROKE_WIDTH_DATA);
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextHeight = mTextPaint.getFontMetrics().bottom;
    }

    /**
     * Maps a voltage sample to pixels. Time runs left to right from tMinGraph, and vMinGraph sits
     * on the bottom edge and vMaxGraph on the top edge, as the axis labels say. Reads scaleT,
     * scaleV and the padding fields set in onDraw.
     */
    private float[] vToPixelXY(float v, float t) {
        // Example: contentHeight 400, vMinGraph 0 and vMaxGraph 2 give scaleV 200, so v = 0.5
        // lands at paddingTop + 400 - 100, a quarter of the way up.
        return new float[] {
            paddingLeft + scaleT*(t-tMinGraph),
            paddingTop + contentHeight - scaleV*(v-vMinGraph)
        };
    }

    /**
     * Same as the voltage mapping, but with the current scale and iMinGraph.
     */
    private float[] iToPixelXY(float i, float t) {
        return new float[] {
                paddingLeft + scaleT*(t-tMinGraph),
                paddingTop + contentHeight - scaleI*(i-iMinGraph)
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        // Stored in fields rather than locals because the mapping methods and drawTimeTicks read
        // them later in the same pass.
        contentWidth = getWidth() - paddingLeft - paddingRight;
        contentHeight = getHeight() - paddingTop - paddingBottom;
        halfContentHeight = contentHeight * 0.5f;

        if (displayMode == MeasureActivity.GraphState.TOTAL) {
            showTotalGraph(canvas);
        } else {
            showIPGraph(canvas);
        }
    }

    private void showTotalGraph(Canvas canvas) {

        t1Pos = paddingLeft;
        t2Pos = paddingLeft + contentWidth;
        // Voltage axis on the right edge in blue and current axis on the left in red, matching the
        // data line colours and the labels beside them.
        canvas.drawLine(t2Pos, paddingTop, t2Pos, paddingTop + contentHeight, mVoltageAxesPaint);
        canvas.drawLine(t1Pos, paddingTop, t1Pos, paddingTop + contentHeight, mCurrentAxesPaint);

        canvas.drawText("V (mV)", paddingLeft + contentWidth - 120, paddingTop + 100, mTextPaintBlue);
        canvas.drawText("I (mA)", paddingLeft + 10, paddingTop + 100, mTextPaintRed);

        // contentWidth / 2 is integer division, so an odd width rounds down; the title is then
        // shifted left by half its measured width.
        float center = paddingLeft + contentWidth / 2;
        String title = getContext().getString(R.string.full_waveform);
        float textWidth = mTextPaint.measureText(title);
        canvas.drawText(title, center - 0.5f * textWidth, paddingTop + 30, mTextPaint);

        // The time axis and its ticks sit at mid-height; the data lines are placed by the mapping
        // methods, which put each minimum on the bottom edge.
        yMidPos = paddingTop + halfContentHeight;
        canvas.drawLine(t1Pos, yMidPos, t2Pos, yMidPos, mTimelinePaint);

        // Copied from the setData cache on every draw because showIPGraph overwrites vMinGraph,
        // vMaxGraph, tMinGraph and tMaxGraph with its own ranges.
        iMinGraph = imin;
        iMaxGraph = imax;
        vMinGraph = vmin;
        vMaxGraph = vmax;
        tMinGraph = tmin;
        tMaxGraph = tmax;
        if (measData != null) {

            // calculate scale
            scaleI = contentHeight / (iMaxGraph - iMinGraph);
            scaleV = contentHeight / (vMaxGraph - vMinGraph);

            scaleT = contentWidth / (tMaxGraph - tMinGraph);

            drawTimeTicks(canvas, yMidPos);

            // Draw vertical axes scale
            canvas.drawText("" + Math.round(iMaxGraph * 1000), paddingLeft + 10, paddingTop + 10, mTextPaint);
            canvas.drawText("" + Math.round(iMinGraph * 1000), paddingLeft + 10, paddingTop + contentHeight, mTextPaint);
            canvas.drawText("" + Math.round(vMaxGraph * 1000), paddingLeft + contentWidth - 100, paddingTop + 10, mTextPaint);
            canvas.drawText("" + Math.round(vMinGraph * 1000), paddingLeft + contentWidth - 100, paddingTop + contentHeight, mTextPaint);

            dPoints = measData.getDataStack();
            if (dPoints != null && dPoints.size() > 0) {

                // Seeding both starts with point 0 makes the first pass draw a zero-length
                // segment; after that each pass joins the previous point to the current one in
                // list order.
                piStart = iToPixelXY(dPoints.get(0).i, dPoints.get(0).t);
                pvStart = vToPixelXY(dPoints.get(0).v, dPoints.get(0).t);

                for (DataPoint dp : dPoints) {

                    piEnd = iToPixelXY(dp.i, dp.t);

                    pvEnd = vToPixelXY(dp.v, dp.t);

                    canvas.drawLine(piStart[0], piStart[1], piEnd[0], piEnd[1], mCurrentPaint);
                    canvas.drawLine(pvStart[0], pvStart[1], pvEnd[0], pvEnd[1], mVoltagePaint);

                    piStart = piEnd;
                    pvStart = pvEnd;

                }

            }
        }
    }

    private void showIPGraph(Canvas canvas) {

        t1Pos = paddingLeft;
        t2Pos = paddingLeft + contentWidth;
        // Only the voltage axis and label appear in this mode, since only voltage is plotted.
        canvas.drawLine(t2Pos, paddingTop, t2Pos, paddingTop + contentHeight, mVoltageAxesPaint);
        canvas.drawText("V (mV)", paddingLeft + contentWidth - 120, paddingTop + 100, mTextPaintBlue);

        float center = paddingLeft + contentWidth / 2;
        String title = getContext().getString(R.string.induced_polarization);
        float textWidth = mTextPaint.measureText(title);
        canvas.drawText(title, center - 0.5f * textWidth, paddingTop + 30, mTextPaint);

        // The voltage axis starts at 0 here, so the scale spans 0 to vIPmax and vToPixelXY puts 0
        // on the bottom edge.
        vMinGraph = 0;
        vMaxGraph = vIPmax;
        tMinGraph = tIPmin;
        tMaxGraph = tIPmax;

        // The time axis runs along the bottom edge, where voltage 0 maps now that vMinGraph is 0.
        yLowPos = paddingTop + contentHeight;
        canvas.drawLine(t1Pos, yLowPos, t2Pos, yLowPos, mTimelinePaint);

        if (measData != null) {

            // calculate scale
            scaleV = contentHeight / (vMaxGraph - vMinGraph);

            scaleT = contentWidth / (tMaxGraph - tMinGraph);

            drawTimeTicks(canvas, yLowPos);

            // Draw vertical axes scale
            canvas.drawText("" + Math.round(vMaxGraph * 1000), paddingLeft + contentWidth - 100, paddingTop + 10, mTextPaint);
            canvas.drawText("" + Math.round(vMinGraph * 1000), paddingLeft + contentWidth - 100, paddingTop + contentHeight, mTextPaint);

            // The ranges for these points were cached by setData only if getIpData was non-null at
            // that time.
            dPoints = measData.getIpData();
            if (dPoints != null && dPoints.size() > 0) {

                pvStart = vToPixelXY(dPoints.get(0).v, dPoints.get(0).t);

                for (DataPoint dp : dPoints) {

                    pvEnd = vToPixelXY(dp.v, dp.t);

                    canvas.drawLine(pvStart[0], pvStart[1], pvEnd[0], pvEnd[1], mVoltagePaint);

                    pvStart = pvEnd;

                }

            }
        }

    }

    private void drawTimeTicks(Canvas canvas, float vertPos) {
        // A zero or inverted time range draws no ticks.
        if(tMaxGraph - tMinGraph > 0) {
            // calculate and draw time ticks on horizontal axes
            float timeSpan = tMaxGraph - tMinGraph;
            // Major ticks fall on every whole unit of t from tMinGraph and minor ticks on every
            // tenth. For a span of 2.35, secondsTicks is 2 and tenthSecondsTicks is 23, giving
            // major ticks labelled 0, 1 and 2 and minor ticks 0 to 23.
            int secondsTicks = (int) Math.floor(timeSpan);
            int tenthSecondsTicks = (int) Math.floor(timeSpan * 10);

            for (int i = 0; i <= secondsTicks; i++) {
                // x = paddingLeft + i * scaleT is the mapped position of t = tMinGraph + i, so
                // labels count from the start of the range. Ticks reach 20 px either side of
                // vertPos and labels sit 70 px below, centred by measured width.
                canvas.drawLine(paddingLeft + i * scaleT, vertPos - 20, paddingLeft + i * scaleT, vertPos + 20, mTimelinePaint);
                float textWidth = mTextPaint.measureText("" + i);
                canvas.drawText("" + i, paddingLeft + i * scaleT - textWidth / 2, vertPos + 70, mTextPaint);
            }

            for (int i = 0; i <= tenthSecondsTicks; i++) {
                // Minor ticks reach 5 px either side of the axis.
                canvas.drawLine(paddingLeft + i * scaleT / 10, vertPos - 5, paddingLeft + i * scaleT / 10, vertPos + 5, mTimelinePaint);
            }
        }

    }

    /**
     * Caches the ranges once, so drawing does not recompute them. Does not invalidate, so
     * the caller must request a redraw. If getIpData returns null, the induced polarization fields
     * keep their previous values.
     */
    public void setData(MeasurementData data) {

        // A null argument makes the show methods skip scales, data lines and value labels, while
        // the cached ranges keep their old values.
        measData = data;

        if(measData != null && measData.getDataStack() != null) {
            // Each getter's array is read as {min, max}.
            float[] minMaxI = measData.getMinMaxI();
            imin = minMaxI[0];
            imax = minMaxI[1];
            float[] minMaxV = measData.getMinMaxV();
            vmin = minMaxV[0];
            vmax = minMaxV[1];
            float[] minMaxT = measData.getMinMaxT();
            tmin = minMaxT[0];
            tmax = minMaxT[1];

            if(measData.getIpData() != null) {
                float[] minMaxIPv = measData.getIPminmaxV();
                vIPmin = minMaxIPv[0];
                vIPmax = minMaxIPv[1];
                float[] minMaxIPt = measData.getIPminmaxT();
                tIPmin = minMaxIPt[0];
                tIPmax = minMaxIPt[1];
            }
        }

    }

    public void setDisplayMode(MeasureActivity.GraphState displayMode) {
        // No redraw is requested; the new mode appears on the next onDraw.
        this.displayMode = displayMode;
    }
}
