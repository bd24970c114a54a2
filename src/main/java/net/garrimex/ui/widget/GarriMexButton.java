package net.garrimex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/** The customer-service screens' button. */
public class GarriMexButton extends Button {

    public GarriMexButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The small form: smaller text, no minimum size. */
    public GarriMexButton useSmallSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setMinHeight(0);
        setMinimumHeight(0);
        setMinWidth(0);
        setMinimumWidth(0);
        return this;
    }
}
