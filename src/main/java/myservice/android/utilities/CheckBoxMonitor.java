/*
 * Marks a saveable activity as having modified content whenever a compound button it listens to is
 * toggled.
 */
package myservice.android.utilities;

import android.widget.CompoundButton;

import myservice.android.activities.BaseSaveableActivity;

public class CheckBoxMonitor implements CompoundButton.OnCheckedChangeListener {

	private BaseSaveableActivity		activity;

	public CheckBoxMonitor(BaseSaveableActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Set on every toggle, even one back to the earlier state; nothing here clears it.
		activity.activityContentModified = true;
	}

}
