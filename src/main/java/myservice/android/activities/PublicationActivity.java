/*
 * Edits one row of the publications table, chosen by the publication_id parameter. updateUi fills
 * the title field and type spinner from that row and records its archived flag, and save writes
 * the edited title and type back with a fresh timestamp. The archive/restore, delete and save
 * buttons all close the activity. Archive/restore and save first persist the edits, while delete
 * first asks for confirmation.
 */
package myservice.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.EditTextMonitor;
import myservice.android.utilities.SpinnerMonitor;

public class PublicationActivity extends BaseSaveableActivity {
	private EditText titleText;
	private Spinner publicationTypeSpinner;
	private Button saveButton;
	private Button archiveRestoreButton;
	private Button deleteButton;
	private long publicationId;
	/**
	 * Mirrors the row's archived column once updateUi has run: 0 means active and 1 means
	 * archived, and it selects which UPDATE the archive/restore button issues.
	 */
	private int archiveStatus = 0;
	
	protected void initializeLayoutIdAndTitle() {
		layoutId = R.layout.publication;
		activityTitle = Global.res.getString(R.string.title_publication_properties);
	}
	
	protected void retrieveViews() {
		titleText = (EditText) findViewById(R.id.publicationTitleText);
		publicationTypeSpinner = (Spinner) findViewById(R.id.publicationTypeSpinner);
		saveButton = (Button) findViewById(R.id.saveButton);
		archiveRestoreButton = (Button) findViewById(R.id.archiveRestoreButton);
		deleteButton = (Button) findViewById(R.id.deleteButton);
	}
	
	protected void loadActivityParameters() {
		publicationId = activityParameters.getLong("publication_id");
	}
	
	protected void assignListeners() {
		titleText.addTextChangedListener(new EditTextMonitor(this));
		publicationTypeSpinner.setOnItemSelectedListener(new SpinnerMonitor(this));
		archiveRestoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	     		// Saving first keeps edits made before archiving or restoring, because finish()
	     		// follows with no other save.
	     		save();
				// For example, a row loaded with archived=0 is set to archived=1, and one loaded
				// with 1 is set back to 0.
				if (archiveStatus == 0) {
					Database.execSQL("UPDATE publications SET archived=1, timestamp=" + Global.getTimeStamp() + " WHERE publicationid=" + publicationId);
					Global.displayToast(PublicationActivity.this, Global.res.getString(R.string.message_archive_publication));
				} else {
					Database.execSQL("UPDATE publications SET archived=0, timestamp=" + Global.getTimeStamp() + " WHERE publicationid=" + publicationId);
					Global.displayToast(PublicationActivity.this, Global.res.getString(R.string.message_restore_publication));
				}
				finish();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PublicationActivity.this);
				builder.setTitle(Global.res.getText(R.string.title_warning));
				builder.setMessage(Global.res.getText(R.string.message_delete_publication_confirmation))
					.setPositiveButton(Global.res.getText(R.string.button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// delete publication
							Database.deletePublication(publicationId);
							// The activity closes once the deletion call returns, since the row it
							// was editing is gone.
							finish();
						}
					})
					.setNegativeButton(Global.res.getText(R.string.button_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	     		save();
				finish();
			}
		});
	}
	
	protected void updateUi() {
		// If no row matches, the cursor is empty, the fields keep their layout defaults and
		// archiveStatus stays 0.
		Cursor db = Database.select("SELECT title,type,archived FROM publications WHERE publicationid=" + publicationId);
		if (db.moveToNext()) {
			// set publication properties here
			archiveStatus = db.getInt(db.getColumnIndex("archived"));
			// Only the restore case relabels the button; for 0 the layout's default text stays.
			if (archiveStatus == 1) archiveRestoreButton.setText(Global.res.getString(R.string.button_restore));
			titleText.setText(db.getString(db.getColumnIndex("title")));
			// The stored type is used as a spinner position, so it must lie within the adapter's
			// item range.
			publicationTypeSpinner.setSelection(db.getInt(db.getColumnIndex("type")));
			
		}
		db.close();
	}
	
	protected void save() {
		// type is written from the selected item id but restored by position in updateUi; the two
		// agree only when ids equal positions, as with an ArrayAdapter.
		Database.execSQL("UPDATE publications SET title='" + Global.fixText(titleText.getText()) + "', type=" + publicationTypeSpinner.getSelectedItemId() + ", timestamp=" + Global.getTimeStamp() + " WHERE publicationid=" + publicationId);
	}
}
