/*
 * Edits one row of the persons table, chosen by the person_id parameter. updateUi copies the row's
 * columns into the views and records its archived flag, and save writes every field back with a
 * fresh timestamp. The buttons call save before leaving the screen or opening the publication and
 * call lists, so the row holds the current edits when those screens start. Archive/restore flips
 * the archived column according to the flag read in updateUi. Delete asks for confirmation, then
 * removes the person and closes.
 */
package myservice.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class PersonActivity extends BaseSaveableActivity
{
    // ========== Private variable declarations ===========================================
    private EditText nameText;
    private Spinner statusSpinner;
    private EditText commentsText;
    private EditText houseApartmentText;
    private EditText streetText;
    private EditText townRegionText;
    private EditText telephoneText;
    private Button publicationsButton;
    private Button callsButton;
    private Button callButton;
    private Button archiveRestoreButton;
    private Button deleteButton;
    private Button saveButton;

    /**
     * Row key from the activity parameters; every query and update here, and the extras passed to
     * the list screens, use it.
     */
    private long personId;
    /**
     * Copy of the row's archived column, set in updateUi; 0 means active and 1 archived, and the
     * archive/restore handler picks its update from it.
     */
    private int archiveStatus = 0;

    // ********** initializeLayoutIdAndTitle ********************************************

    @Override
    protected void initializeLayoutIdAndTitle()
    {
        layoutId = R.layout.person;
        activityTitle = Global.res.getString(R.string.title_person);
    }

    // ********** retrieveViews *********************************************************

    @Override
    protected void retrieveViews()
    {
        nameText = findViewById(R.id.nameText);
        // The status spinner is the view with id typeSpinner.
        statusSpinner = findViewById(R.id.typeSpinner);
        commentsText = findViewById(R.id.commentsText);
        houseApartmentText = findViewById(R.id.houseApartmentText);
        streetText = findViewById(R.id.streetText);
        townRegionText = findViewById(R.id.townRegionText);
        telephoneText = findViewById(R.id.telephoneText);
        publicationsButton = findViewById(R.id.publicationsButton);
        callsButton = findViewById(R.id.callsButton);
        callButton = findViewById(R.id.callButton);
        archiveRestoreButton = findViewById(R.id.archiveRestoreButton);
        deleteButton = findViewById(R.id.deleteButton);
        saveButton = findViewById(R.id.saveButton);
    }

    // ********** loadActivityParameters ************************************************

    @Override
    protected void loadActivityParameters()
    {
        // Read as a long under the key person_id, the same key used when passing it on to the list
        // screens.
        personId = activityParameters.getLong("person_id");
    }

    // ********** assignListeners *******************************************************

    @Override
    protected void assignListeners()
    {
        // Only the name, status and comments views get change monitors, and each monitor is handed
        // this activity.
        nameText.addTextChangedListener(new EditTextMonitor(this));
        statusSpinner.setOnItemSelectedListener(new SpinnerMonitor(this));
        commentsText.addTextChangedListener(new EditTextMonitor(this));

        publicationsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saves first so the row holds the current edits before the publication list opens
                // for this person.
                save();

                Intent i = new Intent(getApplicationContext(),PublicationListActivity.class);
                i.putExtra("person_id",personId);
                startActivity(i);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
                // The write finishes before the screen closes.
                finish();
            }
        });

        archiveRestoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saves before the archive update, which touches only archived and timestamp, so
                // edits to the other fields are kept.
                save();

                // Example: a row loaded with archived=1 shows the restore label, so archiveStatus
                // is 1 and this click writes archived=0.
                if (archiveStatus == 0)
                {
                    Database.execSQL("UPDATE persons SET archived=1, timestamp=" +
                            Global.getTimeStamp() + " WHERE personid=" + personId);
                    Global.displayToast(PersonActivity.this,
                            Global.res.getString(R.string.message_archive_person));
                }
                else
                {
                    Database.execSQL("UPDATE persons SET archived=0, timestamp=" +
                            Global.getTimeStamp() + " WHERE personid=" + personId);
                    Global.displayToast(PersonActivity.this,
                            Global.res.getString(R.string.message_restore_person));
                }
                // Closes after either update; the toast shows which of the two actions ran.
                finish();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing is saved here, and the row is deleted only after the user confirms.
                AlertDialog.Builder builder = new AlertDialog.Builder(PersonActivity.this);
                builder.setTitle(Global.res.getText(R.string.title_warning));
                builder
                    .setMessage(Global.res.getText(R.string.message_delete_person_confirmation))
                    .setPositiveButton(Global.res.getText(R.string.button_yes),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,int id)
                            {
                                Database.deleteInterestedPerson(personId);
                                finish();
                            }
                        })
                    .setNegativeButton(Global.res.getText(R.string.button_no),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,int id)
                            {
                                // Declining just closes the dialog and leaves the screen open with
                                // its edits.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        callsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same pattern as the publications button: save, then open the call list with the
                // person_id extra.
                save();

                Intent i = new Intent(getApplicationContext(),CallListActivity.class);
                i.putExtra("person_id",personId);
                startActivity(i);
            }
        });

        // The call button is hidden and gets no listener.
        callButton.setVisibility(View.GONE);

        publicationsButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Global.displayToast(PersonActivity.this,
                    Global.res.getString(R.string.tip_owned_publications));
                // Returning true consumes the long press, so the normal click that would save and
                // open the list does not fire.
                return true;
            }
        });

        callsButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                Global.displayToast(PersonActivity.this,
                    Global.res.getString(R.string.tip_calls));
                return true;
            }
        });
    }

    // ********** updateUi **************************************************************

    @Override
    protected void updateUi()
    {
        Cursor cursor = Database.select("SELECT * FROM persons WHERE personid=" + personId);
        // Moves onto the row matched by personId.
        cursor.moveToNext();

        String value = cursor.getString(cursor.getColumnIndex("name"));
        // A null column leaves the view's current text as is.
        if (value != null)
            nameText.setText(value);

        archiveStatus = cursor.getInt(cursor.getColumnIndex("archived"));
        // Only archived=1 switches the label to restore; otherwise the layout's own label stays.
        if (archiveStatus == 1)
            archiveRestoreButton.setText(Global.res.getString(R.string.button_restore));

        // The status column is used as the spinner position, and save writes it back from
        // getSelectedItemId.
        statusSpinner.setSelection(cursor.getInt(cursor.getColumnIndex("status")));

        value = cursor.getString(cursor.getColumnIndex("comments"));
        if (value != null)
            commentsText.setText(value);

        value = cursor.getString(cursor.getColumnIndex("houseapartment"));
        if (value != null)
            houseApartmentText.setText(value);

        value = cursor.getString(cursor.getColumnIndex("street"));
        if (value != null)
            streetText.setText(value);

        value = cursor.getString(cursor.getColumnIndex("townregion"));
        if (value != null)
            townRegionText.setText(value);

        value = cursor.getString(cursor.getColumnIndex("telephone"));
        if (value != null)
            telephoneText.setText(value);

        // Closed once every column has been copied out.
        cursor.close();

        // Cleared after filling the views, because setText on the watched fields fires their text
        // listeners.
        activityContentModified = false;
    }

    // ********** save ******************************************************************

    @Override
    protected void save()
    {
        // Every text field goes through Global.fixText before being put inside quotes, while
        // status and timestamp are written unquoted. The row is matched by personId alone, and its
        // timestamp is refreshed on each call.
        Database.execSQL("UPDATE persons SET name='" + Global.fixText(nameText.getText()) +
                "', status=" +statusSpinner.getSelectedItemId() +
                ", comments='" + Global.fixText(commentsText.getText()) +
                "', houseapartment='" + Global.fixText(houseApartmentText.getText()) +
                "', street='" + Global.fixText(streetText.getText()) +
                "', townregion='" + Global.fixText(townRegionText.getText()) +
                "', telephone='" + Global.fixText(telephoneText.getText()) +
                "', timestamp=" + Global.getTimeStamp() +
                " WHERE personid=" + personId);
    }
}
