/*
 * A FrameLayout that always measures as a square by passing the width spec as the height spec too,
 * so the height follows the width; the constructors only forward.
 */
package io.lanrilix.tm.browser.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Description  : 가로 세로가 서로 같은 프레임 레이아웃
 */
public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * For example, an exact 300 px width yields 300x300 whatever height the parent offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 높이를 가로 폭에 맞춰 정사각형으로 측정
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
