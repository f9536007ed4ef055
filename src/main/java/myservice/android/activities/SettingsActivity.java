/*
 * Lets the user edit app-wide settings held in static `Global` fields, and export or import the
 * app's database. `updateUi` copies the `Global` values into the widgets, and `save` copies the
 * widgets back, so a change reaches `Global` only through `save`. Export closes the app's database
 * connection, copies its file to MyService.db in the MyService folder, then reopens the
 * connection. Import opens that file as a second database and compares the two sync ids. When the
 * ids differ it asks before merging. The merge runs off the UI thread: it backs up the app's
 * database, merges six tables by timestamp, and restores the backup if any step throws.
 */
package myservice.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.database.SourceDatabase;
import myservice.android.utilities.CheckBoxMonitor;
import myservice.android.utilities.EditTextMonitor;
import myservice.android.utilities.SpinnerMonitor;

public class SettingsActivity extends BaseSaveableActivity {
    /**
     * Only one day is stored: checked Monday becomes 1 and anything else 0.
     */
    private RadioButton sundayButton,mondayButton;
    /**
     * Each spinner is saved as its selected position and restored with `setSelection`, so the
     * order of a spinner's entries is part of the stored value.
     */
    private Spinner dateFormatSpinner,addressFormatSpinner,yearRangeSpinner;
    /**
     * Each checkbox maps to one `Global` boolean; some map to differently named fields, e.g.
     * `showInactivesCheckbox` to `showArchived` and `showVideosCheckbox` to
     * `showSignLanguageVideos`.
     */
    private CheckBox showInactivesCheckbox,showVideosCheckbox,showCreditTimeCheckbox,showDistanceCheckbox,incrementReturnCallsCheckbox,roundDownTimerCheckbox,autoBackupCheckbox;
    private EditText smsTemplateText;
    private Button exportDataButton,importDataButton,saveButton;

    @Override
    protected void initializeLayoutIdAndTitle() {
        layoutId = R.layout.settings;
        activityTitle = Global.res.getString(R.string.title_settings);
    }

    @Override
    protected void retrieveViews() {
        sundayButton = (RadioButton) findViewById(R.id.sundayButton);
        mondayButton = (RadioButton) findViewById(R.id.mondayButton);
        dateFormatSpinner = (Spinner) findViewById(R.id.dateFormatSpinner);
        addressFormatSpinner = (Spinner) findViewById(R.id.addressFormatSpinner);
        yearRangeSpinner = (Spinner) findViewById(R.id.yearRangeSpinner);
        showInactivesCheckbox = (CheckBox) findViewById(R.id.showInactivesCheckbox);
        showVideosCheckbox = (CheckBox) findViewById(R.id.showVideosCheckbox);
        showCreditTimeCheckbox = (CheckBox) findViewById(R.id.showCreditTimeCheckbox);
        showDistanceCheckbox = (CheckBox) findViewById(R.id.showDistanceCheckbox);
        incrementReturnCallsCheckbox = (CheckBox) findViewById(R.id.incrementReturnCallsCheckbox);
        roundDownTimerCheckbox = (CheckBox) findViewById(R.id.roundDownTimerCheckbox);
        autoBackupCheckbox = (CheckBox) findViewById(R.id.autoBackupCheckbox);
        smsTemplateText = (EditText) findViewById(R.id.smsTemplateText);
        exportDataButton = (Button) findViewById(R.id.exportDataButton);
        importDataButton = (Button) findViewById(R.id.importDataButton);
        saveButton = (Button) findViewById(R.id.saveButton);
    }

    @Override
    protected void loadActivityParameters() {}

    @Override
    protected void assignListeners() {
        // Each widget gets its own monitor built around this activity; the export and import
        // buttons below act at once instead of through `save`.
        sundayButton.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        mondayButton.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        dateFormatSpinner.setOnItemSelectedListener(new SpinnerMonitor(this));
        addressFormatSpinner.setOnItemSelectedListener(new SpinnerMonitor(this));
        yearRangeSpinner.setOnItemSelectedListener(new SpinnerMonitor(this));
        showInactivesCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        showVideosCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        showCreditTimeCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        showDistanceCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        incrementReturnCallsCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        roundDownTimerCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        autoBackupCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        smsTemplateText.addTextChangedListener(new EditTextMonitor(this));
        exportDataButton.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {exportData();}});
        importDataButton.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {importData();}});
        // `save` runs before `finish`, because leaving by this button is what writes the widgets
        // into `Global`.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg) {
                save();
                finish();
            }
        });
    }

    @Override
    protected void save() {
        // With neither radio button checked, this still yields 0, i.e. Sunday.
        Global.firstDayOfWeek = mondayButton.isChecked() ? 1 : 0;
        Global.dateFormat = dateFormatSpinner.getSelectedItemPosition();
        Global.addressFormat = addressFormatSpinner.getSelectedItemPosition();
        Global.yearRange = yearRangeSpinner.getSelectedItemPosition();
        Global.showArchived = showInactivesCheckbox.isChecked();
        Global.showSignLanguageVideos = showVideosCheckbox.isChecked();
        Global.trackCreditTime = showCreditTimeCheckbox.isChecked();
        Global.showDistance = showDistanceCheckbox.isChecked();
        Global.autoIncrementReturnCalls = incrementReturnCallsCheckbox.isChecked();
        Global.roundDownTimer = roundDownTimerCheckbox.isChecked();
        Global.autoBackupData = autoBackupCheckbox.isChecked();
        Global.smsTemplate = smsTemplateText.getText().toString();
    }

    @Override
    protected void updateUi() {
        // Only 0 and 1 check a button; any other stored value leaves both unchecked.
        sundayButton.setChecked(Global.firstDayOfWeek == 0);
        mondayButton.setChecked(Global.firstDayOfWeek == 1);
        dateFormatSpinner.setSelection(Global.dateFormat);
        addressFormatSpinner.setSelection(Global.addressFormat);
        yearRangeSpinner.setSelection(Global.yearRange);
        showInactivesCheckbox.setChecked(Global.showArchived);
        showVideosCheckbox.setChecked(Global.showSignLanguageVideos);
        showCreditTimeCheckbox.setChecked(Global.trackCreditTime);
        showDistanceCheckbox.setChecked(Global.showDistance);
        incrementReturnCallsCheckbox.setChecked(Global.autoIncrementReturnCalls);
        roundDownTimerCheckbox.setChecked(Global.roundDownTimer);
        autoBackupCheckbox.setChecked(Global.autoBackupData);
        smsTemplateText.setText(Global.smsTemplate);
    }

    // Copy the database file into the MyService folder
    private void exportData() {
        // A null folder stops the export with a toast before the connection is closed.
        if (Global.rootMyServiceFolder == null) {
            Global.displayToast(this, Global.res.getString(R.string.message_sd_inaccessible));
            return;
        }
        // The file is copied while the app holds no open connection on it, and the connection is
        // reopened straight after.
        Database.closeConnection();
        // The fixed target name is the same path `importData` reads, so an exported file can be
        // imported on another device.
        Global.copyFile(getDatabasePath(Global.databaseName).getPath(), Global.rootMyServiceFolder + "/MyService.db");
        Database.openConnection();
        Global.displayToast(this, Global.res.getString(R.string.message_data_exported));
    }

    // Open the exported database of the MyService folder and merge it into ours
    private void importData() {
        if (Global.rootMyServiceFolder == null) {
            Global.displayToast(this, Global.res.getString(R.string.message_sd_inaccessible));
            return;
        }
        // If the file cannot be opened, nothing else has been opened, so the method returns
        // without closing anything.
        if (!SourceDatabase.openConnection(Global.rootMyServiceFolder + "/MyService.db")) {
            Global.displayToast(this, Global.res.getString(R.string.message_cannot_open_db));
            return;
        }
        String sourceSyncId;
        // Reading the sync id throws if the source has no settings table or no syncid row, since
        // `getSyncId` reads from a cursor that may have no row. The opened source connection is
        // closed before returning.
        try {
            sourceSyncId = getSyncId(SourceDatabase.select("SELECT value FROM settings WHERE name='syncid'"));
        } catch (Exception e) {
            SourceDatabase.closeConnection();
            Global.displayToast(this, Global.res.getString(R.string.message_cannot_open_db));
            return;
        }
        // Equal sync ids merge without asking, and `mergeData` closes the source connection when
        // it is done.
        if (sourceSyncId.equals(getSyncId(Database.select("SELECT value FROM settings WHERE name='syncid'")))) {
            mergeData();
            return;
        }
        // Yes merges. No cancels the dialog, and like any other cancel this runs the cancel
        // listener, which closes the source connection left open for the merge.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Global.res.getText(R.string.title_question));
        builder.setMessage(Global.res.getText(R.string.message_syncid_mismatch))
            .setPositiveButton(Global.res.getText(R.string.button_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mergeData();
                }
            })
            .setNegativeButton(Global.res.getText(R.string.button_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    SourceDatabase.closeConnection();
                }
            });
        builder.create().show();
    }

    /**
     * Precondition: the cursor has at least one row. Only the first column of its first row is
     * read, and the cursor is closed before returning.
     */
    private String getSyncId(Cursor cursor) {
        cursor.moveToNext();
        String syncId = cursor.getString(0);
        cursor.close();
        return syncId;
    }

    // Back up our database, then merge the source database table by table; restore the backup on failure
    private void mergeData() {
        // `onPreExecute` and `onPostExecute` run on the UI thread around the background work. The
        // progress dialog cannot be cancelled, so the screen stays blocked until the merge ends.
        new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog pd;

            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(SettingsActivity.this);
                pd.setTitle(Global.res.getString(R.string.title_importing));
                pd.setMessage(Global.res.getString(R.string.message_please_wait));
                pd.setCancelable(false);
                pd.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // If the backup fails, no table is touched. The source is closed here because the
                // later close is not reached, and false gives the error toast.
                if (!Database.backUpDatabase()) {
                    SourceDatabase.closeConnection();
                    return false;
                }
                boolean result = true;
                try {
                    // The second argument lists the key columns that identify a row; `ministry`
                    // and `placedpublications` use composite keys. An exception in any table skips
                    // the tables after it and restores the backup taken above.
                    mergeTable("persons", "personid");
                    mergeTable("calls", "callid");
                    mergeTable("publications", "publicationid");
                    mergeTable("territories", "territoryid");
                    mergeTable("ministry", "date,month,year");
                    mergeTable("placedpublications", "publicationid,personid");
                } catch (Exception e) {
                    Log.e(Global.TAG, "Importing the data failed: " + e);
                    Database.restoreDatabaseFromBackup();
                    result = false;
                }
                // This is reached on both success and failure, so the source connection is closed
                // either way.
                SourceDatabase.closeConnection();
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                pd.dismiss();
                Global.displayToast(SettingsActivity.this, Global.res.getString(result ? R.string.message_db_importing_success : R.string.message_db_importing_error));
            }
        }.execute((Void[]) null);
    }

    // Insert the source rows we lack and replace ours where the source row is newer
    private void mergeTable(String table, String keys) {
        // For each source row, a WHERE clause is built from the key columns with their values
        // quoted by `sqlEscapeString`. For example, keys "publicationid,personid" with values 4
        // and 9 give `publicationid='4' AND personid='9'`.
        Cursor source = SourceDatabase.select("SELECT * FROM " + table);
        while (source.moveToNext()) {
            String where = "";
            for (String key : keys.split(","))
                where += (where.equals("") ? "" : " AND ") + key + "=" + DatabaseUtils.sqlEscapeString(source.getString(source.getColumnIndex(key)));
            Cursor cursor = Database.select("SELECT timestamp FROM " + table + " WHERE " + where);
            boolean found = cursor.moveToNext();
            // A row missing from our table gets timestamp 0 and `found` false, so it is always
            // inserted.
            long timestamp = found ? cursor.getLong(0) : 0;
            cursor.close();
            // Ours wins ties: with ours at 100, a source row at 100 is skipped and one at 150
            // replaces it.
            if (found && source.getLong(source.getColumnIndex("timestamp")) <= timestamp)
                continue;
            String columns = "", values = "";
            // Every source column is copied by name, so our table must have each of them. A NULL
            // stays NULL, and every other value is written as a quoted string literal.
            for (int i = 0; i < source.getColumnCount(); i++) {
                columns += (i == 0 ? "" : ",") + source.getColumnName(i);
                values += (i == 0 ? "" : ",") + (source.isNull(i) ? "NULL" : DatabaseUtils.sqlEscapeString(source.getString(i)));
            }
            // Delete then insert replaces the whole row; for a new row the delete matches nothing.
            Database.execSQL("DELETE FROM " + table + " WHERE " + where);
            Database.execSQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")");
        }
        source.close();
    }
}
