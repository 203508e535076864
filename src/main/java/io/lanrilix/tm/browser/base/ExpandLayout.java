/*
 * Shows or hides its content either at once or by animating its layout height between the current
 * height and the full measured height. expand and collapse both go through change, which records
 * the target state first, cancels any running animation, and then either settles at once or starts
 * a 250 ms ValueAnimator whose end callback settles. settle is the one place that restores a
 * WRAP_CONTENT height and sets the final visibility from expanded.
 */
package io.lanrilix.tm.browser.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows or hides its content, sliding the height when animated. It starts expanded unless it
 * starts GONE. isExpanded() reports the new state as soon as expand or collapse returns.
 */
public class ExpandLayout extends FrameLayout {
    private boolean expanded;
    private ValueAnimator animator;

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout inflated as GONE starts collapsed; any other visibility counts as expanded.
        expanded = getVisibility() != GONE;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand(boolean animate) {
        change(true, animate);
    }

    public void collapse(boolean animate) {
        change(false, animate);
    }

    private void change(boolean expand, boolean animate) {
        expanded = expand;
        // The field is cleared before cancel because cancel also fires onAnimationEnd, and the end
        // listener settles only while its animator is still the current one; otherwise the old
        // animation's end would overwrite the new state.
        ValueAnimator old = animator;
        animator = null;
        if (old != null) old.cancel();

        // With no laid-out parent (width 0) or no layout params to drive, there is nothing to
        // animate, so the view jumps to its final state.
        int width = getParent() instanceof View ? ((View) getParent()).getWidth() : 0;
        if (!animate || width == 0 || getLayoutParams() == null) {
            settle();
            return;
        }
        // A GONE view takes no visible space, so the slide starts from 0 rather than its last
        // laid-out height.
        int from = getVisibility() == GONE ? 0 : getHeight();
        // Measures at this view's width, or the parent's if it has none yet, with unbounded
        // height, so getMeasuredHeight gives the full content height to expand to.
        measure(MeasureSpec.makeMeasureSpec(getWidth() > 0 ? getWidth() : width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final ValueAnimator a = ValueAnimator.ofInt(from, expand ? getMeasuredHeight() : 0);
        a.setDuration(250);
        a.addUpdateListener(v -> {
            getLayoutParams().height = (int) v.getAnimatedValue();
            requestLayout();
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animator has already been replaced, so only the current one settles.
                if (animator == a) {
                    animator = null;
                    settle();
                }
            }
        });
        animator = a;
        // Pins the start height before making the view visible, so an expanding GONE view doesn't
        // flash at full height for one frame.
        getLayoutParams().height = from;
        setVisibility(VISIBLE);
        a.start();
    }

    private void settle() {
        // Returning to WRAP_CONTENT lets later content changes resize the view normally.
        if (getLayoutParams() != null) getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setVisibility(expanded ? VISIBLE : GONE);
        requestLayout();
    }
}
