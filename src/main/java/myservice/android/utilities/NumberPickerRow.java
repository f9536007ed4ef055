/*
 * One row of NumberPicker: it inflates the element layout into itself and exposes the TextView
 * value for the caller to fill.
 */
package myservice.android.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import myservice.android.R;

public class NumberPickerRow extends LinearLayout {
    public TextView value;
    
    public NumberPickerRow(Context context) {
        this(context, null);        
    }

    public NumberPickerRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        mInflater.inflate(R.layout.number_picker_element, this, true);
        // Full width with content height; NumberPicker takes the first row's measured height as
        // the step for scrolling and snapping.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        value = (TextView) findViewById(R.id.value);
    }

}
