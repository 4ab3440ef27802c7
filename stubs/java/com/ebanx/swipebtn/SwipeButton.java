/*
 * Stand-in for com.ebanx.swipebtn.SwipeButton (swipe-button library, not served here): a track with a
 * thumb the user drags to the right; released past 80% of the way it reports onStateChange(true),
 * otherwise it snaps back. The thumb returns to the start after each report.
 */
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The stub is a plain View with a fixed label and colors, unlike the library's SwipeButton, which
 * is a RelativeLayout that reads its own XML attributes for its text and look; here attrs are
 * passed only to the View constructor, so those attributes have no effect.
 */
public class SwipeButton extends View {
    private static final float UNLOCK_FRACTION = 0.8f;
    private static final String LABEL = "Swipe to unlock";

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private OnStateChangeListener listener;
    private float thumbX = 0f;
    private float touchOffset = 0f;
    private boolean dragging = false;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x66000000);
        thumbPaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) (56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth() + 4 * minHeight, widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    private float thumbSize() {
        return getHeight();
    }

    private float maxThumbX() {
        return Math.max(0f, getWidth() - thumbSize());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(LABEL, getWidth() / 2f, textY, textPaint);
        rect.set(thumbX, 0, thumbX + thumbSize(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a swipe.
                dragging = event.getX() >= thumbX && event.getX() <= thumbX + thumbSize();
                touchOffset = event.getX() - thumbX;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getX());
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragTo(event.getX());
                boolean unlocked = dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && maxThumbX() > 0 && thumbX >= UNLOCK_FRACTION * maxThumbX();
                dragging = false;
                thumbX = 0f;
                invalidate();
                if (unlocked && listener != null) {
                    listener.onStateChange(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void dragTo(float x) {
        if (dragging) {
            thumbX = Math.max(0f, Math.min(maxThumbX(), x - touchOffset));
            invalidate();
        }
    }
}
