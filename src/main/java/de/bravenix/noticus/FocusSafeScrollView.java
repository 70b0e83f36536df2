/*
 * A NestedScrollView that adds nothing of its own. Its three constructors pass straight to the
 * matching superclass ones, which lets it be inflated from layout XML.
 */
package de.bravenix.noticus;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

public class FocusSafeScrollView extends NestedScrollView {

    public FocusSafeScrollView(Context context) {
        super(context);
    }

    public FocusSafeScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusSafeScrollView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
