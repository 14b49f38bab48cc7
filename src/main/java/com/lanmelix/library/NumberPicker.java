package com.lanmelix.library;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wheel of the two picker dialogs; the platform NumberPicker does the work.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
