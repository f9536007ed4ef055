/*
 * A TextWatcher that copies typed text into a NumberPicker's selected field when it parses to a
 * number from 0 to maxValue. Text that is not a number, or is out of range, is ignored. The scroll
 * position stays unchanged.
 */
package myservice.android.utilities;

import android.text.Editable;
import android.text.TextWatcher;

public class NumberPickerMonitor implements TextWatcher {
    private NumberPicker picker;
    
    public NumberPickerMonitor(NumberPicker p) {
        picker = p;
    }
    

    @Override
    public void afterTextChanged(Editable s) {
        try {
            int newval = Integer.parseInt(s.toString());
            // Only in-range values are taken; for example, 120 with maxValue 99 leaves selected as
            // it was.
            if(newval >= 0 && newval <= picker.maxValue)
                picker.selected = newval;
        } catch(Exception e) {}        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
}
