/*
 * Lists publications and, when the activity is opened for a person, also that person's placed
 * publications beside them. The left list comes from the publications table, and its rows can be
 * added, edited, archived or restored, or assigned to a person picked in PersonListActivity. The
 * right list joins placedpublications to publications for personId. The personId field picks the
 * mode: zero means taps open the editor and the right pane is hidden, while nonzero means taps
 * place the tapped publication with that person. Both lists are rebuilt from the database after
 * every change, in updateUi and in the click handlers.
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
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.PopupMenu;
import myservice.android.utilities.Record;
import myservice.android.utilities.RecordAdapter;

public class PublicationListActivity extends BaseActivity
{
    private TextView allPublicationsText;
    private TextView interestedNameText;
    private Button addPublicationButton;
    private View horizontalDivider;
    
    /**
     * Publication chosen through the long-click "assign to" option; it is kept in a field because
     * the person is picked in another activity, and updateUi later places it with the person given
     * in Global.selectedId.
     */
    private long assignedPubId = 0;
    /**
     * Backing rows of the left list, replaced on each updateLeftList; the click handlers index it
     * by list position, so it must be the same list the current adapter was built from.
     */
    private ArrayList<Record> allPublicationData;
    private ListView allPublicationList;
    private TextView noPublicationsDefinedText;
    private RecordAdapter allPublicationAdapter;

    /**
     * Backing rows of the right list; it stays null while personId is zero, because
     * updateRightList returns before creating it.
     */
    private ArrayList<Record> ownedPublicationData;
    private ListView ownedPublicationList;
    private TextView noPublicationsOwnedText;
    private RecordAdapter ownedPublicationAdapter;
    private RelativeLayout ownedPublicationsLayout;
    
    /**
     * Person whose placements are shown; zero selects the browsing mode handled in
     * clickPublication and updateUi.
     */
    private long personId;

    
    /**
     * Fills the inherited layoutId and activityTitle fields with this screen's layout and its
     * localized title.
     */
    protected void initializeLayoutIdAndTitle()
    {
        layoutId = R.layout.publication_list;
        activityTitle = Global.res.getString(R.string.title_publications);        
    }

    
    protected void retrieveViews()
    {
        allPublicationsText = (TextView) findViewById(R.id.allPublicationsText);
        interestedNameText = (TextView) findViewById(R.id.interestedName);
        addPublicationButton = (Button) findViewById(R.id.newPublicationButton);
        allPublicationList = (ListView) findViewById(R.id.publicationsList);
        noPublicationsDefinedText = (TextView) findViewById(R.id.noPublicationsMessage);
        ownedPublicationList = (ListView) findViewById(R.id.ownedPublicationsList);
        noPublicationsOwnedText = (TextView) findViewById(R.id.noOwnedPublicationsMessage);
        ownedPublicationsLayout = (RelativeLayout) findViewById(R.id.ownedPublications);
        horizontalDivider = findViewById(R.id.leftDivider);
    }
    

    protected void loadActivityParameters()
    {
        // A zero here puts the activity in browsing mode, with no person's list.
        personId = activityParameters.getLong("person_id");
    }


    protected void assignListeners()
    {
        addPublicationButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v)
            { 
                //UI setup
                final Dialog dialog = new Dialog(PublicationListActivity.this);
                dialog.setContentView(R.layout.add_publication_dialog);
                dialog.setTitle(Global.res.getString(R.string.title_add_new_publication));

                final Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
                final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

                // The spinner's selected index, not its text, is stored as the publication type,
                // so the order of the spinner's entries defines the type codes and the ORDER BY
                // type sorting of both lists.
                final Spinner type = (Spinner) dialog.findViewById(R.id.publicationTypeSpinner);
                final EditText titleField = (EditText) dialog.findViewById(R.id.titleField);
                
                //listeners
                saveButton.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(View v) 
                    { 
                    	// Inserts a non-archived publication with the id returned by
                    	// Database.getUniqueRowId and the current timestamp; the title goes
                    	// through Global.fixText before being placed between the quotes.
                    	Database.execSQL("INSERT INTO publications (publicationid,title,type,timestamp,archived)" +
                                        " VALUES (" + Database.getUniqueRowId("publications") + ",'" + Global.fixText(titleField.getText()) + "'," +
                                        type.getSelectedItemPosition() + "," + Global.getTimeStamp() + ",0)");
                        dialog.dismiss();
                        
                        // Reload so the new row appears in its sorted place.
                        updateLeftList();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() 
                {
                    public void onClick(View v) 
                    { 
                        dialog.dismiss();
                    }
                });

                // Asks for the soft keyboard to open with the dialog, so the title can be typed at
                // once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });    
    }
    
    
    private void updateLeftList()
    {
        // The popup menu is rebuilt on every refresh, and its fourth section is hidden because the
        // long-click handler below fills only options 1 to 3.
        PopupMenu.createPopupMenu(this);
        PopupMenu.menuSection4.setVisibility(View.GONE);
        
        allPublicationData = new ArrayList<Record>();

        // Rows whose timestamp equals 9999999999999 are always left out; archived rows are
        // included only when Global.showArchived is set.
        String sql = "SELECT * FROM publications WHERE timestamp<>9999999999999";
        if (!Global.showArchived) 
        { 
        	sql = sql + " AND archived=0"; 
        }

        sql = sql + " ORDER BY type,title"; 
        Cursor cursor = Database.select(sql);

        boolean noRecords = true;
        // noRecords stays true only when the cursor yields no rows, which shows the empty-list
        // message instead of the list.
        while (cursor.moveToNext()) 
        {
            noRecords = false;
            Record record = new Record();
            // Columns are found by name, so the column order of the SELECT * result does not
            // matter.
            record.id = cursor.getInt(cursor.getColumnIndex("publicationid"));
            record.secondLine = cursor.getString(cursor.getColumnIndex("title"));
            record.status = cursor.getInt(cursor.getColumnIndex("type"));
            record.archived = cursor.getInt(cursor.getColumnIndex("archived"));
            allPublicationData.add(record);
        }
        cursor.close();
        
        if (noRecords) 
        { 
            noPublicationsDefinedText.setVisibility(View.VISIBLE); 
        }
        else 
        { 
            noPublicationsDefinedText.setVisibility(View.GONE); 
        }

        allPublicationAdapter = new RecordAdapter(this,R.layout.list_row,allPublicationData,2);
        allPublicationList.setAdapter(allPublicationAdapter);
        
        allPublicationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
        {
            public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id)
            {
            	// pid and archived are captured when the menu opens, so the menu actions work on
            	// the long-pressed row even after later refreshes replace allPublicationData.
            	final long pid = allPublicationData.get(position).id; 
                final int archived = allPublicationData.get(position).archived;
                PopupMenu.menuHeading.setText(allPublicationData.get(position).secondLine);
                PopupMenu.menuOption1.setText(Global.res.getString(R.string.menuitem_modify_publication));
                PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_assign_to));
                
                // Option 3 is a toggle: it archives an active publication and restores an archived
                // one, and its label is chosen to match.
                if (archived == 0) 
                { 
                	PopupMenu.menuOption3.setText(Global.res.getString(R.string.menuitem_archive)); 
                }
                else 
                { 
                	PopupMenu.menuOption3.setText(Global.res.getString(R.string.menuitem_restore)); 
                }

                PopupMenu.menuOption1.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PopupMenu.closeMenu();
                        editPublication(pid);
                    }
                });

                PopupMenu.menuOption2.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PopupMenu.closeMenu();
                        assignedPubId = pid;
                        Intent intent = new Intent(getApplicationContext(),PersonListActivity.class);
                        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing PersonListActivity
                        // forward instead of starting another instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("mode",1);
                        startActivity(intent);
                    }
                });

                PopupMenu.menuOption3.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PopupMenu.closeMenu();

                        if (archived == 0) 
                        {
                            // Both branches set the timestamp to the current time together with
                            // the flag, then refresh the list so the row moves or disappears
                            // according to Global.showArchived.
                            Database.execSQL("UPDATE publications SET archived=1, timestamp=" + Global.getTimeStamp() + " WHERE publicationid=" + pid);
                            Global.displayToast(PublicationListActivity.this,Global.res.getString(R.string.message_archive_publication)); 
                        }
                        else 
                        { 
                            Database.execSQL("UPDATE publications SET archived=0, timestamp=" + Global.getTimeStamp() + " WHERE publicationid=" + pid);
                            Global.displayToast(PublicationListActivity.this,Global.res.getString(R.string.message_restore_publication)); 
                        }

                        updateLeftList();
                    }
                });

                PopupMenu.showMenu(arg1);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        allPublicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            // Taps are routed through clickPublication, whose action depends on personId.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            { clickPublication(allPublicationData.get(position).id); }
        });
    }


    /**
     * Opens PublicationActivity for the given id, reusing an existing instance by bringing it to
     * the front.
     */
    private void editPublication(long pubId)
    {
        Intent intent = new Intent(getApplicationContext(),PublicationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("publication_id",pubId);
        startActivity(intent);
    }


    /**
     * Example: with personId 0, a tap on publication 7 opens its editor; with personId 3, it
     * places publication 7 with person 3 and refreshes the right list so the publication shows
     * there.
     */
    private void clickPublication(long pubId)
    {
        if (personId == 0) 
        { editPublication(pubId); }
        else 
        { 
            assignPublicationToPerson(pubId,personId); 
            updateRightList();
        }
    }


    /**
     * Rebuilds the right list from rows with placed=1 for personId, excluding the 9999999999999
     * timestamp and, unless Global.showArchived is set, archived publications.
     */
    private void updateRightList()
    {
        // Nothing to show in browsing mode, where updateUi hides the right pane.
        if (personId == 0) { return; }
              
        ownedPublicationData = new ArrayList<Record>();

        // The publication id is aliased as p because both joined tables have a publicationid
        // column.
        String sql = "SELECT placedpublications.publicationid AS p, title, type, archived" +
                     " FROM placedpublications JOIN publications ON placedpublications.publicationid=publications.publicationid" +
                     " WHERE personid=" + personId + " AND placedpublications.timestamp<>9999999999999 AND placed=1";

        if (!Global.showArchived) 
        { 
        	sql = sql + " AND archived=0"; 
        }

        sql = sql + " ORDER BY type,title"; 
        Cursor cursor = Database.select(sql);

        boolean noRecords = true;
        while (cursor.moveToNext()) 
        {
            noRecords = false;
            Record record = new Record();
            record.id = cursor.getInt(cursor.getColumnIndex("p"));
            record.secondLine = cursor.getString(cursor.getColumnIndex("title"));
            record.status = cursor.getInt(cursor.getColumnIndex("type"));
            record.archived = cursor.getInt(cursor.getColumnIndex("archived"));
            ownedPublicationData.add(record);
        }
        cursor.close();
        
        if (noRecords) 
        { 
            noPublicationsOwnedText.setVisibility(View.VISIBLE); 
        }
        else 
        { 
            noPublicationsOwnedText.setVisibility(View.GONE); 
        }
        
        ownedPublicationAdapter = new RecordAdapter(this,R.layout.list_row,ownedPublicationData,2);
        ownedPublicationList.setAdapter(ownedPublicationAdapter);

        ownedPublicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap unplaces the publication by clearing placed rather than deleting the row,
                // so assignPublicationToPerson can later set placed back to 1 instead of inserting
                // a second row.
                Database.execSQL("UPDATE placedpublications SET placed=0, timestamp=" + Global.getTimeStamp() + " WHERE publicationid=" + ownedPublicationData.get(position).id + " AND personid=" + personId);
                updateRightList();
            }
        });
    }


    /**
     * Inserts a placedpublications row the first time a pair is assigned, and otherwise sets
     * placed=1 on the existing row, so this path keeps at most one row per publication and person.
     * The personId parameter shadows the field, which is why the toast check uses this.personId.
     */
    private void assignPublicationToPerson(long pubId, long personId)
    {
        Cursor cursor = Database.select("SELECT publicationid FROM placedpublications WHERE publicationid=" + pubId + " AND personid=" + personId);
        
        if (!cursor.moveToNext()) 
        {
        	Database.execSQL("INSERT INTO placedpublications (publicationid, personid, placed, timestamp)" +
                             " VALUES (" + pubId + "," + personId + ",1," + Global.getTimeStamp() + ")"); 
        }
        else 
        { 
            Database.execSQL("UPDATE placedpublications SET placed=1, timestamp=" + Global.getTimeStamp() + " WHERE publicationid=" + pubId + " AND personid=" + personId); 
        }
        
        cursor.close();
        
        // only confirm when not opened for a specific person
        if (this.personId == 0) 
        { Global.displayToast(PublicationListActivity.this, Global.res.getString(R.string.message_publication_assigned)); }
    }


    protected void updateUi()
    {
        // A nonzero Global.selectedId is taken as the person chosen for assignedPubId; it is reset
        // to 0 right after, so the same assignment is not repeated on the next updateUi.
        if (Global.selectedId != 0)
        {
            assignPublicationToPerson(assignedPubId,Global.selectedId);
            Global.selectedId = 0;
        }
        
        // Browsing mode hides the right pane, its heading and the divider; otherwise the person's
        // name is looked up for the heading and left unchanged if no persons row matches.
        if (personId == 0) 
        { 
            allPublicationsText.setVisibility(View.GONE);
            ownedPublicationsLayout.setVisibility(View.GONE); 
            horizontalDivider.setVisibility(View.GONE);
        }

        else
        {
            Cursor cursor = Database.select("SELECT name FROM persons WHERE personid=" + personId);
            if (cursor.moveToNext()) 
            { interestedNameText.setText(cursor.getString(cursor.getColumnIndex("name"))); }
            cursor.close();
        }

        // Both lists are rebuilt after any pending assignment above, so they already show it.
        updateLeftList();
        updateRightList();
    }
}
