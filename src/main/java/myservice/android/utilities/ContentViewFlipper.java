package myservice.android.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

// The view flipper of the calendar screen, which slides between its two month views
public class ContentViewFlipper extends ViewFlipper {

    public ContentViewFlipper(Context context) {
        super(context);
    }

    public ContentViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
