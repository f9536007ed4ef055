/*
 * Shows and edits one row of the calls table, chosen by the call_id parameter, as a screen that
 * fills in the BaseSaveableActivity hooks. updateUi first applies any pending choice left in
 * Global.selectedId (a person, a territory element or a date), writing it straight to the row. It
 * then reloads the row, resolves the linked person, and walks the territory parent chain to fill
 * each address level. save writes the date, comments and Bible-study flag back. Previous and next
 * buttons move between calls that share the same person or territory, ordered by date. Clicking a
 * person or territory level either opens it or opens a picker.
 */
package myservice.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.CheckBoxMonitor;
import myservice.android.utilities.EditTextMonitor;

/**
 * Relies on the base class for the layoutId, activityTitle, activityParameters and
 * activityContentModified fields that the hooks below set or read.
 */
public class CallActivity extends BaseSaveableActivity {
  private Button previousCallButton;
  private Button nextCallButton;
  private Button saveButton;
  private Button deleteButton;
  private ImageView personIcon;
  private TextView personName;
  private TextView dateLabel;
  private TextView dateText;
  private ImageView territoryIcon;
  private ImageView streetIcon;
  private ImageView apartmentHouseIcon;
  private ImageView staircaseIcon;
  private ImageView apartmentIcon;
  private ImageView houseIcon;
  private TextView territoryText;
  private TextView houseText;
  private TextView apartmentText;
  private TextView streetText;
  private TextView staircaseText;
  private TextView apartmentHouseText;
  private EditText commentsText;
  private CheckBox bibleStudyConductedCheckbox;
  private RelativeLayout apartmentHouseSection;
  private RelativeLayout apartmentSection;
  private RelativeLayout houseSection;
  private RelativeLayout streetSection;
  private RelativeLayout staircaseSection;
  /**
   * Row id of the call being shown; every query and update here is keyed on it, and moveCall
   * replaces it with a neighbouring call's id.
   */
  private long callId;
  /**
   * Id of the linked person, with 0 meaning none. It decides whether the Bible-study checkbox is
   * shown, which group buildCallList uses, and whether a person click opens the person or a
   * picker.
   */
  private long personId;
  /**
   * Day of the month, kept with month and year in separate int fields. Loaded from the row,
   * written back by save, and passed to MinistryDetailsActivity.
   */
  private int date;
  private int month;
  private int year;
  /**
   * The territoryid stored on the call, which may point at any level of the hierarchy, not only
   * the root; 0 means no territory is linked.
   */
  private long territoryElementId;
  /**
   * Root element (type 0) reached by walking parents in updateUi. It stays 0 when nothing is
   * linked, so a territory click then opens the picker instead.
   */
  private long territoryId;
  /**
   * streetId through apartmentId are assigned only when the parent walk meets a row of that type,
   * and are passed to clickTerritoryElement when that level is clicked.
   */
  private long streetId;
  private long houseId;
  private long apartmentHouseId;
  private long staircaseId;
  private long apartmentId;
  /**
   * Ids of the calls in the current navigation group in date order; null until the first moveCall,
   * which rebuilds it on every press.
   */
  private ArrayList<Integer> callList = null;

  @Override
  protected void initializeLayoutIdAndTitle() {
    layoutId = R.layout.call;
    activityTitle = Global.res.getString(R.string.title_call);
  }

  @Override
  protected void retrieveViews() {
    previousCallButton = (Button) findViewById(R.id.previousButton);
    nextCallButton = (Button) findViewById(R.id.nextButton);
    saveButton = (Button) findViewById(R.id.saveButton);
    deleteButton = (Button) findViewById(R.id.deleteButton);
    personIcon = (ImageView) findViewById(R.id.personIcon);
    personName = (TextView) findViewById(R.id.interestedName);
    dateLabel = (TextView) findViewById(R.id.dateLabel);
    dateText = (TextView) findViewById(R.id.dateText);
    territoryIcon = (ImageView) findViewById(R.id.territoryIcon);
    streetIcon = (ImageView) findViewById(R.id.streetIcon);
    apartmentHouseIcon = (ImageView) findViewById(R.id.apartmentHouseIcon);
    staircaseIcon = (ImageView) findViewById(R.id.staircaseIcon);
    apartmentIcon = (ImageView) findViewById(R.id.apartmentIcon);
    houseIcon = (ImageView) findViewById(R.id.houseIcon);
    territoryText = (TextView) findViewById(R.id.territoryName);
    houseText = (TextView) findViewById(R.id.houseName);
    apartmentText = (TextView) findViewById(R.id.apartmentName);
    streetText = (TextView) findViewById(R.id.streetName);
    staircaseText = (TextView) findViewById(R.id.staircaseName);
    apartmentHouseText = (TextView) findViewById(R.id.apartmentHouseName);
    commentsText = (EditText) findViewById(R.id.commentsText);
    bibleStudyConductedCheckbox = (CheckBox) findViewById(R.id.bibleStudyConductedCheckbox);
    apartmentHouseSection = (RelativeLayout) findViewById(R.id.apartmentHouseSection);
    apartmentSection = (RelativeLayout) findViewById(R.id.apartmentSection);
    houseSection = (RelativeLayout) findViewById(R.id.houseSection);
    streetSection = (RelativeLayout) findViewById(R.id.streetSection);
    staircaseSection = (RelativeLayout) findViewById(R.id.staircaseSection);
  }

  @Override
  protected void loadActivityParameters() {
    // The only parameter read; the rest of the screen's state is loaded from the database by
    // updateUi.
    callId = activityParameters.getLong("call_id");
  }

  @Override
  protected void assignListeners() {
    commentsText.addTextChangedListener(new EditTextMonitor(this));
    bibleStudyConductedCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
    // Long presses on the navigation buttons only show a tip toast and return true, so the press
    // is consumed.
    previousCallButton.setOnLongClickListener(new OnLongClickListener(){
      @Override
      public boolean onLongClick(View view) {
        Global.displayToast(CallActivity.this, Global.res.getString(R.string.tip_previous_call));
        return true;
      }
    });
    // Persists the edits and closes the screen in one step.
    saveButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        save();
        finish();
      }
    });
    // Deletion needs confirmation: Yes deletes the call through Database and closes the screen,
    // while No only dismisses the dialog.
    deleteButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
        builder.setTitle(Global.res.getText(R.string.title_warning));
        builder.setMessage(Global.res.getText(R.string.message_delete_call_confirmation))
          .setPositiveButton(Global.res.getText(R.string.button_yes),
                             new DialogInterface.OnClickListener(){
                               public void onClick(DialogInterface dialog, int id){
                                 Database.deleteCall(callId);
                                 finish();
                               }
                             }
                            )
          .setNegativeButton(Global.res.getText(R.string.button_no),
                             new DialogInterface.OnClickListener(){
                              public void onClick(DialogInterface dialog, int id){
                                dialog.cancel();
                              }
                             }
                            );
        AlertDialog alert = builder.create();
        alert.show();
      }
    });
    nextCallButton.setOnLongClickListener(new OnLongClickListener(){
      @Override
      public boolean onLongClick(View view) {
        Global.displayToast(CallActivity.this, Global.res.getString(R.string.tip_next_call));
        return true;
      }
    });
    // One listener is shared by the name and the icon, so both open the same person screen or
    // picker.
    OnClickListener clickInterestedListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        clickInterested();
      }
    };
    personName.setOnClickListener(clickInterestedListener);
    personIcon.setOnClickListener(clickInterestedListener);
    // Returning false when no person is linked leaves the long press unconsumed. Otherwise, after
    // confirmation, personid is cleared and the timestamp refreshed, and updateUi reloads so the
    // name shows as not specified and the checkbox is hidden.
    personName.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (personId == 0) {
          return false;
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
          builder.setTitle(Global.res.getText(R.string.title_warning));
          builder.setMessage(Global.res.getText(R.string.message_unlink_person))
            .setPositiveButton(Global.res.getText(R.string.button_yes),
                               new DialogInterface.OnClickListener(){
                                 public void onClick(DialogInterface dialog, int id){
                                   Database.execSQL("UPDATE calls SET " +
                                                    "personid=0, " +
                                                    "timestamp=" + Global.getTimeStamp() + " WHERE " +
                                                    "callid=" + callId);
                                   updateUi();
                                 }
                               }
                              )
            .setNegativeButton(Global.res.getText(R.string.button_no),
                               new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){
                                  dialog.cancel();
                                }
                               }
                              );
          AlertDialog alert = builder.create();
          alert.show();
          return true;
        }
      }
    });
    // Same unlink flow as the long press on the name, attached to the icon.
    personIcon.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (personId == 0) {
          return false;
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
          builder.setTitle(Global.res.getText(R.string.title_warning));
          builder.setMessage(Global.res.getText(R.string.message_unlink_person))
            .setPositiveButton(Global.res.getText(R.string.button_yes),
                               new DialogInterface.OnClickListener(){
                                 public void onClick(DialogInterface dialog, int id){
                                   Database.execSQL("UPDATE calls SET " +
                                                    "personid=0, " +
                                                    "timestamp=" + Global.getTimeStamp() + " WHERE " +
                                                    "callid=" + callId);
                                   updateUi();
                                 }
                               }
                              )
            .setNegativeButton(Global.res.getText(R.string.button_no),
                               new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){
                                  dialog.cancel();
                                }
                               }
                              );
          AlertDialog alert = builder.create();
          alert.show();
          return true;
        }
      }
    });
    // Each level's text and icon pass that level's stored id. For the territory row, an id of 0
    // makes clickTerritoryElement open the territory picker.
    territoryText.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(territoryId);
      }
    });
    territoryIcon.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(territoryId);
      }
    });
    streetText.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(streetId);
      }
    });
    streetIcon.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(streetId);
      }
    });
    houseText.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(houseId);
      }
    });
    houseIcon.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(houseId);
      }
    });
    apartmentHouseText.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(apartmentHouseId);
      }
    });
    apartmentHouseIcon.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(apartmentHouseId);
      }
    });
    staircaseText.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(staircaseId);
      }
    });
    staircaseIcon.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(staircaseId);
      }
    });
    apartmentText.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(apartmentId);
      }
    });
    apartmentIcon.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view){
        clickTerritoryElement(apartmentId);
      }
    });
    // A long press on the date asks before opening PickDateActivity. A date chosen there is
    // applied by updateUi through the Global selectedType 2 branch.
    OnLongClickListener changeDateListener = new OnLongClickListener(){
      @Override
      public boolean onLongClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
        builder.setTitle(Global.res.getText(R.string.title_warning));
        builder.setMessage(Global.res.getText(R.string.message_change_date))
          .setPositiveButton(Global.res.getText(R.string.button_yes),
                             new DialogInterface.OnClickListener(){
                              public void onClick(DialogInterface dialog, int id){
                                Intent subActivity = new Intent(getApplicationContext(), PickDateActivity.class);
                                startActivity(subActivity);
                              }
                             }
                            )
          .setNegativeButton(Global.res.getText(R.string.button_no),
                             new DialogInterface.OnClickListener(){
                              public void onClick(DialogInterface dialog, int id){
                                dialog.cancel();
                              }
                             }
                            );
        AlertDialog alert = builder.create();
        alert.show();
        return true;
      }
    };
    dateText.setOnLongClickListener(changeDateListener);
    dateLabel.setOnLongClickListener(changeDateListener);
    // A short click saves first, so the current edits are in the database before
    // MinistryDetailsActivity opens for this call's day, month and year.
    OnClickListener openMinistryListener = new OnClickListener(){
      @Override
      public void onClick(View view) {
        save();
        Intent subActivity = new Intent(getApplicationContext(), MinistryDetailsActivity.class);
        subActivity.putExtra("date", date);
        subActivity.putExtra("month", month);
        subActivity.putExtra("year", year);
        startActivity(subActivity);
      }
    };
    dateText.setOnClickListener(openMinistryListener);
    dateLabel.setOnClickListener(openMinistryListener);
    // Both buttons go through moveCall, which saves and then loads the neighbour in the
    // date-ordered group.
    previousCallButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view) {
        moveCall(false);
      }
    });
    nextCallButton.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View view) {
        moveCall(true);
      }
    });
    // Shared by the twelve text and icon views of the territory levels. It does nothing and
    // returns false when no territory is linked. Otherwise it asks before setting territoryid to
    // 0, and the following updateUi hides every sub-level section.
    OnLongClickListener unlinkTerritoryListener = new OnLongClickListener(){
      @Override
      public boolean onLongClick(View v) {
        if (territoryElementId == 0) {
          return false;
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
          builder.setTitle(Global.res.getText(R.string.title_warning));
          builder.setMessage(Global.res.getText(R.string.message_unlink_territory))
            .setPositiveButton(Global.res.getText(R.string.button_yes),
                               new DialogInterface.OnClickListener(){
                                 public void onClick(DialogInterface dialog, int id){
                                   Database.execSQL("UPDATE calls SET " +
                                                    "territoryid=0, " +
                                                    "timestamp=" + Global.getTimeStamp() + " WHERE " +
                                                    "callid=" + callId);
                                   updateUi();
                                 }
                               }
                              )
            .setNegativeButton(Global.res.getText(R.string.button_no),
                               new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id){
                                  dialog.cancel();
                                }
                               }
                              );
          AlertDialog alert = builder.create();
          alert.show();
          return true;
        }
      }
    };
    territoryText.setOnLongClickListener(unlinkTerritoryListener);
    streetText.setOnLongClickListener(unlinkTerritoryListener);
    houseText.setOnLongClickListener(unlinkTerritoryListener);
    apartmentHouseText.setOnLongClickListener(unlinkTerritoryListener);
    staircaseText.setOnLongClickListener(unlinkTerritoryListener);
    apartmentText.setOnLongClickListener(unlinkTerritoryListener);
    territoryIcon.setOnLongClickListener(unlinkTerritoryListener);
    streetIcon.setOnLongClickListener(unlinkTerritoryListener);
    houseIcon.setOnLongClickListener(unlinkTerritoryListener);
    apartmentHouseIcon.setOnLongClickListener(unlinkTerritoryListener);
    apartmentIcon.setOnLongClickListener(unlinkTerritoryListener);
    staircaseIcon.setOnLongClickListener(unlinkTerritoryListener);
  }

  @Override
  protected void updateUi() {
    // Cleared first; the pending-selection branch or the row reload below sets it again.
    territoryElementId = 0;
    // A nonzero Global.selectedId means a choice is waiting to be applied, and selectedType tells
    // which kind it is: 0 person, 1 territory element, 2 date.
    if (Global.selectedId != 0) {
      if (Global.selectedType == 0) {
        // The person is linked to this call at once, with a fresh timestamp, before the row is
        // reloaded below.
        personId = Global.selectedId;
        Database.execSQL("UPDATE calls SET " +
                         "personid=" + personId + ", " +
                         "timestamp=" + Global.getTimeStamp() + " WHERE " +
                         "callid=" + callId);
        // The call's territory is read back from the database, because the field may not yet hold
        // this call's value at this point.
        Cursor cursor = Database.select("SELECT territoryid FROM calls WHERE callid=" + callId);
        cursor.moveToNext();
        final int tid = cursor.getInt(cursor.getColumnIndex("territoryid"));
        cursor.close();
        // Offers to link the same person to other person-less calls in the same territory element.
        // Example: call 7 and calls 3 and 9 all have territoryid 12 and personid 0, so the count
        // is 2 and the dialog is shown.
        if (tid != 0) {
          cursor = Database.select("SELECT COUNT(*) AS c FROM calls WHERE " +
                                   "personid=0 AND " +
                                   "territoryid=" + tid + " AND " +
                                   "callid<>" + callId + " AND " +
                                   "timestamp<>9999999999999");
          cursor.moveToNext();
          int callCount = cursor.getInt(cursor.getColumnIndex("c"));
          cursor.close();
          if (callCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Global.res.getText(R.string.title_question));
            builder.setMessage(Global.res.getText(R.string.message_link_person))
              .setPositiveButton(Global.res.getText(R.string.button_yes),
                                 new DialogInterface.OnClickListener(){
                                  public void onClick(DialogInterface dialog, int id){
                                    // The update also matches this call's own row only if its
                                    // personid were still 0, which it no longer is, so it changes
                                    // the other person-less calls in territory tid and refreshes
                                    // their timestamps.
                                    Database.execSQL("UPDATE calls SET " +
                                                     "personid=" + personId + ", " +
                                                     "timestamp=" + Global.getTimeStamp() + " WHERE " +
                                                     "personid=0 AND territoryid=" + tid + " AND " +
                                                     "timestamp<>9999999999999");
                                  }
                                 }
                                )
              .setNegativeButton(Global.res.getText(R.string.button_no),
                                 new DialogInterface.OnClickListener(){
                                  public void onClick(DialogInterface dialog, int id){
                                    dialog.cancel();
                                  }
                                 }
                                );
            AlertDialog alert = builder.create();
            alert.show();
          }
        }
      } else if (Global.selectedType == 1) {
        // Stores the chosen element, whatever its level, as the call's territoryid.
        territoryElementId = Global.selectedId;
        Database.execSQL("UPDATE calls SET " +
                         "territoryid=" + territoryElementId + ", " +
                         "timestamp=" + Global.getTimeStamp() + " WHERE " +
                         "callid=" + callId);
      } else if (Global.selectedType == 2) {
        // The picked date is copied from Global into the fields and the row; this update leaves
        // the timestamp alone.
        date = Global.selectedDate;
        month = Global.selectedMonth;
        year = Global.selectedYear;
        Database.execSQL("UPDATE calls SET " +
                         "date=" + date + ", " +
                         "month=" + month + ", " +
                         "year=" + year + " WHERE " +
                         "callid=" + callId);
      }
      // Cleared so the choice is applied only once; later updateUi calls, such as after returning
      // from another screen, fall straight through to the reload.
      Global.selectedId = 0;
    }
    // Rows whose timestamp equals 9999999999999 are excluded here and in every other calls and
    // territories query in this class.
    Cursor cursor = Database.select("SELECT * FROM calls WHERE " +
                                    "callid=" + callId + " AND " +
                                    "timestamp<>9999999999999");
    // When no row matches, moveToNext leaves the cursor before the first row and reading a column
    // throws, so the catch closes the screen.
    try{
      cursor.moveToNext();
      date = cursor.getInt(cursor.getColumnIndex("date"));
      month = cursor.getInt(cursor.getColumnIndex("month"));
      year = cursor.getInt(cursor.getColumnIndex("year"));
      personId = cursor.getInt(cursor.getColumnIndex("personid"));
      territoryElementId = cursor.getInt(cursor.getColumnIndex("territoryid"));
      commentsText.setText(cursor.getString(cursor.getColumnIndex("comments")));
      int bibleStudyConducted = cursor.getInt(cursor.getColumnIndex("biblestudy"));
      // Any nonzero biblestudy value counts as checked.
      if (bibleStudyConducted == 0) {
        bibleStudyConductedCheckbox.setChecked(false);
      } else {
        bibleStudyConductedCheckbox.setChecked(true);
      }
    } catch(Exception e) {
      finish();
    }
    finally {
      cursor.close();
    }
    dateText.setText(Global.getFormattedDate(year, month, date));
    // When the person row is not found, or the status is not 0, 1 or 2, the name or icon view
    // keeps whatever it showed before.
    if (personId != 0) {
      cursor = Database.select("SELECT name,status FROM persons WHERE personid=" + personId);
      if(cursor.moveToNext()) {
        personName.setText(cursor.getString(cursor.getColumnIndex("name")));
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        if (status == 0) {
          personIcon.setImageDrawable(Global.res.getDrawable(R.drawable.person_interested));
        } else if (status == 1) {
          personIcon.setImageDrawable(Global.res.getDrawable(R.drawable.person_magreader));
        } else if (status == 2) {
          personIcon.setImageDrawable(Global.res.getDrawable(R.drawable.person_study));
        }
      }
      cursor.close();
      // The Bible-study checkbox is shown only while a person is linked.
      bibleStudyConductedCheckbox.setVisibility(CheckBox.VISIBLE);
    } else {
      personIcon.setImageDrawable(Global.res.getDrawable(R.drawable.person_inactive));
      personName.setText(Global.res.getString(R.string.label_not_specified));
      bibleStudyConductedCheckbox.setVisibility(CheckBox.GONE);
    }
    // All sub-level sections start hidden, and the walk below reveals only the levels actually
    // present in the chain.
    streetSection.setVisibility(RelativeLayout.GONE);
    staircaseSection.setVisibility(RelativeLayout.GONE);
    apartmentHouseSection.setVisibility(RelativeLayout.GONE);
    apartmentSection.setVisibility(RelativeLayout.GONE);
    houseSection.setVisibility(RelativeLayout.GONE);
    // Walk up the territory hierarchy from the linked element to the root
    long elementId = territoryElementId;
    // With no linked element, territoryId is set to 0, so tapping the territory row opens the
    // picker.
    if (elementId == 0) {
      territoryText.setText(Global.res.getString(R.string.label_not_specified));
      territoryId = 0;
    } else {
      // Each pass reads one row, records its id and name in the slot for its type, and moves to
      // its parent until the parent is 0. Example: apartment 40 to staircase 31 to apartment house
      // 20 to street 11 to territory 5 (parent 0) reveals four sections and sets territoryId to 5.
      while (elementId != 0) {
        cursor = Database.select("SELECT type,parent,name FROM territories WHERE " +
                                 "territoryid=" + elementId + " AND " +
                                 "timestamp<>9999999999999");
        cursor.moveToNext();
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        int parent = cursor.getInt(cursor.getColumnIndex("parent"));
        String elementName = cursor.getString(cursor.getColumnIndex("name"));
        if (type == 0) {
          territoryId = elementId;
          territoryText.setText(elementName);
        } else if (type == 1) {
          streetId = elementId;
          streetSection.setVisibility(RelativeLayout.VISIBLE);
          streetText.setText(elementName);
        } else if (type == 2) {
          houseId = elementId;
          houseSection.setVisibility(RelativeLayout.VISIBLE);
          houseText.setText(elementName);
        } else if (type == 3) {
          apartmentHouseId = elementId;
          apartmentHouseSection.setVisibility(RelativeLayout.VISIBLE);
          apartmentHouseText.setText(elementName);
        } else if (type == 4) {
          staircaseId = elementId;
          staircaseSection.setVisibility(RelativeLayout.VISIBLE);
          staircaseText.setText(elementName);
        } else if (type == 5) {
          apartmentId = elementId;
          apartmentSection.setVisibility(RelativeLayout.VISIBLE);
          apartmentText.setText(elementName);
        }
        elementId = parent;
        cursor.close();
      }
    }
  }

  /**
   * The modified flag is cleared before writing. Focus is cleared from the comments field, and the
   * text goes through Global.fixText before being placed in quotes in the SQL. personid and
   * territoryid are not written here, because their own actions update them immediately.
   */
  @Override
  protected void save() {
    activityContentModified = false;
    commentsText.clearFocus();
    // The checkbox state is stored as 1 or 0 in the biblestudy column.
    int bibleStudyConducted = bibleStudyConductedCheckbox.isChecked() ? 1 : 0;
    Database.execSQL("UPDATE calls SET " +
                     "date=" + date + ", " +
                     "month=" + month + ", " +
                     "year=" + year + ", " +
                     "timestamp=" + Global.getTimeStamp() + ", " +
                     "comments='" + Global.fixText(commentsText.getText()) + "', " +
                     "biblestudy=" + bibleStudyConducted + " " +
                     "WHERE callid=" + callId);
  }

  /**
   * Builds the navigation group. With a person linked, it is all of that person's calls; otherwise
   * it is the person-less calls on the same territory element, or, when neither is set, every call
   * with no person and no territory. Each group is ordered by year, month, then date.
   */
  private void buildCallList() {
    callList = new ArrayList<Integer>();
    Cursor cursor;
    if (personId != 0) {
      cursor = Database.select("SELECT callid FROM calls WHERE " +
                               "personid=" + personId + " AND " +
                               "timestamp<>9999999999999 " +
                               "ORDER BY year, month, date");
    } else {
      if (territoryElementId != 0) {
        cursor = Database.select("SELECT callid FROM calls WHERE " +
                                 "personid=0 AND " +
                                 "territoryid=" + territoryElementId + " AND " +
                                 "timestamp<>9999999999999 " +
                                 "ORDER BY year, month, date");
      } else {
        cursor = Database.select("SELECT callid FROM calls WHERE " +
                                 "personid=0 AND " +
                                 "territoryid=0 AND " +
                                 "timestamp<>9999999999999 " +
                                 "ORDER BY year, month, date");
      }
    }
    // Collects the ids in query order, so the list position follows the date order.
    while(cursor.moveToNext()) {
      Integer callId = cursor.getInt(cursor.getColumnIndex("callid"));
      callList.add(callId);
    }
    cursor.close();
  }

  /**
   * Moving needs at least two calls in the group. The current call is saved before switching, and
   * nothing happens at the first or last position. The flag is cleared after updateUi so the
   * freshly loaded call starts unmodified.
   */
  private void moveCall(boolean next) {
    buildCallList();
    if (callList == null) return;
    if (callList.size() < 2) return;
    save();
    int currentCallPosition = 0;
    while(callList.get(currentCallPosition) != callId) currentCallPosition++;
    if (currentCallPosition == 0  && !next) return;
    if (currentCallPosition == callList.size() - 1 && next) return;
    if (next) currentCallPosition++;
    else currentCallPosition--;
    callId = callList.get(currentCallPosition);
    updateUi();
    activityContentModified = false;
  }

  /**
   * Saves first so edits survive the screen change. An id of 0 means the level is unset:
   * selectedId is cleared so that only a new choice is applied, and the territory list opens in
   * mode 1. Otherwise the element opens in mode 0, with REORDER_TO_FRONT bringing an existing
   * instance forward.
   */
  private void clickTerritoryElement(long elementId) {
    save();
    if (elementId == 0) {
      Global.selectedId = 0;
      Intent subActivity = new Intent(getApplicationContext(), TerritoryListActivity.class);
      subActivity.putExtra("mode", 1);
      startActivity(subActivity);
    } else {
      Intent subActivity = new Intent(getApplicationContext(), TerritoryElementActivity.class);
      subActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      subActivity.putExtra("territory_id", elementId);
      subActivity.putExtra("mode", 0);
      startActivity(subActivity);
    }
  }

  /**
   * Same pattern for the person: it saves, then opens the linked person, or clears selectedId and
   * opens the person list in mode 1 so updateUi links the chosen person on return.
   */
  private void clickInterested() {
    save();
    if (personId != 0) {
      Intent subActivity = new Intent(getApplicationContext(), PersonActivity.class);
      subActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      subActivity.putExtra("person_id", personId);
      startActivity(subActivity);
    } else {
      Global.selectedId = 0;
      Intent subActivity = new Intent(getApplicationContext(), PersonListActivity.class);
      subActivity.putExtra("mode", 1);
      startActivity(subActivity);
    }
  }
}
