/*
 * A Runnable that appends one result row to a list, with separator lines, and writes a count into
 * a label. It touches views, so it must run on the thread that owns them.
 */
package myservice.android.utilities;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchRunnable implements Runnable {
    private Context context;
    private LinearLayout list;
    private ListRow row;
    private TextView label;
    private int count;

    public SearchRunnable(Context context, LinearLayout list, ListRow row, TextView label, int count) {
        this.context = context;
        this.list = list;
        this.row = row;
        this.label = label;
        this.count = count;

    }

    private View getHorizontalLine() {
        View line = new View(context);
        // The separator is full width and 1 pixel high.
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(0xFF333333);
        return line;
    }

    @Override
    public void run() {
        // A top line goes in only for the first row; after that each row adds a line below itself,
        // so every row sits between two lines.
        if(list.getChildCount() == 0)
            list.addView(getHorizontalLine());
        list.addView(row);
        list.addView(getHorizontalLine());
        // Replaces every run of digits in the label: with count 4, "Found 3" becomes "Found 4",
        // and a label with two numbers gets both replaced.
        label.setText(label.getText().toString().replaceAll("[0-9]+", "" + count));
    }            
}
