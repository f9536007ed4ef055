/*
 * Shows one row of the territories table, lets the user edit its name, comments and completed
 * flag, and lists what lies beneath it. updateUi reads the row, sets territoryType, the archive
 * state, the icon and the title, then calls updateList. For a house or apartment, updateList lists
 * the calls recorded for it; for other types it lists the child elements, with open ones first and
 * completed ones after. Handlers write straight to the database through Database.execSQL, then
 * rebuild the list or finish. save runs before the screen is left. In mode 1, tapping a house or
 * apartment stores its id in Global.selectedId and finishes.
 */
package myservice.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.AddressComparator;
import myservice.android.utilities.CheckBoxMonitor;
import myservice.android.utilities.EditTextMonitor;
import myservice.android.utilities.PopupMenu;
import myservice.android.utilities.Record;
import myservice.android.utilities.RecordAdapter;

public class TerritoryElementActivity extends BaseSaveableActivity {
	
	private Button addCallButton, addElementButton, saveButton, archiveRestoreButton, deleteButton;
	/**
	 * territoryType holds the type column of the shown row: 0 territory, 1 street, 2 house, 3
	 * apartment house, 4 staircase, 5 apartment. archiveStatus is read only for type 0 and decides
	 * whether the archive button archives or restores.
	 */
	private int territoryType, archiveStatus = 0;
	private ImageView elementIcon;
	private ListView list;
	/**
	 * listData is rebuilt on every updateList call, and the click handlers index it by list
	 * position, so it must stay in step with the adapter.
	 */
	private ArrayList<Record> listData;
	private RecordAdapter listAdapter;
	private TextView noElementsDefinedText;
	private EditText nameText, commentsText;
	private CheckBox completedCheckBox;
	/**
	 * territoryId is the row every query and update in this screen targets. mode 1 makes houses
	 * and apartments selectable; any other value gives the editing titles.
	 */
	private long territoryId;
	private int mode;
	
	@Override
	protected void initializeLayoutIdAndTitle() {

		layoutId = R.layout.territory_element;

	}
	
	@Override
	protected void retrieveViews() {

		addCallButton = (Button) findViewById(R.id.addCallButton);
		addElementButton = (Button) findViewById(R.id.addElementButton);
		saveButton = (Button) findViewById(R.id.saveButton);
		archiveRestoreButton = (Button) findViewById(R.id.archiveRestoreButton);
		deleteButton = (Button) findViewById(R.id.deleteButton);
		elementIcon = (ImageView) findViewById(R.id.elementIcon);
		// One ListView serves both cases: it holds calls for a house or apartment and child
		// elements for the other types.
		list = (ListView) findViewById(R.id.buildingList);
		noElementsDefinedText = (TextView) findViewById(R.id.noElementsMessage);
		nameText = (EditText) findViewById(R.id.nameText);
		commentsText = (EditText) findViewById(R.id.commentsText);
		completedCheckBox = (CheckBox) findViewById(R.id.completedCheckbox);

	}
	
	@Override
	protected void loadActivityParameters() {
		
		// Both extras come from whoever started the screen; in this code they are the list
		// handlers below, which pass a child's id and either mode or 0.
		territoryId = activityParameters.getLong("territory_id");
		mode = activityParameters.getInt("mode");
		
	}

	@Override
	protected void assignListeners() {

		// Each text and checkbox edit is handed to a monitor that gets this activity; save later
		// clears activityContentModified.
		commentsText.addTextChangedListener(new EditTextMonitor(this));
		nameText.addTextChangedListener(new EditTextMonitor(this));
		completedCheckBox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Writing before finish keeps edits made in the name, comments and completed
				// fields.
				save();
				finish();
			}
		});
		
		archiveRestoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pending edits are saved first, so the archive update does not lose them.
				// archiveStatus comes from updateUi, and the button is only visible for type 0, so
				// only top-level territories are toggled.
				save();
				if (archiveStatus == 0) {
					Database.execSQL("UPDATE territories SET archived=1" + ", timestamp=" + Global.getTimeStamp() + " WHERE territoryid=" + territoryId);
					Global.displayToast(TerritoryElementActivity.this, Global.res.getString(R.string.message_archive_territory));
				} else {
					Database.execSQL("UPDATE territories SET archived=0" + ", timestamp=" + Global.getTimeStamp() + " WHERE territoryid=" + territoryId);
					Global.displayToast(TerritoryElementActivity.this, Global.res.getString(R.string.message_restore_territory));
				}
				finish();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message;
				// The confirmation text follows the shown row's type; any type above 4 falls
				// through to the apartment text.
				if (territoryType == 0)
					message = Global.res.getString(R.string.message_delete_territory_confirmation);
				else if (territoryType == 1)
					message = Global.res.getString(R.string.message_delete_street_confirmation);
				else if (territoryType == 2)
					message = Global.res.getString(R.string.message_delete_house_confirmation);
				else if (territoryType == 3)
					message = Global.res.getString(R.string.message_delete_apartment_house_confirmation);
				else if (territoryType == 4)
					message = Global.res.getString(R.string.message_delete_staircase_confirmation);
				else
					message = Global.res.getString(R.string.message_delete_apartment_confirmation);
				AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryElementActivity.this);
				builder.setTitle(Global.res.getText(R.string.title_warning));
				builder.setMessage(message)
						.setPositiveButton(Global.res.getText(R.string.button_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The shown element is deleted through
								// Database.deleteTerritoryElement, and the screen closes because
								// its row no longer exists.
								Database.deleteTerritoryElement(territoryId);
								finish();
							}
						}).setNegativeButton(Global.res.getText(R.string.button_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		addElementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is built fresh on each press; its own saveButton shadows the activity
				// field of the same name.
				final Dialog dialog = new Dialog(TerritoryElementActivity.this);
				dialog.setContentView(R.layout.add_territory_element_dialog);
				dialog.setTitle(Global.res.getString(R.string.title_add_new_territory_element));
				Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
				Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
				final EditText nameField = (EditText) dialog.findViewById(R.id.nameField);				
				final Spinner type = (Spinner)dialog.findViewById(R.id.elementTypeSpinner);
				
				// The offered child types depend on the parent: a territory may hold houses,
				// apartment houses and streets; a street holds houses and apartment houses; an
				// apartment house holds apartments and staircases; a staircase holds apartments.
				// Under a street, apartment house or staircase the name field uses a numeric
				// keyboard. Types 2 and 5 hide addElementButton, so their empty choices are never
				// shown.
				String[] choices = {};
				if (territoryType == 0) {
					choices = new String[] {Global.res.getString(R.string.label_element_house), Global.res.getString(R.string.label_element_apartment_house), Global.res.getString(R.string.label_element_street)};
				} else if (territoryType == 1) {
					choices = new String[] {Global.res.getString(R.string.label_element_house), Global.res.getString(R.string.label_element_apartment_house)};
					nameField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				} else if (territoryType == 3) {
					choices = new String[] {Global.res.getString(R.string.label_element_apartment), Global.res.getString(R.string.label_element_staircase)};
					nameField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				} else if (territoryType == 4) {
					choices = new String[] {Global.res.getString(R.string.label_element_apartment)};
					nameField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				}
				
				ArrayAdapter<String> aa = new ArrayAdapter<String>(TerritoryElementActivity.this, android.R.layout.simple_spinner_item, choices);
				aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				type.setAdapter(aa);
				
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The spinner position is mapped back to a type code. Under a territory,
						// position 0 gives 2 (house), 1 gives 3 (apartment house) and 2 gives 1
						// (street). Under a street, position + 2 gives 2 or 3. Under an apartment
						// house, position 0 gives 5 and any other gives 4. Under a staircase it is
						// always 5.
						int t = 0;
						if (territoryType == 0) {
							int i = type.getSelectedItemPosition();
							if (i == 0) t = 2;
							else if (i == 1) t = 3;
							else if (i == 2) t = 1;
						} else if (territoryType == 1) {
							t = type.getSelectedItemPosition() + 2;
						} else if (territoryType == 3) {
							if (type.getSelectedItemPosition() == 0) t = 5; else t = 4;
						} else if (territoryType == 4) {
							t = 5;
						}
						// The new row gets a unique id, the current element as parent, the typed
						// name, empty comments, completed 0 and the current timestamp. updateList
						// then shows it at once.
						Database.execSQL("INSERT INTO territories (territoryid,type,parent,name,comments,completed,timestamp) VALUES (" + Database.getUniqueRowId("territories") + "," + t + "," + territoryId + 
								",'" + Global.fixText(nameField.getText()) + "','',0," + Global.getTimeStamp() + ")");
						dialog.dismiss();
						updateList();
					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				// The soft keyboard opens with the dialog so the name can be typed straight away.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
			}
		});
		
		addCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(TerritoryElementActivity.this);
				dialog.setContentView(R.layout.add_call_dialog);
				dialog.setTitle(Global.res.getString(R.string.title_add_new_call));
				Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
				Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
				final EditText commentsField = (EditText) dialog.findViewById(R.id.commentsField);
				
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {						
						// Calendar.MONTH is zero-based, so a call made in January is stored with
						// month 0. The same month value is later passed to
						// Global.getFormattedDate.
						Calendar calendar = Calendar.getInstance();
						// A new call is tied to this element through territoryid, with personid 0,
						// biblestudy 0 and today's date split into day, month and year columns.
						Database.execSQL("INSERT INTO calls (callid,date,month,year,personid,territoryid,comments,biblestudy,timestamp) VALUES (" + Database.getUniqueRowId("calls") + 
								"," + calendar.get(Calendar.DATE) + "," + calendar.get(Calendar.MONTH) + "," + calendar.get(Calendar.YEAR) + ",0," + territoryId + 
								",'" + Global.fixText(commentsField.getText()) + "',0," + Global.getTimeStamp() + ")");
						dialog.dismiss();
						updateList();
					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
			}
		});
	
	}
	
	@Override
	protected void save() {
		
		// The modified flag is cleared and focus removed from both text fields. The single UPDATE
		// then writes name, comments, timestamp and completed together.
		activityContentModified = false;
		commentsText.clearFocus();
		nameText.clearFocus();
		int completedValue = 0;
		// The checkbox is stored as 0 or 1, matching the completed=0 and completed=1 filters in
		// updateList.
		if (completedCheckBox.isChecked())
			completedValue = 1;
		Database.execSQL("UPDATE territories SET name='" + Global.fixText(nameText.getText()) + "', comments='" + Global.fixText(commentsText.getText()) + "', timestamp=" + Global.getTimeStamp() + ", completed=" + completedValue + " WHERE territoryid=" + territoryId);	

	}
	
	private void updateList() {
		
		// The popup menu is recreated on every refresh, and section 4 is never used here. For
		// calls, section 3 is hidden as well, because only two options are offered.
		PopupMenu.createPopupMenu(this);
		PopupMenu.menuSection4.setVisibility(View.GONE);
		
		listData = new ArrayList<Record>();
		
		// Houses and apartments list their calls; every other type lists its child elements.
		if (territoryType == 2 || territoryType == 5) { // Case of HOUSE or APARTMENT
			
			PopupMenu.menuSection3.setVisibility(View.GONE);
			
			// Calls are ordered by year, then month, then day. Rows whose timestamp equals
			// 9999999999999 are left out, as in every list query in this method.
			Cursor cursorCalls = Database.select("SELECT date,month,year,callid,biblestudy,comments FROM calls WHERE territoryid=" + territoryId + " AND timestamp<>9999999999999 ORDER BY year,month,date");
			boolean empty = true;
			int day, month, year;
			while (cursorCalls.moveToNext()) {
				Record record = new Record();
				day = cursorCalls.getInt(cursorCalls.getColumnIndex("date"));
				month = cursorCalls.getInt(cursorCalls.getColumnIndex("month"));
				year = cursorCalls.getInt(cursorCalls.getColumnIndex("year"));
				record.id = cursorCalls.getInt(cursorCalls.getColumnIndex("callid"));
				// For calls, status carries the biblestudy column, and the adapter is built with
				// mode 1.
				record.status = cursorCalls.getInt(cursorCalls.getColumnIndex("biblestudy"));
				record.firstLine = Global.getFormattedDate(year, month, day);
				record.secondLine = cursorCalls.getString(cursorCalls.getColumnIndex("comments"));
				listData.add(record);
				empty = false;
			}
			cursorCalls.close();
			
			// The "nothing defined" text shows only when the cursor returned no rows.
			if (empty) {
				noElementsDefinedText.setVisibility(View.VISIBLE);
			} else {
				noElementsDefinedText.setVisibility(View.GONE);
			}
			
			listAdapter = new RecordAdapter(this, R.layout.list_row, listData, 1);
			list.setAdapter(listAdapter);
			
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The id and label are read when the item is pressed, so the menu actions act
					// on that call even if the list is rebuilt later.
					final long callId = listData.get(position).id;
					PopupMenu.menuHeading.setText(listData.get(position).firstLine);
					PopupMenu.menuOption1.setText(Global.res.getString(R.string.menuitem_territory_modify));
					PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_territory_delete));
					
					PopupMenu.menuOption1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu.closeMenu();
							// The element is saved before CallActivity opens, so edits survive;
							// REORDER_TO_FRONT reuses an existing CallActivity instance if one is
							// in the task.
							save();
							Intent intent = new Intent(getApplicationContext(), CallActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra("call_id", callId);
							startActivity(intent);
						}
					});
					
					PopupMenu.menuOption2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu.closeMenu();
							AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryElementActivity.this);
							builder.setTitle(Global.res.getText(R.string.title_warning));
							builder.setMessage(Global.res.getString(R.string.message_delete_call_confirmation))
									.setPositiveButton(Global.res.getText(R.string.button_yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											// After the call is deleted, the list is rebuilt so
											// the row and the empty message update.
											Database.deleteCall(callId);
											updateList();
										}
									}).setNegativeButton(Global.res.getText(R.string.button_no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
					
					PopupMenu.showMenu(view);
					
					// Returning true consumes the long press, so the item click listener does not
					// also fire.
					return true;
				}
			});
									
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					save();
					Intent intent = new Intent(getApplicationContext(), CallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("call_id", listData.get(position).id);
					startActivity(intent);
				}
			});
			
		} else {
			
			// The first query takes only open children (completed=0). For these rows status starts
			// as the child's type code.
			Cursor cursorTerritoryElements = Database.select("SELECT * FROM territories WHERE parent=" + territoryId + " AND timestamp<>9999999999999 AND completed=0");
			boolean empty = true;
			while (cursorTerritoryElements.moveToNext()) {
				Record record = new Record();
				record.id = cursorTerritoryElements.getInt(cursorTerritoryElements.getColumnIndex("territoryid"));
				record.status = cursorTerritoryElements.getInt(cursorTerritoryElements.getColumnIndex("type"));
				record.firstLine = cursorTerritoryElements.getString(cursorTerritoryElements.getColumnIndex("name"));
				record.secondLine = cursorTerritoryElements.getString(cursorTerritoryElements.getColumnIndex("comments"));
				// completed is set to 0 directly, since this query only returns rows with
				// completed=0.
				record.completed = 0;
				// Houses and apartments that already have calls get a derived status: a house (2)
				// with at least one call becomes 7, and an apartment (5) becomes 6. An apartment
				// with no calls keeps 5.
				if (record.status == 2 || record.status == 5) {
					Cursor cursorCalls = Database.select("SELECT COUNT(*) AS c FROM calls WHERE territoryid=" + record.id + " AND timestamp<>9999999999999");
					cursorCalls.moveToNext();
					if (cursorCalls.getInt(cursorCalls.getColumnIndex("c")) > 0) {
						if (record.status == 2) record.status = 7;
						else record.status = 6;
					}
					cursorCalls.close();
				}
				listData.add(record);
				empty = false;
			}
			cursorTerritoryElements.close();
			
			// Completed children are gathered in a separate list so they can be sorted on their
			// own and placed after all open ones.
			ArrayList<Record> listDataCompleted = new ArrayList<Record>();
			Cursor cursorCompletedTerritoryElements = Database.select("SELECT * FROM territories WHERE parent=" + territoryId + " AND timestamp<>9999999999999 AND completed=1");
			while (cursorCompletedTerritoryElements.moveToNext()) {
				Record record = new Record();
				record.id = cursorCompletedTerritoryElements.getInt(cursorCompletedTerritoryElements.getColumnIndex("territoryid"));
				record.status = cursorCompletedTerritoryElements.getInt(cursorCompletedTerritoryElements.getColumnIndex("type"));
				record.firstLine = cursorCompletedTerritoryElements.getString(cursorCompletedTerritoryElements.getColumnIndex("name"));
				record.secondLine = cursorCompletedTerritoryElements.getString(cursorCompletedTerritoryElements.getColumnIndex("comments"));
				record.completed = cursorCompletedTerritoryElements.getInt(cursorCompletedTerritoryElements.getColumnIndex("completed"));
				if (record.status == 2 || record.status == 5) {
					Cursor cursorCalls = Database.select("SELECT COUNT(*) AS c FROM calls WHERE territoryid=" + record.id + " AND timestamp<>9999999999999");
					cursorCalls.moveToNext();
					if (cursorCalls.getInt(cursorCalls.getColumnIndex("c")) > 0) {
						if (record.status == 2) record.status = 7;
						else record.status = 6;
					}
					cursorCalls.close();
				}
				listDataCompleted.add(record);
				// empty is cleared by a row from either query, so a parent whose children are all
				// completed does not show the empty message.
				empty = false;
			}
			cursorCompletedTerritoryElements.close();
			
			// Each group is sorted with AddressComparator, and then the completed group is
			// appended. For example, open houses 3 and 1 and completed house 2 might list as 1, 3,
			// 2, depending on AddressComparator.
			Collections.sort(listData, new AddressComparator());
			Collections.sort(listDataCompleted, new AddressComparator());
			
			for (int j=0; j < listDataCompleted.size(); j++)
				listData.add(listDataCompleted.get(j));
			
			if (empty) {
				noElementsDefinedText.setVisibility(View.VISIBLE);
			} else {
				noElementsDefinedText.setVisibility(View.GONE);
			}
			
			// Child elements use adapter mode 3, and their status may be 1 to 7 after the
			// call-count adjustment.
			listAdapter = new RecordAdapter(this, R.layout.list_row, listData, 3);
			list.setAdapter(listAdapter);
			
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					// Id, status and completed flag are captured from the pressed row for the
					// three menu handlers.
					final long tid = listData.get(position).id;
					final int clickedType = listData.get(position).status;
					final int completed = listData.get(position).completed;
					PopupMenu.menuHeading.setText(listData.get(position).firstLine);
					PopupMenu.menuOption1.setText(Global.res.getString(R.string.menuitem_territory_modify));
					// The second option's label matches the action it performs: mark completed for
					// an open row, mark not completed for a completed one.
					if (completed == 0) PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_territory_mark_completed)); else PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_territory_mark_not_completed));
					PopupMenu.menuOption3.setText(Global.res.getString(R.string.menuitem_territory_delete));
					
					PopupMenu.menuOption1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu.closeMenu();
							save();
							Intent intent = new Intent(getApplicationContext(), TerritoryElementActivity.class);
							intent.putExtra("mode", 0);
							intent.putExtra("territory_id", tid);
							// Modify always opens the child in mode 0, whereas a plain tap passes
							// the current mode on.
							startActivity(intent);
						}
					});
					
					PopupMenu.menuOption2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu.closeMenu();
							// (completed+1)%2 flips the flag: 0 becomes 1 and 1 becomes 0. After
							// the update, the row moves between the open and completed groups on
							// refresh.
							Database.execSQL("UPDATE territories SET completed=" + (completed+1)%2 + ", timestamp=" + Global.getTimeStamp() + " WHERE territoryid=" + tid);	
							updateList();
						}
					});
					
					PopupMenu.menuOption3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							PopupMenu.closeMenu();
							// message starts empty; each known status, including the derived 6 and
							// 7, picks its confirmation text below.
							String message = "";
							// Status 7 and 6 mark a house or an apartment with recorded calls
							if (clickedType == 1)
								message = Global.res.getString(R.string.message_delete_street_confirmation);
							else if (clickedType == 2 || clickedType == 7)
								message = Global.res.getString(R.string.message_delete_house_confirmation);
							else if (clickedType == 3)
								message = Global.res.getString(R.string.message_delete_apartment_house_confirmation);
							else if (clickedType == 4)
								message = Global.res.getString(R.string.message_delete_staircase_confirmation);
							else if (clickedType == 5 || clickedType == 6)
								message = Global.res.getString(R.string.message_delete_apartment_confirmation);
							AlertDialog.Builder builder = new AlertDialog.Builder(TerritoryElementActivity.this);
							builder.setTitle(Global.res.getText(R.string.title_warning));
							builder.setMessage(message)
									.setPositiveButton(Global.res.getText(R.string.button_yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											// Only the child is deleted, so this screen stays open
											// and refreshes its list.
											Database.deleteTerritoryElement(tid);
											updateList();
										}
									}).setNegativeButton(Global.res.getText(R.string.button_no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
					
					PopupMenu.showMenu(view);
					
					return true;
				}
			});
									
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The current element is saved before navigating or finishing, in both
					// branches.
					save();
					long tid = listData.get(position).id;
					int type = listData.get(position).status;
					// In mode 1, a house or apartment (2, 5, 6 or 7) is the selection: its id goes
					// into Global.selectedId with selectedType 1, and the screen finishes. Any
					// other element opens in the same mode, so selection carries down the
					// hierarchy.
					if ((type == 2 || type == 5 || type == 6 || type == 7) && mode == 1) {
						Global.selectedId = tid;
						Global.selectedType = 1;
						finish();
					} else {
						Intent intent = new Intent(getApplicationContext(), TerritoryElementActivity.class);
						intent.putExtra("mode", mode);
						intent.putExtra("territory_id", tid);
						startActivity(intent);
					}
				}
			});
		
		}
	}
	
	@Override
	protected void updateUi() {
		
		// Once a deeper screen has set Global.selectedId, this screen finishes too. finish does
		// not return, so the row is still read and the views filled below.
		if (Global.selectedId != 0) finish();
		
		// The row is read by id; moveToNext positions the cursor on the single matching row.
		Cursor cursor = Database.select("SELECT type,name,comments,completed,archived FROM territories WHERE territoryid=" + territoryId);
		cursor.moveToNext();
		
		territoryType = cursor.getInt(cursor.getColumnIndex("type"));
		// Only top-level territories read archived. If it is 1, the button reads restore and the
		// handler sets archived back to 0; other types hide the button entirely.
		if (territoryType == 0) {
			archiveStatus = cursor.getInt(cursor.getColumnIndex("archived"));
			if (archiveStatus == 1) {
				archiveRestoreButton.setText(Global.res.getString(R.string.button_restore));
			}
		} else {
			archiveRestoreButton.setVisibility(View.GONE);
		}

		nameText.setText(cursor.getString(cursor.getColumnIndex("name")));
		// An empty name takes focus, so a freshly added element can be named straight away.
		if (nameText.length() < 1) nameText.requestFocus();
		commentsText.setText(cursor.getString(cursor.getColumnIndex("comments")));
		if (cursor.getInt(cursor.getColumnIndex("completed")) == 0)
			completedCheckBox.setChecked(false);
		else
			completedCheckBox.setChecked(true);
		cursor.close();
		
		// Each type hides the button that does not apply. Calls are only added to houses and
		// apartments, and child elements only to the other four types. The empty-list message
		// names what is missing for that type.
		if (territoryType == 0) { // Case of TERRITORY
			addCallButton.setVisibility(View.GONE);
			elementIcon.setImageDrawable(Global.res.getDrawable(R.drawable.territory));
			noElementsDefinedText.setText(Global.res.getString(R.string.message_no_streets_houses_defined));
		} else if (territoryType == 1) { // Case of STREET
			addCallButton.setVisibility(View.GONE);
			elementIcon.setImageDrawable(Global.res.getDrawable(R.drawable.street));
			noElementsDefinedText.setText(Global.res.getString(R.string.message_no_houses_defined));
		} else if (territoryType == 2) { // Case of HOUSE
			addElementButton.setVisibility(View.GONE);
			elementIcon.setImageDrawable(Global.res.getDrawable(R.drawable.house));
			noElementsDefinedText.setText(Global.res.getString(R.string.message_no_calls_recorded));
		} else if (territoryType == 3) { // Case of APARTMENT HOUSE
			addCallButton.setVisibility(View.GONE);
			elementIcon.setImageDrawable(Global.res.getDrawable(R.drawable.apartment_house));
			noElementsDefinedText.setText(Global.res.getString(R.string.message_no_staircases_apartments_defined));
		} else if (territoryType == 4) { // Case of STAIRCASE
			addCallButton.setVisibility(View.GONE);
			elementIcon.setImageDrawable(Global.res.getDrawable(R.drawable.staircase));
			noElementsDefinedText.setText(Global.res.getString(R.string.message_no_apartments_defined));
		} else if (territoryType == 5) { // Case of APARTMENT
			addElementButton.setVisibility(View.GONE);
			elementIcon.setImageDrawable(Global.res.getDrawable(R.drawable.apartment));
			noElementsDefinedText.setText(Global.res.getString(R.string.message_no_calls_recorded));
		}
		
		// Mode 0 titles name the element's type. In any other mode the title asks for an apartment
		// under an apartment house or staircase, and for a house everywhere else.
		if (mode == 0) {
			if (territoryType == 0) { // Case of TERRITORY
				activityTitleView.setText(Global.res.getString(R.string.title_territory));
			} else if (territoryType == 1) { // Case of STREET
				activityTitleView.setText(Global.res.getString(R.string.title_street));
			} else if (territoryType == 2) { // Case of HOUSE
				activityTitleView.setText(Global.res.getString(R.string.title_house));
			} else if (territoryType == 3) { // Case of APARTMENT HOUSE
				activityTitleView.setText(Global.res.getString(R.string.title_apartment_house));
			} else if (territoryType == 4) { // Case of STAIRCASE
				activityTitleView.setText(Global.res.getString(R.string.title_staircase));
			} else if (territoryType == 5) { // Case of APARTMENT
				activityTitleView.setText(Global.res.getString(R.string.title_apartment));
			}
		} else {
			if (territoryType == 3 || territoryType == 4) { // Case of APARTMENT HOUSE or STAIRCASE
				activityTitleView.setText(Global.res.getString(R.string.title_select_apartment));
			} else {
				activityTitleView.setText(Global.res.getString(R.string.title_select_house));
			}
		}
	
		// The list is rebuilt at the end of every updateUi, after territoryType is known, because
		// updateList branches on it.
		updateList();
		
	}
	
}
