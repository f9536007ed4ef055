/*
 * Text watcher that sets the given activity's modified flag on each text change, leaving the
 * before and after callbacks empty.
 */
package myservice.android.utilities;

import android.text.Editable;
import android.text.TextWatcher;

import myservice.android.activities.BaseSaveableActivity;

public class EditTextMonitor implements TextWatcher {

	private BaseSaveableActivity		activity;

	public EditTextMonitor(BaseSaveableActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This also fires when text is set from code, so a watcher added before fields are filled
		// will flag them as modified.
		activity.activityContentModified = true;
	}
}
