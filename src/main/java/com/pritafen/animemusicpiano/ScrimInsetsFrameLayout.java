/*
 * Paints a drawable over the strips of this frame that system window insets cover, on top of its
 * children. fitSystemWindows stores the insets and turns drawing on when a drawable was given
 * through the insetForeground attribute; draw then fills four edge strips from those insets. The
 * insets are consumed rather than applied as padding, since the superclass method is not called.
 */
package com.pritafen.animemusicpiano;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetsScrim;
    private Rect lastInsets;
    /**
     * Reused for every strip in draw, so no Rect is allocated per frame.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (array == null) {
            return;
        }

        // Without an insetForeground drawable, draw never paints a scrim.
        insetsScrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        array.recycle();

        // Drawing stays off until fitSystemWindows delivers insets and finds a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim lies over them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (lastInsets != null && insetsScrim != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            // The top and bottom strips span the full width, and the side strips fill only between
            // them, so corners are painted once. For a 1080x1920 view with insets top 63, bottom
            // 126, left 0 and right 0, the top strip is (0,0)-(1080,63), the bottom strip is
            // (0,1794)-(1080,1920), and both side strips are empty.
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            insetsScrim.setBounds(scrimBounds);
            insetsScrim.draw(canvas);

            // Undoes the translate so later drawing is unaffected.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, so later changes to the passed Rect leave the stored ones alone.
        lastInsets = new Rect(insets);
        setWillNotDraw(insetsScrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetsScrim != null) {
            // The callback lets a changing drawable invalidate this view; it is cleared on detach.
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
