/*
 * Draws a horizontal progress line of evenly spaced circles, one per step, with each step's label
 * placed alternately above and below the line. update sets the labels, the step count and the
 * current step from a status string, and recolors the progress paint. onMeasure fixes the two line
 * ends and the vertical center from the size and layout direction. The draw methods paint the grey
 * track, then the progress up to the current step, then the labels. startX, stopX, bgCenterY and
 * interval are shared by measuring, updating and drawing, and stay zero until a measure pass has
 * run.
 */
package net.garrimex.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

import net.garrimex.utils.Styles;

public class StepView extends View {
    /**
     * Circle radius in raw pixels, not scaled by density; it also sets how far the first and last
     * labels extend past their circles' centers.
     */
    private final float radius = 12f;
    private Paint bgPaint;
    private Paint progressPaint;
    private String backgroundColor = "#d8d8d8";
    private String progressColor = "#ffffff";
    private int interval;
    /**
     * textSize and textPadding start in dp and are turned into pixels once in init, which every
     * constructor runs before any measure.
     */
    private int textSize = 14;
    private float startX, stopX, bgCenterY;
    /**
     * maxStep and currentStep count from 1; currentStep 0 draws no progress, and currentStep equal
     * to maxStep counts as finished.
     */
    private int maxStep = 5;
    private int currentStep = 1;
    private int textPadding = 15;
    private List<String> steps = new ArrayList<>();

    /**
     * For example, 4 statuses with the last one current give 4 >= 4, so true; a status missing
     * from the list gives currentStep 0, so false.
     */
    public boolean isFinished() {
        return currentStep >= maxStep;
    }

    /**
     * Takes a color string and changes only the paint for the track and the labels of steps not
     * yet reached, not the view's background; it overloads the int version of this method rather
     * than replacing it.
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        bgPaint.setColor(Color.parseColor(backgroundColor));
        invalidate();
    }

    /**
     * currentStep is the 1-based position of currStatus; if currStatus is not in the list, indexOf
     * returns -1, so currentStep is 0 and no step is drawn as reached.
     */
    public void update(List<String> steps, String currStatus, String color) {
        this.steps = steps;
        this.maxStep = steps.size();
        this.currentStep = steps.indexOf(currStatus) + 1;
        this.progressColor = color;
        progressPaint.setColor(Color.parseColor(progressColor));
        // Both ends still come from the last onMeasure; interval is spread over the new step count.
        interval = (int) ((stopX - startX) / (maxStep - 1));
        invalidate();
    }

    public StepView(Context context) {
        this(context, null);
    }

    public StepView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public StepView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        init();
    }

    /**
     * Converts the dp fields in place, so it must run only once per view.
     */
    private void init() {
        textSize = dpToPx(textSize);
        textPadding = dpToPx(textPadding);

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.parseColor(backgroundColor));
        bgPaint.setStrokeWidth(2);
        bgPaint.setTextSize(textSize);
        bgPaint.setTextAlign(Paint.Align.CENTER);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(Color.parseColor(progressColor));
        progressPaint.setStrokeWidth(2);
        progressPaint.setTextSize(textSize);
        progressPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int width, int height) {
        int mWidthMode = MeasureSpec.getMode(width);
        int mHeightMode = MeasureSpec.getMode(height);

        int viewWidth = 0, viewHeight = 0;
        if (mWidthMode == MeasureSpec.EXACTLY) {
            // parent ask for a view with a specific size, must follow it
            viewWidth = MeasureSpec.getSize(width);
        } else {
            // Without an exact width, it asks for 300 dp plus the paddings, limited by the
            // parent's spec through resolveSize.
            viewWidth = resolveSize(getPaddingLeft() + dpToPx(300) + getPaddingRight(), width);
        }

        if (mHeightMode == MeasureSpec.EXACTLY) {
            viewHeight = MeasureSpec.getSize(height);
        } else {
            // text above and below the line plus the circle diameter
            float square = 24;
            // For example, at density 2, textPadding 30 and textSize 28 give 30 * 2 + 28 + 24 =
            // 112 px, plus top and bottom padding.
            float dragLine = textPadding * 2 + textSize;
            double textHeight = dragLine + square;
            viewHeight = (int) textHeight + getPaddingTop() + getPaddingBottom();
        }

        startX = getPaddingLeft() + radius;
        stopX = viewWidth - radius - getPaddingRight();
        // In RTL the ends swap, so interval turns negative and the steps run from right to left.
        // For example, at width 300 with no padding, LTR gives startX 12 and stopX 288, and five
        // steps give interval 69; RTL gives startX 288 and interval -69.
        if (Styles.isLayoutRtl(this)) {
            startX = viewWidth - getPaddingRight() - radius;
            stopX = getPaddingLeft() + radius;
        }
        bgCenterY = getPaddingTop() + (viewHeight - getPaddingTop() - getPaddingBottom()) * 1.f / 2;
        interval = (int) ((stopX - startX) / (maxStep - 1));

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(viewWidth, mWidthMode),
                MeasureSpec.makeMeasureSpec(viewHeight, mHeightMode));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is painted first so the progress line and circles cover it, and the labels go
        // on top of both.
        drawBg(canvas);
        drawProgress(canvas);
        drawText(canvas);
    }

    /**
     * Turns a vertical center into a text baseline by moving half the font height down from the
     * center and then back up by the part of the font below the baseline.
     */
    public float getBaseLine(float center, Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        return center + (fontHeight / 2 - fontMetrics.bottom);
    }

    private void drawText(Canvas canvas) {
        for (int step = 0; step < maxStep; step++) {
            int drawTextBaseLine;
            // Even steps place their label textPadding above the line and odd steps place it
            // below, so neighbouring labels sit on opposite sides.
            if (step % 2 == 0) {
                drawTextBaseLine = (int) (getBaseLine(bgCenterY, progressPaint) - textPadding);
            } else {
                drawTextBaseLine = (int) (getBaseLine(bgCenterY, progressPaint) + textPadding);
            }

            //set text start position
            float drawTextStartPosition;

            // Labels of reached steps use the progress color; the rest use the track color.
            if (step < currentStep) {
                if (steps != null && step < steps.size()) {
                    drawTextStartPosition = getDrawTextStartPosition(step, progressPaint);
                    canvas.drawText(steps.get(step), drawTextStartPosition, drawTextBaseLine, progressPaint);
                }
            } else {
                if (steps != null && step < steps.size()) {
                    drawTextStartPosition = getDrawTextStartPosition(step, bgPaint);
                    canvas.drawText(steps.get(step), drawTextStartPosition, drawTextBaseLine, bgPaint);
                }
            }
        }
    }

    /**
     * The first label starts at its circle's outer edge and the last one ends at its circle's
     * outer edge, so neither runs past the ends of the line; middle labels are centered. The
     * alignment is set on the paint on every call, so no earlier alignment carries over.
     */
    private float getDrawTextStartPosition(int step, Paint paint) {
        float drawTextStartPosition = startX + interval * step;
        if (step == 0) {
            if (!Styles.isLayoutRtl(this)) {
                drawTextStartPosition -= radius;
                paint.setTextAlign(Paint.Align.LEFT);
            } else {
                drawTextStartPosition += radius;
                paint.setTextAlign(Paint.Align.RIGHT);
            }

        } else if (step == maxStep - 1) {
            if (Styles.isLayoutRtl(this)) {
                drawTextStartPosition -= radius;
                paint.setTextAlign(Paint.Align.LEFT);
            } else {
                drawTextStartPosition += radius;
                paint.setTextAlign(Paint.Align.RIGHT);
            }

        } else {
            paint.setTextAlign(Paint.Align.CENTER);
        }
        return drawTextStartPosition;
    }

    private void drawProgress(Canvas canvas) {
        float start = startX;
        for (int i = 0; i < currentStep; i++) {
            // The first pass draws a zero-length line and the first circle; each later pass
            // extends the line by one interval and adds a circle. For example, currentStep 3 draws
            // circles at steps 0 to 2 and a line from startX to startX + 2 * interval.
            float stop = start + (i == 0 ? 0 : interval);
            canvas.drawLine(start, bgCenterY, stop, bgCenterY, progressPaint);
            canvas.drawCircle(startX + interval * i, bgCenterY, radius, progressPaint);
            start = stop;
        }
    }

    private void drawBg(Canvas canvas) {
        //画背景
        canvas.drawLine(startX, bgCenterY, stopX, bgCenterY, bgPaint);
        for (int i = 0; i < maxStep; i++) {
            canvas.drawCircle(startX + interval * i, bgCenterY, radius, bgPaint);
        }
    }

    public int dpToPx(float dp) {
        float density = this.getContext().getResources().getDisplayMetrics().density;
        // Truncates toward zero, so at density 1.5, 14 dp gives 21 px and 15 dp gives 22 px.
        return (int) (dp * density);
    }

    // Public, as the framework's own isLayoutRtl that it overrides with the same meaning.
    public boolean isLayoutRtl() {
        return ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
