/*
 * A scrolling column of number rows that snaps to a whole row when scrolling stops and stores that
 * row's index in selected. init fills the list with one blank row, the values 0 to maxNumber, and
 * two blank rows, so a scroll offset of k row heights puts value k one row below the top edge.
 * After the first layout, a one-shot listener measures the row height and scrolls to the starting
 * value. On touch release the scroll view starts its scroller task, and its scroll-stopped
 * callback calls snapList. Each call to init appends a further set of rows.
 */
package myservice.android.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import myservice.android.R;

public class NumberPicker extends RelativeLayout {
    private ObservableScrollView scroll;
    private LinearLayout list;
    /**
     * Index of the chosen value, set by init and snapList; NumberPickerMonitor and callers such as
     * TimeSelector read or write it directly, which does not move the scroll position.
     */
    public int selected = 0;
    public int maxValue = 99;
    /**
     * Stays 0 until the first layout pass measures a row; snapList divides by it, so it must be
     * measured before any snap.
     */
    private int elementHeight = 0;
    private OnNumberPickerClosedListener listener = null;
    
    public static interface OnNumberPickerClosedListener {
        public void onEvent();
    }
    
    
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.number_picker, this, true);
        
        scroll = (ObservableScrollView) findViewById(R.id.scroll);
        list = (LinearLayout) findViewById(R.id.list);        
    }
    
    public void setOnNumberPickerClosedListener(OnNumberPickerClosedListener listener) {
        this.listener = listener;
    }
    
    private void addElement(Context context, String row_title) {
        NumberPickerRow row = new NumberPickerRow(context);
        row.value.setText(row_title);      
        list.addView(row);
    }
    
    public void init(final Context context, int maxNumber, int selectedNumber, boolean padded) {  
        maxValue = maxNumber;
        selected = selectedNumber;
        addElement(context, "");
        for(int i = 0; i <= maxNumber; i ++)
            addElement(context, (i < 10 && padded) ? "0" + i : Integer.toString(i));  
        addElement(context, "");
        addElement(context, "");
        
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Every row is the same NumberPickerRow layout, so the first (blank) row's height
                // stands for all rows.
                elementHeight = list.getChildAt(0).getHeight();
                // Removed so the listener runs once; otherwise each later layout pass would scroll
                // back to the starting value.
                scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scroll.scrollTo(0, getSelected() * getElementHeight());                
            }            
        });
        scroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    scroll.startScrollerTask();                    
                }
                // Returning false leaves the touch to the scroll view, so normal scrolling still
                // happens.
                return false;
            }
        });
        
        scroll.setOnScrollStoppedListener(new ObservableScrollView.OnScrollStoppedListener() {
            @Override
            public void onScrollStopped() {
                snapList();
            }
        });        
        
    }
    
    private int getSelected() {
        return selected;
    }
    
    private int getElementHeight() {
        return elementHeight;
    }
    
    /**
     * Rounds the scroll offset to the nearest row. With height 40 and scrollY 130: moveBy 3,
     * remainder 10 is not over 20, so it scrolls to 120 and selected becomes 3. At scrollY 150 the
     * remainder 30 rounds up to row 4 and offset 160.
     */
    private void snapList() {   
        int scrollY = scroll.getScrollY();
        int moveBy = scrollY / getElementHeight();
        int modulo = scrollY % elementHeight;
        if(modulo > getElementHeight() / 2) {
            moveBy = moveBy + 1;
        }
        scroll.scrollTo(0, getElementHeight() * moveBy);
        selected = moveBy;
    }

    
}
