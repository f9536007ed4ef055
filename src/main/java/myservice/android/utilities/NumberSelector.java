/*
 * A counter view with minus and plus buttons and a tappable value that opens a dialog where a
 * number can be typed. Every change goes through setValue, which updates the text and calls the
 * change listener. The minus button stops at zero, the plus button has no upper limit, and dialog
 * input that fails to parse or is negative becomes 0. The title is read only when the dialog
 * opens, so setTitle must come before the tap for it to appear.
 */
package myservice.android.utilities;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import myservice.android.R;

public class NumberSelector extends RelativeLayout {
    private Context context;
    /**
     * The text view is not filled until setValue is first called, so the layout's own text shows
     * until then.
     */
    private int value = 0;
    private TextView valueText;
    private ImageView lessButton;
    private ImageView moreButton;
    private String title = "";
    private OnValueChangeListener listener = null;
    
    public static interface OnValueChangeListener {
        public void onChange();
    }
    
    public NumberSelector(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.number_time_selector, this, true);
        
        this.lessButton = (ImageView) findViewById(R.id.lessButton);
        this.moreButton = (ImageView) findViewById(R.id.moreButton);
        this.valueText = (TextView) findViewById(R.id.selectorValue);
        
        this.lessButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // At 0 the click does nothing at all, and the listener is not called.
                if(getValue() > 0) {
                    setValue(getValue() - 1);                    
                }                
            }            
        });
        
        this.moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setValue(getValue() + 1);
            }            
        });
        
        this.valueText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh dialog is built on each tap, taking its title from the current title
                // field.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.set_number_dialog);
                dialog.setTitle(title);

                Button set_button = (Button) dialog.findViewById(R.id.setButton);
                Button cancel_button = (Button) dialog.findViewById(R.id.cancelButton);
                final EditText number = (EditText) dialog.findViewById(R.id.number);
                // Prefills the field with the current value so it can be edited rather than
                // retyped.
                number.setText("" + value);

                set_button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Empty text, non-digits or numbers too large for an int throw and
                            // reset to 0. A negative entry such as "-3" is first stored and then
                            // set to 0 below, so the listener fires twice.
                            setValue(Integer.parseInt(number.getText().toString()));
                        } catch(Exception e) {
                            setValue(0);
                        }
                        if(getValue() < 0)
                            setValue(0);
                        dialog.dismiss();                        
                    }                    
                });
                cancel_button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                    
                });

                // Asks for the soft keyboard to show as soon as the dialog opens.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
                
            }
            
        });
    }
    
    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }
    
    /**
     * Accepts any int without clamping and calls the listener even when the value is unchanged.
     */
    public void setValue(int value) {
        this.value = value;
        this.valueText.setText(this.value + "");
        if(listener != null)
            listener.onChange();
    }
    
    public int getValue() {
        return value;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

}
