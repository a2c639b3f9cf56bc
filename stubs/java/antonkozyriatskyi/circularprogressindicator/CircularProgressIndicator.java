// Stand-in for an unserved progress-ring library (see README, "Stand-ins").
package antonkozyriatskyi.circularprogressindicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for an unserved progress-ring library: a ring whose arc shows the current progress out
 * of 100, optionally animated to a new value. Only the members the app calls.
 */
public class CircularProgressIndicator extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private double progress;
    private double drawnProgress;
    private boolean animationEnabled = true;
    private ValueAnimator animator;

    /**
     * attrs only reach View here, so colours and stroke width are fixed; the library reads its own
     * XML attributes for them.
     */
    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.BLUE);
    }

    public double getProgress() {
        return progress;
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    public void setCurrentProgress(double current) {
        progress = current;
        if (animator != null) {
            animator.cancel();
        }
        if (!animationEnabled) {
            drawnProgress = current;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat((float) drawnProgress, (float) current);
        animator.addUpdateListener(a -> {
            drawnProgress = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * Draws no progress text, unlike the library, which writes the value inside the ring.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float inset = progressPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, trackPaint);
        canvas.drawArc(bounds, -90, (float) (360 * drawnProgress / 100), false, progressPaint);
    }
}
