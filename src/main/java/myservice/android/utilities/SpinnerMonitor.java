/*
 * Marks the activity as modified on every spinner selection except the first one it receives.
 * Because firstRun belongs to each object, each spinner needs its own instance.
 */
package myservice.android.utilities;

import android.view.View;
import android.widget.AdapterView;

import myservice.android.activities.BaseSaveableActivity;

public class SpinnerMonitor implements AdapterView.OnItemSelectedListener {
    private BaseSaveableActivity activity;
    /**
     * Cleared by the first callback; from then on each selection, even a repeat of the same item,
     * sets the modified flag.
     */
    private boolean firstRun = true;
    
    public SpinnerMonitor(BaseSaveableActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The first selection comes from the initial setup, not from the user
        if(firstRun)
            firstRun = false;
        else
            activity.activityContentModified = true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
