/*
 * Edits one day's ministry report and the calls logged on that day. updateUi loads the ministry
 * row for the stored date, month and year into the time and number selectors and the comments
 * field. It records in newRecord whether that row existed, so save can choose between an INSERT
 * and an UPDATE. Selector and comment listeners set activityContentModified, which save clears.
 * updateList rebuilds the call list whenever calls are added or deleted; opening a call first runs
 * save and then starts CallActivity.
 */
package myservice.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.EditTextMonitor;
import myservice.android.utilities.ListRow;
import myservice.android.utilities.NumberSelector;
import myservice.android.utilities.PopupMenu;
import myservice.android.utilities.TimeSelector;

public class MinistryDetailsActivity extends BaseSaveableActivity {
	
	private Button saveButton;
	private Button addCallButton;
	private LinearLayout callList;
	private TextView noCallsView;
	
	private TableRow creditTimeRow;
	private TableRow signLanguageVideosRow;
	private TableRow distanceRow;
	
	private TimeSelector ministryTimeValue;
	private TimeSelector creditTimeValue;
	private NumberSelector magazinesValue;
	private NumberSelector booksValue;
	private NumberSelector brochuresValue;
	private NumberSelector tractsValue;
	private NumberSelector distanceValue;
	private NumberSelector videoShowingsValue;
	private NumberSelector signVideosValue;
	private NumberSelector returnCallsValue;
	
	private EditText commentsText;
		
	/**
	 * Day of the month, month and year of the report, read from the activity parameters. Together
	 * they select the ministry row and filter the calls, and every query and write in this class
	 * embeds them.
	 */
	private int date; 
	private int month;
	private int year;
	
	/**
	 * True when updateUi found no ministry row for this day, which makes save issue an INSERT
	 * instead of an UPDATE.
	 */
	private boolean newRecord;

	@Override protected void initializeLayoutIdAndTitle() {
	    layoutId = R.layout.ministry_details;
	    activityTitle = Global.res.getString(R.string.title_ministry_details);
	}
	
	/**
	 * Binds every widget and gives each selector the title of its dialog. assignListeners and
	 * updateUi dereference these fields, so this has to run before them.
	 */
	@Override protected void retrieveViews() {
		ministryTimeValue = (TimeSelector)findViewById(R.id.ministryTimeSelector); 
		ministryTimeValue.setTitle(Global.res.getString(R.string.title_specify_ministry_time));
		
		creditTimeValue = (TimeSelector)findViewById(R.id.creditTimeSelector); 
		creditTimeValue.setTitle(Global.res.getString(R.string.title_specify_credit_time));
		
		magazinesValue = (NumberSelector)findViewById(R.id.magazineSelector); 
		magazinesValue.setTitle(Global.res.getString(R.string.title_specify_magazines));
		
		booksValue = (NumberSelector)findViewById(R.id.bookSelector); 
		booksValue.setTitle(Global.res.getString(R.string.title_specify_books));
		
		brochuresValue = (NumberSelector)findViewById(R.id.brochureSelector); 
		brochuresValue.setTitle(Global.res.getString(R.string.title_specify_brochures));
		
		tractsValue = (NumberSelector)findViewById(R.id.tractSelector); 
		tractsValue.setTitle(Global.res.getString(R.string.title_specify_tracts));
		
		videoShowingsValue = (NumberSelector)findViewById(R.id.videoShowingsSelector); 
		videoShowingsValue.setTitle(Global.res.getString(R.string.title_specify_video_showings));
		
		distanceValue = (NumberSelector)findViewById(R.id.distanceSelector); 
		distanceValue.setTitle(Global.res.getString(R.string.title_specify_distance));
		
		signVideosValue = (NumberSelector)findViewById(R.id.videoSelector); 
		signVideosValue.setTitle(Global.res.getString(R.string.title_specify_videos));
		
		returnCallsValue = (NumberSelector)findViewById(R.id.callsSelector); 
		returnCallsValue.setTitle(Global.res.getString(R.string.title_specify_return_calls));

		// These rows are only shown or hidden in updateUi according to settings. Their selectors
		// still hold values, and save still writes those values.
		creditTimeRow = (TableRow)findViewById(R.id.creditTimeRow);
		signLanguageVideosRow = (TableRow)findViewById(R.id.videosRow);
		distanceRow = (TableRow)findViewById(R.id.distanceRow);

		commentsText = (EditText)findViewById(R.id.commentsText);
		
		noCallsView = (TextView)findViewById(R.id.noCallsMessage);
		callList = (LinearLayout)findViewById(R.id.callList);
		
		saveButton = (Button)findViewById(R.id.saveButton);
		addCallButton = (Button)findViewById(R.id.addCallButton);
	}
	
	@Override protected void loadActivityParameters() {
		// Reads the day whose report this screen edits from the parameters passed to the activity.
		date = activityParameters.getInt("date");
    	month = activityParameters.getInt("month");
    	year = activityParameters.getInt("year");
	}
	
	@Override protected void assignListeners() {
    	// One listener is shared by all number selectors and another by both time selectors. Any
    	// change only marks the screen as modified.
    	NumberSelector.OnValueChangeListener valueChangeListener = new NumberSelector.OnValueChangeListener() {
    		@Override public void onChange() { activityContentModified = true; }
		};
    		
		TimeSelector.OnTimeChangeListener timeChangeListener = new TimeSelector.OnTimeChangeListener() {
			@Override public void onChange() { activityContentModified = true; }
		};
		
		ministryTimeValue.setOnTimeChangeListener(timeChangeListener);
		creditTimeValue.setOnTimeChangeListener(timeChangeListener);
		
		magazinesValue.setOnValueChangeListener(valueChangeListener);
		booksValue.setOnValueChangeListener(valueChangeListener);
		brochuresValue.setOnValueChangeListener(valueChangeListener);
		tractsValue.setOnValueChangeListener(valueChangeListener);
		videoShowingsValue.setOnValueChangeListener(valueChangeListener);
		distanceValue.setOnValueChangeListener(valueChangeListener);
		signVideosValue.setOnValueChangeListener(valueChangeListener);
		returnCallsValue.setOnValueChangeListener(valueChangeListener);
		
		commentsText.addTextChangedListener(new EditTextMonitor(this));
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves and closes without checking activityContentModified, so the row is written
				// even when nothing changed.
				save();
				finish();
			}
		});
		
		addCallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh dialog is built on each tap, so its spinner and buttons are bound anew
				// every time.
				final Dialog dialog = new Dialog(MinistryDetailsActivity.this);
				
				dialog.setContentView(R.layout.add_call_biblestudy_person_dialog);
				dialog.setTitle(Global.res.getString(R.string.title_add_new_call));
				
				Button saveButton = (Button)dialog.findViewById(R.id.saveButton);
				Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
				
				final CheckBox bibleStudyCheckbox = (CheckBox)dialog.findViewById(R.id.bibleStudyConductedCheckbox); 
				final Spinner personList = (Spinner)dialog.findViewById(R.id.personSpinner);
				final EditText commentsField = (EditText)dialog.findViewById(R.id.commentsField);
				
				// Only unarchived persons whose timestamp is not 9999999999999 are offered, sorted
				// by name. With none, a toast is shown and the method returns before the dialog
				// opens. That early return also means the spinner below always has at least one
				// entry.
				Cursor cursor = Database.select("SELECT personid,name FROM persons WHERE timestamp<>9999999999999 AND archived=0 ORDER BY name");
				if (cursor.getCount() == 0) {
					cursor.close();
					Global.displayToast(MinistryDetailsActivity.this, Global.res.getString(R.string.message_no_interested_defined));
					return;
				}
				
				// names and personIds are parallel arrays filled in cursor order, so spinner
				// position n maps to personIds[n]. For example, with persons A (id 7) and B (id 3)
				// in that order, picking B gives position 1 and personId 3.
				final String[] names = new String[cursor.getCount()];
	        	final long[] personIds = new long[cursor.getCount()];
	        	
	        	int n = 0;
	        	while (cursor.moveToNext()) {
	        		names[n] = cursor.getString(cursor.getColumnIndex("name"));
	        		personIds[n] = cursor.getLong(cursor.getColumnIndex("personid"));
	        		n++;
	        	}
	        	cursor.close();

	        	ArrayAdapter<String> personAdapter = new ArrayAdapter<String>(MinistryDetailsActivity.this, android.R.layout.simple_spinner_item, names);
	        	personAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        	
	        	personList.setAdapter(personAdapter);
				
				saveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						long personId = personIds[personList.getSelectedItemPosition()];
						int bibleStudyConducted = (bibleStudyCheckbox.isChecked() ? 1 : 0);
						
						// add 1 to 'return calls' figure if option specified in settings
						if (Global.autoIncrementReturnCalls) { 
							// The bump goes through the selector and sets the modified flag, so
							// the new count reaches the ministry row only when save runs later.
							// The call row, by contrast, is inserted at once.
							int x = returnCallsValue.getValue(); 
							returnCallsValue.setValue(x+1); 
							activityContentModified = true; 
						}
						
						// The call gets a fresh id from getUniqueRowId, this screen's date,
						// territoryid 0 and the current timestamp. Its personid is non-zero, so
						// updateList's query includes it.
						Database.execSQL("INSERT INTO calls (callid,date,month,year,personid,territoryid,comments,biblestudy,timestamp) VALUES (" +
								Database.getUniqueRowId("calls") + "," + date + "," + month + "," + year + "," + personId + ",0,'" + Global.fixText(commentsField.getText()) + "'," + bibleStudyConducted + "," + 
								Global.getTimeStamp() + ")");
							
						dialog.dismiss();
						// The dialog is dismissed and the list redrawn so that the new call
						// appears immediately.
						updateList();
					}
				});
				
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				// Opens the soft keyboard together with the dialog, so the comments field can be
				// typed into straight away.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
			}
		});
	}

	/**
	 * Rebuilds the visible call list for this day from the database. It runs at the end of
	 * updateUi and after each added or deleted call. Existing rows are removed first, so repeated
	 * calls do not duplicate entries.
	 */
	private void updateList() {
		// Prepares the shared popup used by the long-press handlers. Sections 3 and 4 are hidden,
		// and the handlers fill only menuOption1 and menuOption2.
		PopupMenu.createPopupMenu(this);
		
		PopupMenu.menuSection3.setVisibility(View.GONE);
		PopupMenu.menuSection4.setVisibility(View.GONE);
		
		final Cursor cursor;
		// The LEFT JOIN supplies the person's name. Calls with personid 0 and calls whose
		// timestamp equals 9999999999999 are excluded.
		String query = "SELECT callid,calls.personid AS call_personid,calls.comments AS call_comments,name,biblestudy FROM calls LEFT JOIN persons ON calls.personid=persons.personid" +
				" WHERE calls.timestamp<>9999999999999 AND calls.personid<>0" +
				" AND date=" + date + " AND month=" + month + " AND year=" + year;
		// Unless archived items are to be shown, calls of archived persons are dropped. Because
		// archived is a persons column, a call with no matching person row also fails this test
		// under SQL NULL comparison.
		if (!Global.showArchived) query += " AND archived=0";
		cursor = Database.select(query);
		
		callList.removeAllViews();
		
		// loop through all calls of this day and display them
    	boolean noCalls = true;
    	
    	// noCalls stays true only if the cursor yields no rows. Its value decides below whether
    	// callList or noCallsView is shown.
    	while (cursor.moveToNext()) {
    		noCalls = false;
    		
    		final ListRow row = new ListRow(this);
    		
    		row.setBackgroundDrawable(Global.res.getDrawable(android.R.drawable.list_selector_background)); 
    		
    		// The call id is stored on the row so the click handlers can read it back from the
    		// clicked view.
    		row.id = cursor.getLong(cursor.getColumnIndex("callid"));
    		
    		row.firstLine.setText(cursor.getString(cursor.getColumnIndex("name")));
    		row.secondLine.setText(cursor.getString(cursor.getColumnIndex("call_comments")));
    		
    		// A biblestudy value of 0 shows the call icon; any other value shows the bible study
    		// icon.
    		if (cursor.getInt(cursor.getColumnIndex("biblestudy")) == 0) {
    			row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.call_icon));
    		} else {
    			row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.bible_study));
    		}
    		
    		row.setOnClickListener(new View.OnClickListener() {
    			@Override public void onClick(View v) {
    				ListRow row = (ListRow)v;
    				// The day's figures are written before CallActivity opens, so the report is
    				// stored even if this screen is left from there.
    				save();
    				clickCall(row.id);
    			}
    		});
    		
    		row.setOnLongClickListener(new View.OnLongClickListener() {
    			@Override public boolean onLongClick(View v) {
    				ListRow row = (ListRow)v;
    				// The id is copied into a final local so the menu handlers created below refer
    				// to this row's call.
    				final long cid = row.id;
    				
    				PopupMenu.menuHeading.setText(row.firstLine.getText());
    				
    				PopupMenu.menuOption1.setText(Global.res.getString(R.string.menuitem_modify_call));
    				PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_delete_call));
    				
    				// The shared popup options get new listeners on every long-press, replacing
    				// those set for a previously pressed row.
    				PopupMenu.menuOption1.setOnClickListener(new View.OnClickListener() {
    					@Override public void onClick(View v) {
    						save();
    						PopupMenu.closeMenu();
    						clickCall(cid);
    					}
    				});
    				
    				PopupMenu.menuOption2.setOnClickListener(new View.OnClickListener() {
    					@Override public void onClick(View v) {
    						PopupMenu.closeMenu();
    	        			AlertDialog.Builder builder = new AlertDialog.Builder(MinistryDetailsActivity.this);
    	        			builder.setTitle(Global.res.getText(R.string.title_warning));
    	        			builder.setMessage(Global.res.getText(R.string.message_delete_call_confirmation)).
    	        			setPositiveButton(Global.res.getText(R.string.button_yes), new DialogInterface.OnClickListener() {
    	        				@Override public void onClick(DialogInterface dialog, int id) {
    	        					// subtract 1 from 'return calls'
    	        					if (Global.autoIncrementReturnCalls) {
    		        					int x = returnCallsValue.getValue(); 
    		        					// The count is lowered only when it is above zero, so 3
    		        					// becomes 2 but 0 stays 0. As with adding, the new count
    		        					// is saved with the ministry row later, while the call is
    		        					// deleted at once.
    		        					if (x > 0) { 
    		        						returnCallsValue.setValue(x-1);
    		        						activityContentModified = true;
    		        					}
    	        					}
    	        					
    	        					Database.deleteCall(cid);
    	        					updateList();
    	        				}
    	        			}).setNegativeButton(Global.res.getText(R.string.button_no), new DialogInterface.OnClickListener() {
    	        				@Override public void onClick(DialogInterface dialog, int id) {
    	        					dialog.cancel();
    	        				}
    	        			});
    	        			AlertDialog alert = builder.create();
    	        			alert.show();
    					}
    				});
    				
    				PopupMenu.showMenu(v);
    				
    				return true;
    			}
    		});
    		
    		callList.addView(row);

    		// add a line separator
    		View view = new View(this);
    		// Adds a full-width, 1-pixel-tall divider after every row, including the last one.
    		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
    		view.setBackgroundColor(0xFF333333);
    		callList.addView(view);
    	}
    	cursor.close();
    	
    	// show no calls message if nothing to see
    	if (noCalls) {
    		callList.setVisibility(View.GONE);
    		noCallsView.setVisibility(View.VISIBLE);
    	} else {
    		callList.setVisibility(View.VISIBLE);
    		noCallsView.setVisibility(View.GONE);
    	}
	}
	
	@Override protected void updateUi() {
		// The title shows the base activity title followed by the formatted day in parentheses.
		activityTitleView.setText(activityTitle + " " + "(" + Global.getFormattedDate(year, month, date) + ")");

		// The settings flags decide only whether these rows are visible; they never change the
		// stored values.
		if (Global.trackCreditTime) creditTimeRow.setVisibility(View.VISIBLE); else creditTimeRow.setVisibility(View.GONE);
		if (Global.showSignLanguageVideos) signLanguageVideosRow.setVisibility(View.VISIBLE); else signLanguageVideosRow.setVisibility(View.GONE);
		if (Global.showDistance) distanceRow.setVisibility(View.VISIBLE); else distanceRow.setVisibility(View.GONE);

		// Every selector is zeroed first, so a day without a ministry row shows zeros instead of
		// values from an earlier load.
		ministryTimeValue.setTime(0, 0);
		creditTimeValue.setTime(0, 0);

		magazinesValue.setValue(0);
		booksValue.setValue(0);
		brochuresValue.setValue(0);
		tractsValue.setValue(0);
		distanceValue.setValue(0);
		videoShowingsValue.setValue(0);
		signVideosValue.setValue(0);
		returnCallsValue.setValue(0);
		
		// Only the first matching row is read, and whether one exists decides newRecord.
		Cursor cursor = Database.select("SELECT * FROM ministry WHERE date=" + date + " AND month=" + month + " AND year=" + year);
		
		if (cursor.moveToNext()) {
			newRecord = false;
			
			ministryTimeValue.setTime(cursor.getInt(cursor.getColumnIndex("hours")), cursor.getInt(cursor.getColumnIndex("minutes")));
			creditTimeValue.setTime(cursor.getInt(cursor.getColumnIndex("chours")), cursor.getInt(cursor.getColumnIndex("cminutes")));
			
			magazinesValue.setValue(cursor.getInt(cursor.getColumnIndex("magazines")));
			booksValue.setValue(cursor.getInt(cursor.getColumnIndex("books")));
			brochuresValue.setValue(cursor.getInt(cursor.getColumnIndex("brochures")));
			tractsValue.setValue(cursor.getInt(cursor.getColumnIndex("tracts")));
			distanceValue.setValue(cursor.getInt(cursor.getColumnIndex("distance")));
			videoShowingsValue.setValue(cursor.getInt(cursor.getColumnIndex("videoshowings")));
			signVideosValue.setValue(cursor.getInt(cursor.getColumnIndex("videos")));
			returnCallsValue.setValue(cursor.getInt(cursor.getColumnIndex("returncalls")));
			
			commentsText.setText("" + cursor.getString(cursor.getColumnIndex("comments")));
		} else {
			newRecord = true;
		}
		cursor.close();
		
		// The call list is refreshed on every UI update, in addition to the refreshes that follow
		// individual add or delete actions.
		updateList();
	}
	
	/**
	 * Clears the modified flag, then writes all selectors and the comments as the row for this
	 * day, including credit time, sign videos and distance even when their rows are hidden. The
	 * INSERT column list is not in form order: videos comes before books. When a column is added,
	 * its value must be placed at the same position in both lists.
	 */
	@Override protected void save() {
		activityContentModified = false;
		
		if (newRecord) {
			Database.execSQL("INSERT INTO ministry (date,month,year,hours,minutes,chours,cminutes,magazines,brochures,tracts,videos,books,videoshowings,distance,returncalls,comments,timestamp) VALUES (" +
				date + "," + month + "," + year + "," + 
				ministryTimeValue.getHours() + "," + ministryTimeValue.getMinutes() + "," + 
				creditTimeValue.getHours() + "," + creditTimeValue.getMinutes() + "," +
				magazinesValue.getValue() + "," + brochuresValue.getValue() + "," + tractsValue.getValue() + "," + signVideosValue.getValue() + "," + booksValue.getValue() + "," + 
				videoShowingsValue.getValue() + "," + distanceValue.getValue() + "," + returnCallsValue.getValue() + ",'" + Global.fixText(commentsText.getText()) + "'," + Global.getTimeStamp() + ")");
		} else {
			// The UPDATE is keyed only by date, month and year, so it changes every ministry row
			// matching those three values.
			Database.execSQL("UPDATE ministry SET " + 
					"hours=" + ministryTimeValue.getHours() + ", minutes=" + ministryTimeValue.getMinutes() + ", chours=" + creditTimeValue.getHours() + ", cminutes=" + creditTimeValue.getMinutes() + ", " +
					"magazines=" + magazinesValue.getValue() + ", tracts=" + tractsValue.getValue() + ", videos=" + signVideosValue.getValue() + ", " +
					"brochures=" + brochuresValue.getValue() + ", books=" + booksValue.getValue() + ", videoshowings=" + videoShowingsValue.getValue() + ", " +
					"distance=" + distanceValue.getValue() + ", returncalls=" + returnCallsValue.getValue() + ", " + 
					"comments='" + Global.fixText(commentsText.getText()) + "', timestamp=" + Global.getTimeStamp() + " " + 
					"WHERE date=" + date + " AND month=" + month + " AND year=" + year);
		}
	}
	
	/**
	 * Passes the call id under the extra "call_id". FLAG_ACTIVITY_REORDER_TO_FRONT brings an
	 * existing CallActivity in this task to the front instead of stacking a second one.
	 */
	private void clickCall(long callId) {
		Intent intent = new Intent(getApplicationContext(), CallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("call_id", callId);
		startActivity(intent);
	}
}
