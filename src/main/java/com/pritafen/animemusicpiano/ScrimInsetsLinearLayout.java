/*
 * Paints a drawable over the areas of this linear layout that system window insets cover, drawing
 * it after the children. fitSystemWindows keeps a copy of the insets and enables drawing only if
 * the insetForeground attribute supplied a drawable; draw turns the four inset sizes into edge
 * rectangles. The insets are consumed without being applied as padding.
 */
package com.pritafen.animemusicpiano;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable insetsScrim;
    private Rect lastInsets;
    /**
     * A single Rect is reused for the four strips, which avoids allocating one per frame.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the same ScrimInsetsFrameLayout styleable as the frame variant, so the attribute
        // is shared by all three layouts.
        TypedArray array = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (array == null) {
            return;
        }

        insetsScrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        array.recycle();

        // The view skips its own drawing until fitSystemWindows enables it.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The superclass draws the children first, and the scrim goes on top of them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (lastInsets != null && insetsScrim != null) {
            final int sc = canvas.save();
            // Translating by the scroll offset pins the strips to the visible edges.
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
            // The side strips run from the bottom of the top inset to the top of the bottom inset,
            // so corners are not covered twice. For a 1920x1080 view with insets top 63, right 168
            // and bottom 0, the right strip is (1752,63)-(1920,1080).
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Restores the canvas to its state before the translate.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the passed Rect leave the stored insets unchanged.
        lastInsets = new Rect(insets);
        setWillNotDraw(insetsScrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetsScrim != null) {
            // The drawable can invalidate this view only while it is attached; the callback is
            // dropped on detach.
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
