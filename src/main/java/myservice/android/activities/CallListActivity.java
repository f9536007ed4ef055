/*
 * Shows the user's recorded calls, either all of them or only those for the person passed in the
 * "person_id" activity parameter, and lets the user add, open, modify and delete them. updateUi
 * sets the title and calls updateList, which rebuilds callData from the database and re-attaches
 * the list adapter and the click and long-click handlers. The add dialog and the delete
 * confirmation both write to the database and then call updateList so the list matches the stored
 * rows. When Global.autoIncrementReturnCalls is set, adding a call increments the return-call
 * count in today's ministry row, creating that row if needed, and deleting a call decrements the
 * count for the call's date without going below zero.
 */
package myservice.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.PopupMenu;
import myservice.android.utilities.Record;
import myservice.android.utilities.RecordAdapter;

public class CallListActivity extends BaseActivity {
	
    private Button addCallButton;
    private Spinner sortCallsSpinner;
    private ListView callList;
    private RecordAdapter callAdapter;
    /**
     * Holds the rows in the same order the adapter shows them, so the list positions given to the
     * click handlers index straight into it.
     */
    private ArrayList<Record> callData;
    private TextView noCallsDefinedText;
    
    /**
     * Zero means no person filter: all calls are listed and the add dialog shows a person picker.
     */
    private long personId = 0;
    
	@Override
	protected void initializeLayoutIdAndTitle() {
    	layoutId = R.layout.call_list;
	}

	@Override
	protected void retrieveViews() {
    	addCallButton = (Button) findViewById(R.id.addCallButton);
    	sortCallsSpinner = (Spinner) findViewById(R.id.sort_spinner);
    	callList = (ListView) findViewById(R.id.callsList);
        noCallsDefinedText = (TextView) findViewById(R.id.noCallsMessage);
	}
	
	@Override
	protected void loadActivityParameters() {
		personId = activityParameters.getLong("person_id");
	}

	@Override
	protected void assignListeners() {
    	addCallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		         final Dialog dialog = new Dialog(CallListActivity.this);
		         
		         dialog.setContentView(R.layout.add_call_biblestudy_person_dialog);
		         dialog.setTitle(Global.res.getString(R.string.title_add_new_call));

		         Button save = (Button) dialog.findViewById(R.id.saveButton);
		         Button cancel = (Button) dialog.findViewById(R.id.cancelButton);
		         TextView personLabel = (TextView) dialog.findViewById(R.id.personLabel);
	         	 final Spinner personList = (Spinner) dialog.findViewById(R.id.personSpinner);
		         
		         // Lists non-archived persons by name, skipping rows whose timestamp equals
		         // 9999999999999, which the calls queries also skip.
		         Cursor personListCursor = Database.select("SELECT personid,name FROM persons WHERE timestamp<>9999999999999 AND archived=0 ORDER BY name");
		         
		         // With no persons the dialog is never built or shown, even when personId is
		         // already set.
		         if (personListCursor.getCount() == 0) {
		        	 personListCursor.close();
		        	 Global.displayToast(CallListActivity.this,Global.res.getString(R.string.message_no_interested_defined));
		        	 return;
		         }
		         
		         // The names and ids arrays are filled in the same cursor order, so a spinner
		         // position picks the matching id from personIds.
		         final String[] personNames = new String[personListCursor.getCount()];
		         final long[] personIds = new long[personListCursor.getCount()];
		         int count = 0;
		         while (personListCursor.moveToNext()) {
		        	 personNames[count] = personListCursor.getString(personListCursor.getColumnIndex("name"));
		        	 personIds[count] = personListCursor.getLong(personListCursor.getColumnIndex("personid"));
		        	 count++;
		         }
		         personListCursor.close();
		         
		         ArrayAdapter<String> adapter = new ArrayAdapter<String>(CallListActivity.this, android.R.layout.simple_spinner_item, personNames);
		         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		         personList.setAdapter(adapter);
		         
		         // For a single-person list the picker is hidden and save uses personId instead of
		         // the spinner.
		         if (personId != 0) {
		        	 personLabel.setVisibility(View.GONE);
		        	 personList.setVisibility(View.GONE);
		         }

		         final CheckBox bibleStudyCheckbox = (CheckBox) dialog.findViewById(R.id.bibleStudyConductedCheckbox);
		         final EditText commentsField = (EditText) dialog.findViewById(R.id.commentsField);
		         
		         save.setOnClickListener(new View.OnClickListener() {
			    	 @Override
					public void onClick(View arg0) {
			    		 long currentPersonId = 0;
			    		 if (personId != 0) {
			    			 currentPersonId = personId;
			    		 } else {
			    			 currentPersonId = personIds[personList.getSelectedItemPosition()];
			    		 }
			    		 
			    		 // The call is dated from the current time and stored as separate day,
			    		 // month and year columns; Calendar.MONTH is zero-based, so 5 March is
			    		 // stored as date 5, month 2.
			    		 Calendar calendar = Calendar.getInstance();
			    		 
			    		 int biblestudy = 0;
			    		 if (bibleStudyCheckbox.isChecked()) {
			    			 biblestudy = 1;
			    		 } else {
			    			 biblestudy = 0;
			    		 }

			    		 // New calls always get territoryid 0, the checkbox stored as 1 or 0, and
			    		 // the comments passed through Global.fixText.
			    		 Database.execSQL("INSERT INTO calls (callid,date,month,year,personid,territoryid,comments,biblestudy,timestamp) VALUES ("+Database.getUniqueRowId("calls")+","+calendar.get(Calendar.DAY_OF_MONTH)+","+calendar.get(Calendar.MONTH)+","+calendar.get(Calendar.YEAR)+","+currentPersonId+",0,'"+Global.fixText(commentsField.getText())+"',"+biblestudy+","+Global.getTimeStamp()+")");
			        	 
			        	 // Also increment the return calls count if required
			        	 if (Global.autoIncrementReturnCalls) {
			        		 // The ministry row for today must exist before the UPDATE below,
			        		 // because an UPDATE that matches no row changes nothing and the
			        		 // increment would be lost.
			        		 Cursor cursor = Database.select("SELECT COUNT(*) AS c FROM ministry WHERE date="+calendar.get(Calendar.DAY_OF_MONTH)+" AND month="+calendar.get(Calendar.MONTH)+" AND year="+calendar.get(Calendar.YEAR));
			        		 cursor.moveToNext();
			        		 if (cursor.getInt(cursor.getColumnIndex("c")) == 0)
			        		 {
			        			 Database.execSQL("INSERT INTO ministry (date,month,year,hours,minutes,chours,cminutes,magazines,brochures,books,returncalls,comments,timestamp) VALUES ("+calendar.get(Calendar.DAY_OF_MONTH)+","+calendar.get(Calendar.MONTH)+","+calendar.get(Calendar.YEAR)+",0,0,0,0,0,0,0,0,'',"+Global.getTimeStamp()+")");				        			 
			        		 }
				        	 cursor.close();

				        	 // Now update the values
			        		 Database.execSQL("UPDATE ministry SET returncalls=returncalls+1, timestamp="+Global.getTimeStamp()+" WHERE date="+calendar.get(Calendar.DAY_OF_MONTH)+" AND month="+calendar.get(Calendar.MONTH)+" AND year="+calendar.get(Calendar.YEAR));
			        		 Global.displayToast(CallListActivity.this,Global.res.getString(R.string.message_return_calls_incremented));
			        	 }
			    		 
			    		 dialog.dismiss();
			    		 
			    		 // Rebuilds the list so the new call appears at once.
			    		 updateList();
					}
				 });
		         
		         cancel.setOnClickListener(new View.OnClickListener() {
			    	 @Override
					public void onClick(View arg0) {
			    		 dialog.dismiss();
					}
				 });
         		
		         // Asks for the soft keyboard to open with the dialog so the comments field can be
		         // typed into straight away.
		         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		         dialog.show();
			}
		});	
    	
        sortCallsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Any change of sort order reloads the whole list from the database.
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {updateList();}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
	
	private void updateList() {
		// Setup the popup menu
		PopupMenu.createPopupMenu(this);
		
		// Only the first two menu options are used here, so the other sections are hidden.
		PopupMenu.menuSection3.setVisibility(View.GONE);
		PopupMenu.menuSection4.setVisibility(View.GONE);
		
		// Update the list of calls
		callData = new ArrayList<Record>();
		
		// The LEFT JOIN keeps calls whose personid matches no person, such as personid 0, with a
		// null name; the inner query is left open so filters and its LIMIT can be appended.
		String query = "SELECT callid,year,month,date,call_personid,biblestudy,name,call_comments FROM (SELECT callid,year,month,date,calls.personid AS call_personid,name,biblestudy,calls.comments AS call_comments FROM calls LEFT JOIN persons ON calls.personid=persons.personid WHERE calls.timestamp<>9999999999999";
		if (personId != 0) {
			query = "SELECT callid,year,month,date,call_personid,biblestudy,name,call_comments FROM (SELECT callid,year,month,date,calls.personid AS call_personid,name,biblestudy,calls.comments AS call_comments FROM calls LEFT JOIN persons ON calls.personid=persons.personid WHERE calls.timestamp<>9999999999999 AND calls.personid="+personId;
		} else {
			if (!Global.showArchived) {
				// With archived persons hidden, a call is still shown if it has no person, has a
				// territory, or belongs to a person who is not archived.
				query = query + " AND (calls.personid=0 OR territoryid<>0 OR (calls.personid<>0 AND archived=0))";
			}
		}
		// The inner query always takes the 100 newest calls and the outer ORDER BY only re-sorts
		// them, so ascending order starts at the oldest of those 100, not the oldest call overall.
		query = query + " ORDER BY year DESC,month DESC,date DESC LIMIT 100)";
		
		Cursor cursor;
		// Spinner position 1 sorts oldest first; every other position sorts newest first.
		if (sortCallsSpinner.getSelectedItemPosition() == 1) {
			cursor = Database.select(query + " ORDER BY year,month,date");
		} else {
			cursor = Database.select(query + " ORDER BY year DESC,month DESC,date DESC");
		}

		boolean isEmpty = true;
		while (cursor.moveToNext()) {
		        Record call = new Record();
		        
		        call.id = cursor.getInt(cursor.getColumnIndex("callid"));
				String date = Global.getFormattedDate(cursor.getInt(cursor.getColumnIndex("year")),cursor.getInt(cursor.getColumnIndex("month")),cursor.getInt(cursor.getColumnIndex("date")));
				
				// If this call was made with an interested person, add their name. 
				// Otherwise, it's just a call we've made on our own.
				if (personId != 0) {
					call.firstLine = date;
				} else {
					// A call with a person shows as "name (date)"; under a person filter the name
					// is left out because the title already carries it.
					if (cursor.getLong(cursor.getColumnIndex("call_personid")) != 0) {
						call.firstLine = cursor.getString(cursor.getColumnIndex("name")) + " (" + date + ")";
					} else {
						call.firstLine = date;
					}
				}
		        
		        call.secondLine = cursor.getString(cursor.getColumnIndex("call_comments"));
		        
		        // Set the checkbox status
		        call.status = cursor.getInt(cursor.getColumnIndex("biblestudy"));
		        
		        callData.add(call);
		        
		        // Not empty anymore
		        isEmpty=false;
			}
			cursor.close();
	        
	        // Show the no calls recorded message if there aren't any
			if (isEmpty) {
				noCallsDefinedText.setVisibility(View.VISIBLE);
			} else {
				noCallsDefinedText.setVisibility(View.GONE);
			}
			
	        // Set up our adapter
	        callAdapter = new RecordAdapter(this, R.layout.list_row, callData, 1);
	        callList.setAdapter(callAdapter);

	    	// Now setup long click menu
	        callList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					
					// Get the call id
					final long cid = callData.get(arg2).id;
					
					PopupMenu.menuHeading.setText(callData.get(arg2).firstLine);
					
					PopupMenu.menuOption1.setText(Global.res.getString(R.string.menuitem_modify_call));
					PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_delete_call));
					
					PopupMenu.menuOption1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg1) {
							PopupMenu.closeMenu();
							clickCall(cid);
						}
					});
					
					PopupMenu.menuOption2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg1) {
							PopupMenu.closeMenu();
							AlertDialog.Builder alert = new AlertDialog.Builder(CallListActivity.this);
							
							alert.setTitle(Global.res.getText(R.string.title_warning));
							alert.setMessage(Global.res.getText(R.string.message_delete_call_confirmation))
								.setPositiveButton(Global.res.getText(R.string.button_yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

										// Need to decrement the return calls field in ministry if this feature is enabled
								        if (Global.autoIncrementReturnCalls) {
								        	
								        	// Get the date of the call
								        	Cursor cursor1 = Database.select("SELECT date,month,year FROM calls WHERE callid="+cid);
				 		        			cursor1.moveToNext();
				 		        			int date = cursor1.getInt(cursor1.getColumnIndex("date"));
				 		        			int month = cursor1.getInt(cursor1.getColumnIndex("month"));
				 		        			int year = cursor1.getInt(cursor1.getColumnIndex("year"));
				 		        			
							        		// Open and update the ministry table
							        		Cursor cursor = Database.select("SELECT returncalls FROM ministry WHERE date="+date+" AND month="+month+" AND year="+year);
							        		// The count is lowered only when a ministry row exists
							        		// for the call's date and holds more than zero, so it
							        		// never goes negative.
							        		if (cursor.moveToNext()) {
							        			int returnCalls = cursor.getInt(cursor.getColumnIndex("returncalls"));
							        			
							        			if (returnCalls > 0) {
								        			Database.execSQL("UPDATE ministry SET returncalls=returncalls-1, timestamp="+Global.getTimeStamp()+" WHERE date="+date+" AND month="+month+" AND year="+year);
								        			Global.displayToast(CallListActivity.this,Global.res.getString(R.string.message_return_calls_reduced));
							        			}
							        		}
							        		cursor.close();
							        		cursor1.close();
								        }								
										
										// The call's date is read above before this delete, since
										// the ministry row is found through it.
										Database.deleteCall(cid);
										
										updateList();
									}
								})
							    .setNegativeButton(Global.res.getText(R.string.button_no), new DialogInterface.OnClickListener() {
							     	public void onClick(DialogInterface dialog, int id) {
							         	dialog.cancel();
							     	}
							 });
							
							AlertDialog alertDialog = alert.create();
							alertDialog.show();
						}
					});
					
					// Returning true consumes the long click so the normal item click does not
					// also open the call.
					PopupMenu.showMenu(arg1);
					
					return true;
				}
			});
	        
	        // When a call is clicked, display in edit mode
	        callList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
					clickCall(callData.get(arg2).id);
				}
			});
	}
	
	/**
	 * Opens CallActivity for the given call id; FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
	 * CallActivity forward instead of stacking a new one.
	 */
	private void clickCall(long cid) {
		Intent callActivityIntent = new Intent(getApplicationContext(), CallActivity.class);
		callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		callActivityIntent.putExtra("call_id", cid);
		startActivity(callActivityIntent);
	}
	
	@Override
	protected void updateUi() {
		String title = Global.res.getString(R.string.title_calls);
        // For a single-person list the title becomes "Calls (name)" using the person's stored
        // name.
        if (personId != 0) {
        	Cursor cursor = Database.select("SELECT name FROM persons WHERE personid="+personId);
        	cursor.moveToNext();
        	title = title + " (" + cursor.getString(cursor.getColumnIndex("name")) + ")";
        	cursor.close();
        }
        activityTitleView.setText(title);
        
        // Update the list of calls
        updateList();
	}
}
