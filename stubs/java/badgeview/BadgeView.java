package badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/*
 * Stand-in for the badge view of a badge-view library that no registry serves: a small
 * rounded label with a text, drawn in the overlay of the bound view at its top-end corner. Hidden
 * badges are GONE; the shown text is also the view's content description.
 */
public class BadgeView extends View implements Badge {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private String text;
    private float padding;
    private float offsetX;
    private float offsetY;
    private boolean shadow = true;

    public BadgeView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(11));
        backgroundPaint.setColor(Color.RED);
        padding = dp(4);
        setVisibility(GONE);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(final View target) {
        final ViewGroup host = target instanceof ViewGroup ? (ViewGroup) target : (ViewGroup) target.getParent();
        host.getOverlay().add(this);
        // a ViewGroup without background skips draw(), and with it its overlay
        host.setWillNotDraw(false);
        View.OnLayoutChangeListener relayout = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (host == target)
                layout(0, 0, right - left, bottom - top);
            else
                layout(left, top, right, bottom);
        };
        target.addOnLayoutChangeListener(relayout);
        relayout.onLayoutChange(target, target.getLeft(), target.getTop(), target.getRight(), target.getBottom(), 0, 0, 0, 0);
        return this;
    }

    @Override
    public Badge setBadgeText(String text) {
        this.text = text;
        setContentDescription(text);
        return setBadgeShown(text != null);
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeShown(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
        if (!visible)
            setContentDescription(null);
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float x, float y, boolean dp) {
        offsetX = dp ? dp(x) : x;
        offsetY = dp ? dp(y) : y;
        invalidate();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean shadow) {
        this.shadow = shadow;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean dp) {
        textPaint.setTextSize(dp ? dp(size) : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean dp) {
        this.padding = dp ? dp(padding) : padding;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null || text.isEmpty())
            return;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float height = textHeight + 2 * padding;
        float width = Math.max(height, textPaint.measureText(text) + 2 * padding);
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float left = rtl ? offsetX : getWidth() - width - offsetX;
        bounds.set(left, offsetY, left + width, offsetY + height);
        if (shadow)
            backgroundPaint.setShadowLayer(dp(1), 0, dp(1), 0x55000000);
        else
            backgroundPaint.clearShadowLayer();
        canvas.drawRoundRect(bounds, height / 2, height / 2, backgroundPaint);
        canvas.drawText(text, bounds.centerX(), bounds.top + padding - metrics.ascent, textPaint);
    }
}
