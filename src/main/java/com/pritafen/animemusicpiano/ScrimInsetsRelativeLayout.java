/*
 * Draws a drawable over the parts of this relative layout that system window insets cover, after
 * its children have drawn. fitSystemWindows saves the insets, enables drawing if the
 * insetForeground attribute gave a drawable, and asks for a redraw; draw then fills top, bottom,
 * left and right strips. The insets are consumed, not turned into padding, because the superclass
 * method is skipped.
 */
package com.pritafen.animemusicpiano;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable insetsScrim;
    private Rect lastInsets;
    /**
     * Shared by all four strips in draw, so each frame allocates no new Rect.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, the same one the other scrim layouts read.
        TypedArray array = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (array == null) {
            return;
        }

        insetsScrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        array.recycle();

        // Own drawing is switched off until insets arrive and a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the children so it covers them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (lastInsets != null && insetsScrim != null) {
            final int sc = canvas.save();
            // The strips are offset by the scroll position, so they stay at the visible edges of
            // the view.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // The left strip spans only between the top and bottom insets. For a 1920x1080 view
            // with insets left 120, top 63 and bottom 0, it covers (0,63)-(120,1080); a zero left
            // inset gives an empty strip.
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Drops the translate applied above.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied rather than kept by reference.
        lastInsets = new Rect(insets);
        setWillNotDraw(insetsScrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true tells the caller the insets were consumed here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetsScrim != null) {
            // The drawable gets this view as its callback only while attached, so it can request
            // redraws.
            insetsScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetsScrim != null) {
            insetsScrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {

    }
}
