/*
 * A time view for 00:00 to 24:00 with buttons that step by 5 minutes, and a tappable value that
 * opens a dialog with an hours NumberPicker and a minutes NumberPicker. Every change goes through
 * the setters into updateTime, which writes zero-padded text and calls the listener. Buttons work
 * on total minutes and snap to the next multiple of 5. The setters themselves do no range checks.
 */
package myservice.android.utilities;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import myservice.android.R;

public class TimeSelector extends RelativeLayout {
    private Context context;
    private int hours = 0;
    private int minutes = 0;
    private TextView valueText;
    private ImageView lessButton;
    private ImageView moreButton;
    private String title = "";
    private OnTimeChangeListener listener = null;
    
    public static interface OnTimeChangeListener {
        public void onChange();
    }
    
    public TimeSelector(final Context context, AttributeSet attrs) {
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
                // For example, 7:03 is 423 minutes, and the loop below walks down to 420, giving
                // 7:00; a total of 3 minutes drops straight to 0.
                int totalMinutes = hours * 60 + minutes;
                
                if(totalMinutes == 0)
                    return;
                
                if(totalMinutes < 5)
                    totalMinutes = 0;
                else {
                    // The do-while moves at least one minute, so a value already on a multiple of
                    // 5 drops a full step: 420 becomes 415.
                    do totalMinutes--; while(totalMinutes % 5 != 0);
                }
                    
                // Splits total minutes back out: 415 gives 6 hours and 55 minutes.
                int h = totalMinutes / 60;
                int m = totalMinutes - h * 60;
                
                setTime(h, m);
            }            
        });
        
        this.moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int totalMinutes = hours * 60 + minutes;
                // 1440 minutes (24:00) is the ceiling; totals above 23:55, such as 23:57, go
                // straight to 24:00.
                if(totalMinutes == 24 * 60)
                    return;
                else if(totalMinutes > 23 * 60 + 55)
                    totalMinutes = 24 * 60;
                else {
                    // 23:50 (1430) becomes 1435, which is 23:55; 7:03 (423) becomes 425.
                    do totalMinutes++; while(totalMinutes % 5 != 0);
                }
                
                int h = totalMinutes / 60;
                int m = totalMinutes - h * 60;
                
                setTime(h, m);
            }            
        });
        
        this.valueText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.time_picker_dialog);
                dialog.setTitle(title);

                Button set_button = (Button) dialog.findViewById(R.id.setButton);
                Button cancel_button = (Button) dialog.findViewById(R.id.cancelButton);
                final NumberPicker hoursPicker = (NumberPicker) dialog.findViewById(R.id.hoursPicker);
                final NumberPicker minutesPicker = (NumberPicker) dialog.findViewById(R.id.minutesPicker);
                // Hours run 0 to 24 and minutes 0 to 59, both zero-padded and starting at the
                // current time.
                hoursPicker.init(context, 24, hours, true);
                minutesPicker.init(context, 59, minutes, true);

                set_button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // selected changes only when a picker has snapped after scrolling, so an
                        // untouched picker still holds its starting value.
                        setTime(hoursPicker.selected, minutesPicker.selected);
                        // Keeps 24 hours at exactly 24:00: 24:30 becomes 24:00. Here the listener
                        // fires twice, once in setTime and once in setMinutes.
                        if(getHours() == 24 && getMinutes() > 0)
                            setMinutes(0);
                        dialog.dismiss();                        
                    }                    
                });
                cancel_button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                    
                });
                
                dialog.show();
                
            }
            
        });
    }
    
    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        this.listener = listener;
    }
    
    private void updateTime() {
        // Pads single digits, so 7 hours 5 minutes shows as "07:05".
        String h = (hours < 10 ? "0" : "");
        String m = (minutes >= 10 ? "" : "0");
        
        valueText.setText(h + hours + ":" + m + minutes);   
        
        if(listener != null)
            listener.onChange();
    }
    
    /**
     * Stores both parts without validation, then formats once and notifies once.
     */
    public void setTime(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
        updateTime();
    }
    
    public void setHours(int hours) {
        this.hours = hours;
        updateTime();
    }
    
    public int getHours() {
        return hours;
    }
    
    public void setMinutes(int minutes) {
        this.minutes = minutes;
        updateTime();
    }
    
    public int getMinutes() {
        return minutes;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

}
