/*
 * Shows stored persons as a list, lets the user add a person by name, and either opens a person
 * for editing or, in selection mode, hands the chosen id back through Global and closes. The base
 * activity's hooks supply the layout, the views, the "mode" parameter and the listeners, and
 * updateUi sets the title and then calls updateList. updateList rebuilds recordData from the
 * persons table, may look up each person's latest call for sorting, and installs a fresh adapter
 * with click and long-click handlers. Adding, archiving or restoring a person writes to the
 * database and then calls updateList again, so the list shows the change.
 */
package myservice.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.PersonComparator;
import myservice.android.utilities.PopupMenu;
import myservice.android.utilities.Record;
import myservice.android.utilities.RecordAdapter;

public class PersonListActivity extends BaseActivity
{
    // ========== Private variable declarations ===========================================
    private Button addPersonButton;
    private Spinner sortPersonsSpinner;
    private ListView recordList;
    private TextView noPersonsDefinedText;
    private RecordAdapter recordAdapter;

    /**
     * Rows currently shown, in display order; the click and long-click handlers index it by list
     * position, so it is replaced only together with the adapter.
     */
    private ArrayList<Record> recordData;

    /**
     * Taken from the launch parameters: 0 means browse and edit, any other value means pick a
     * person and return it.
     */
    private int mode;

    // ********** initializeLayoutIdAndTitle ********************************************

    @Override
    protected void initializeLayoutIdAndTitle()
    {
        layoutId = R.layout.person_list;
    }

    // ********** retrieveViews *********************************************************

    @Override
    protected void retrieveViews()
    {
        addPersonButton = findViewById(R.id.addPersonButton);
        sortPersonsSpinner = findViewById(R.id.sort_spinner);
        recordList = findViewById(R.id.interestedList);
        noPersonsDefinedText = findViewById(R.id.noInterestedMessage);
    }

    // ********** loadActivityParameters ************************************************

    @Override
    protected void loadActivityParameters()
    {
        // The value drives click behaviour in clickPerson and the title in updateUi.
        mode = activityParameters.getInt("mode");
    }

    // ********** assignListeners *******************************************************

    @Override
    protected void assignListeners()
    {
        addPersonButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Launch the Add Person dialog
                final Dialog dialog = new Dialog(PersonListActivity.this);
                // The dialog is built anew on every tap, so its name field starts empty each time.
                dialog.setContentView(R.layout.add_person_dialog);
                dialog.setTitle(Global.res.getString(R.string.title_add_new_person));

                Button saveButton = dialog.findViewById(R.id.saveButton);
                Button cancelButton = dialog.findViewById(R.id.cancelButton);
                final EditText nameField = dialog.findViewById(R.id.nameField);

                saveButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Inserts a person with a fresh id from getUniqueRowId, the typed name
                        // passed through Global.fixText, status 0, empty address, phone and
                        // comment fields, the current timestamp and archived 0, so the row appears
                        // in the default non-archived list.
                        Database.execSQL("INSERT INTO persons " +
                                "(personid,name,status,comments,street,houseapartment,townregion,telephone,timestamp,archived) " +
                                "VALUES (" +
                                Database.getUniqueRowId("persons") + "," +
                                "'" + Global.fixText(nameField.getText()) + "'," +
                                "0,'','','','','',"+
                                Global.getTimeStamp() + ",0)");

                        // The dialog closes first, then updateList re-queries so the new name
                        // shows up in the current sort order.
                        dialog.dismiss();
                        updateList();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                // Requests the soft keyboard when the dialog opens, so the name can be typed at
                // once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });

        // Any change of sort choice rebuilds the list, because the choice also decides whether
        // call dates are fetched at all.
        sortPersonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
            {
                updateList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Rebuilds the list from scratch: query persons, map each row to a Record, optionally fetch
     * its last call, sort, then attach a new adapter and handlers. It runs after every change, so
     * it keeps no state from the previous build.
     */
    private void updateList()
    {
        // The popup is recreated on each rebuild; the long-click handler below fills its heading
        // and four options before showing it.
        PopupMenu.createPopupMenu(this);

        recordData = new ArrayList<>();

        String selectStatement;
        // Rows whose timestamp equals 9999999999999 are always left out; archived persons are
        // hidden unless Global.showArchived is set.
        if (!Global.showArchived)
            selectStatement = "SELECT * FROM persons WHERE timestamp<>9999999999999" +
                    " AND archived=0";
        else
            selectStatement = "SELECT * FROM persons WHERE timestamp<>9999999999999";

        // Name order is the final order for spinner position 0 and the tie order for the other
        // sorts, since Collections.sort is stable.
        selectStatement = selectStatement + " ORDER BY name";

        Cursor cursor = Database.select(selectStatement);

        // Stays true only when the cursor yields no rows, which shows the "no persons" message
        // instead of an empty list.
        boolean noRecordsUpdated = true;
        while (cursor.moveToNext())
        {
            Record record = new Record();
            record.id = cursor.getInt(cursor.getColumnIndex("personid"));
            record.firstLine = cursor.getString(cursor.getColumnIndex("name"));
            record.status = cursor.getInt(cursor.getColumnIndex("status"));
            record.archived = cursor.getInt(cursor.getColumnIndex("archived"));
            record.secondLine = Global.getFormattedAddress(
                cursor.getString(cursor.getColumnIndex("houseapartment")),
                cursor.getString(cursor.getColumnIndex("street")),
                cursor.getString(cursor.getColumnIndex("townregion")));

            // Only the visit-based sorts (spinner positions other than 0) need the last call, so
            // position 0 skips one extra query per person.
            if (sortPersonsSpinner.getSelectedItemPosition() != 0)
            {
                // Fetches only the latest call for this person, ordered by year, month and day;
                // calls with timestamp 9999999999999 are skipped the same way as persons.
                Cursor cursor2 = Database.select(
                    "SELECT date,month,year FROM calls WHERE personid=" + record.id +
                    " AND timestamp<>9999999999999" +
                    " ORDER BY year DESC, month DESC, date DESC" +
                    " LIMIT 1");

                if (cursor2.moveToNext())
                {
                    // Packs the call date into one number, weighting month by 31 and year by 372
                    // (12 × 31); for date 5, month 3, year 10 this gives 5 + 93 + 3720 = 3818. A
                    // person with no calls keeps whatever lastVisited value a new Record has.
                    record.lastVisited = cursor2.getLong(cursor2.getColumnIndex("date")) +
                            cursor2.getLong(cursor2.getColumnIndex("month")) * 31L +
                            cursor2.getLong(cursor2.getColumnIndex("year")) * 372L;
                }
                cursor2.close();
            }

            recordData.add(record);
            noRecordsUpdated = false;
        }
        cursor.close();

        if (noRecordsUpdated)
            noPersonsDefinedText.setVisibility(View.VISIBLE);
        else
            noPersonsDefinedText.setVisibility(View.GONE);

        // Sort the data

        if (sortPersonsSpinner.getSelectedItemPosition() == 1)
            Collections.sort(recordData,new PersonComparator(PersonComparator.RECENTLY_NOT_VISITED));

        else if (sortPersonsSpinner.getSelectedItemPosition() == 2)
            Collections.sort(recordData,new PersonComparator(PersonComparator.RECENTLY_VISITED));

        // Update the list

        recordAdapter = new RecordAdapter(this,R.layout.list_row,recordData,0);
        // A new adapter over the new recordData keeps the positions used by the handlers below in
        // step with the rows on screen.
        recordList.setAdapter(recordAdapter);

        recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id)
            {
                // Id and archived flag are captured at press time, so the menu actions act on this
                // row even after recordData is rebuilt.
                final long personId = recordData.get(position).id;
                final int archived = recordData.get(position).archived;

                PopupMenu.menuHeading.setText(recordData.get(position).firstLine);

                PopupMenu.menuOption1.setText(Global.res.getString(R.string.menuitem_modify_person));
                PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_owned_publications));
                PopupMenu.menuOption3.setText(Global.res.getString(R.string.menuitem_calls));
                // The fourth option toggles: archive for active persons, restore for archived
                // ones.
                if (archived == 0)
                    PopupMenu.menuOption4.setText(Global.res.getString(R.string.menuitem_archive));
                else
                    PopupMenu.menuOption4.setText(Global.res.getString(R.string.menuitem_restore));

                PopupMenu.menuOption1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PopupMenu.closeMenu();

                        modifyPerson(personId);
                    }
                });

                // Opens the publications list for this person, passing its id under "person_id".
                PopupMenu.menuOption2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PopupMenu.closeMenu();

                        Intent i = new Intent(getApplicationContext(),PublicationListActivity.class);
                        i.putExtra("person_id",personId);
                        startActivity(i);
                    }
                });


                // Opens the call list for this person, passing its id under "person_id".
                PopupMenu.menuOption3.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PopupMenu.closeMenu();

                        Intent i = new Intent(getApplicationContext(),CallListActivity.class);
                        i.putExtra("person_id",personId);
                        startActivity(i);
                    }
                });

                PopupMenu.menuOption4.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PopupMenu.closeMenu();

                        if (archived == 0)
                        {
                            // Archiving refreshes the row's timestamp, as restoring does below.
                            Database.execSQL("UPDATE persons SET archived=1, timestamp=" +
                                    Global.getTimeStamp() + " WHERE personid=" + personId);
                            Global.displayToast(PersonListActivity.this,
                                    Global.res.getString(R.string.message_archive_person));
                        }
                        else
                        {
                            Database.execSQL("UPDATE persons SET archived=0, timestamp=" +
                                    Global.getTimeStamp() + " WHERE personid=" + personId);
                            Global.displayToast(PersonListActivity.this,
                                    Global.res.getString(R.string.message_restore_person));
                        }
                        // Refreshes the list, so an archived person disappears when archived rows
                        // are hidden, or shows its new state otherwise.
                        updateList();
                    }
                });

                PopupMenu.showMenu(view);
                // Returning true consumes the long press, so the ordinary item click does not fire
                // as well.
                return true;
            }
        });

        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id)
            {
                clickPerson(recordData.get(position).id);
            }
        });
    }

    private void modifyPerson(long selectedId)
    {
        // Open the Interested Person activity

        Intent i = new Intent(getApplicationContext(),PersonActivity.class);
        // With REORDER_TO_FRONT an existing PersonActivity in the task is brought forward instead
        // of a second one being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("person_id",selectedId);
        startActivity(i);
    }

    private void clickPerson(long selectedId)
    {
        // Mode 0 opens the editor; in selection mode the id goes into Global.selectedId with
        // Global.selectedType 0 and the activity finishes, leaving the caller to read those
        // fields.
        if (mode == 0)
            modifyPerson(selectedId);
        else
        {
            // Dismiss this activity and return the chosen person id
            Global.selectedId = selectedId;
            Global.selectedType = 0;
            finish();
        }
    }

    // ********** updateUi **************************************************************

    @Override
    protected void updateUi()
    {
        // The title follows the mode, and the list is rebuilt on every updateUi call.
        if (mode == 0)
            activityTitleView.setText(Global.res.getString(R.string.title_persons));
        else
            activityTitleView.setText(Global.res.getString(R.string.title_select_person));

        updateList();
    }
}
