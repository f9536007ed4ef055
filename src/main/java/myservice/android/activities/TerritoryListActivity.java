/*
 * Shows the top-level territories (type 0) from the territories table as a list, lets the user add
 * one through a dialog, and on long-press offers a shared popup menu to open a row, flip its
 * completed flag or flip its archived flag. updateUi sets the title from mode and then calls
 * updateList, which requeries the table and rebuilds the adapter. Every insert or update below
 * ends by calling updateList again, so the list shows the change at once. Tapping a row, or
 * choosing the first menu option, passes the row id and the current mode to
 * TerritoryElementActivity.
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
import android.widget.TextView;

import java.util.ArrayList;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.PopupMenu;
import myservice.android.utilities.Record;
import myservice.android.utilities.RecordAdapter;

public class TerritoryListActivity extends BaseActivity {

	private Button addTerritoryButton;
	private TextView noTerritoriesDefinedText;
	private ListView territoryList;
	private RecordAdapter territoryAdapter;
	/**
	 * Read from the launch parameters; 0 gives the plain territories title and any other value the
	 * select-territory title, and it is passed on unchanged to TerritoryElementActivity.
	 */
	private int mode;
	/**
	 * Holds the rows in the same order the adapter shows them, so a click position indexes
	 * straight into it; updateList replaces it each time it runs.
	 */
	private ArrayList<Record> territoryData;

	@Override
	protected void initializeLayoutIdAndTitle() {

		// initialize layout id
		layoutId = R.layout.territory_list;
	}

	@Override
	protected void retrieveViews() {

		// retrieve the views
		addTerritoryButton = (Button) findViewById(R.id.addTerritoryButton);
		territoryList = (ListView) findViewById(R.id.territoriesList);
		noTerritoriesDefinedText = (TextView) findViewById(R.id.noTerritoriesMessage);
	}

	@Override
	protected void loadActivityParameters() {

		// retrieve mode
		mode = activityParameters.getInt("mode");
	}

	@Override
	protected void assignListeners() {

		// assign listener to add territory button
		addTerritoryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// open dialog
				final Dialog dialog = new Dialog(TerritoryListActivity.this);
				dialog.setContentView(R.layout.add_territory_dialog);
				dialog.setTitle(Global.res.getString(R.string.title_add_new_territory));

				// assign variables to dialog views
				Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
				Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
				final EditText nameField = (EditText) dialog.findViewById(R.id.nameField);

				// assign listener to save button
				saveButton.setOnClickListener(new View.OnClickListener() {

					// The new row gets an id from Database.getUniqueRowId, plus type 0 and parent
					// 0 so that it matches the type=0 query in updateList; it starts with empty
					// comments and is neither completed nor archived.
					@Override
					public void onClick(View arg0) {

						// save new territory
						Database.execSQL("INSERT INTO territories (territoryid,type,parent,name,comments,"
								+ "completed,timestamp,archived) VALUES ("
								+ Database.getUniqueRowId("territories") + ",0,0,'" + Global.fixText(nameField.getText())
								+ "','',0," + Global.getTimeStamp() + ",0)");

						dialog.dismiss();
						
						updateList();
					}
				});

				// assign listener to cancel button
				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});

				// Requests the soft keyboard when the dialog opens, so the name can be typed
				// without tapping the field first.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
			}
		});
	}

	private void updateList() {

		// create popup menu
		PopupMenu.createPopupMenu(this);
		// The popup menu is shared static state; this screen uses only the first three options, so
		// the fourth section is hidden.
		PopupMenu.menuSection4.setVisibility(View.GONE);

		// initialize array
		territoryData = new ArrayList<Record>();

		// retrieve territories
		String sqlQuery = "SELECT * FROM territories WHERE type=0";
		// Rows whose timestamp equals 9999999999999 are always left out; archived rows are left
		// out only while Global.showArchived is false.
		if (Global.showArchived == false) {
			sqlQuery += " AND timestamp<>9999999999999 AND archived=0";
		} else {
			sqlQuery += " AND timestamp<>9999999999999";
		}
		// Sorting on completed first puts rows with completed=0 above rows with 1, and each group
		// is sorted by name.
		sqlQuery += " ORDER BY completed,name";
		Cursor territoryCursor = Database.select(sqlQuery);

		// Stays true only if the cursor yields no row, and then the empty-list message is shown.
		boolean noTerritories = true;

		while (territoryCursor.moveToNext()) {

			noTerritories = false;

			Record item = new Record();
			item.id = territoryCursor.getInt(territoryCursor.getColumnIndex("territoryid"));
			item.firstLine = territoryCursor.getString(territoryCursor.getColumnIndex("name"));
			item.secondLine = territoryCursor.getString(territoryCursor.getColumnIndex("comments"));
			item.completed = territoryCursor.getInt(territoryCursor.getColumnIndex("completed"));
			item.archived = territoryCursor.getInt(territoryCursor.getColumnIndex("archived"));
			territoryData.add(item);
		}

		// Every row has already been copied into a Record, and the adapter reads territoryData
		// rather than the cursor, so the cursor can be closed here.
		territoryCursor.close();

		if (noTerritories == true) {
			noTerritoriesDefinedText.setVisibility(View.VISIBLE);
		} else {
			noTerritoriesDefinedText.setVisibility(View.GONE);
		}

		territoryAdapter = new RecordAdapter(this, R.layout.list_row, territoryData, 3);
		territoryList.setAdapter(territoryAdapter);
		territoryList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

				// The long-pressed row's values are copied into finals because the menu listeners
				// below run later; they are rebound on each long-press, so they always act on the
				// row pressed last.
				final long tid = territoryData.get(position).id;
				final int completed = territoryData.get(position).completed;
				final int archived = territoryData.get(position).archived;

				PopupMenu.menuHeading.setText(territoryData.get(position).firstLine);
				PopupMenu.menuOption1.setText(Global.res.getString(R.string.menuitem_modify_territory));
				// Menu labels follow the row's current state, so options 2 and 3 read as the
				// opposite of that state.
				if (completed == 0) {
					PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_territory_mark_completed));
				} else {
					PopupMenu.menuOption2.setText(Global.res.getString(R.string.menuitem_territory_mark_not_completed));
				}
				if (archived == 0) {
					PopupMenu.menuOption3.setText(Global.res.getString(R.string.menuitem_archive));
				} else {
					PopupMenu.menuOption3.setText(Global.res.getString(R.string.menuitem_restore));
				}

				// assign listener to 1st option
				PopupMenu.menuOption1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						PopupMenu.closeMenu();
						clickTerritory(tid);
					}
				});

				// assign listener to 2nd option
				PopupMenu.menuOption2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						PopupMenu.closeMenu();
						// (completed + 1) % 2 flips the flag: 0 becomes 1 and 1 becomes 0. The
						// timestamp is refreshed in the same update.
						Database.execSQL("UPDATE territories SET completed=" + ((completed + 1) % 2)
								+ ", timestamp=" + Global.getTimeStamp() + " WHERE territoryid=" + tid);
						updateList();
					}
				});

				// assign listener to 3rd option
				PopupMenu.menuOption3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						PopupMenu.closeMenu();
						// Sets archived to the opposite of its value when the menu opened,
						// refreshes the timestamp, and shows a toast that matches the action.
						if (archived == 0) {
							Database.execSQL("UPDATE territories SET archived=1, timestamp="
									+ Global.getTimeStamp() + " WHERE territoryid=" + tid);
							Global.displayToast(TerritoryListActivity.this,
									Global.res.getString(R.string.message_archive_territory));
						} else {
							Database.execSQL("UPDATE territories SET archived=0, timestamp="
									+ Global.getTimeStamp() + " WHERE territoryid=" + tid);
							Global.displayToast(TerritoryListActivity.this,
									Global.res.getString(R.string.message_restore_territory));
						}
						updateList();
					}
				});

				PopupMenu.showMenu(v);

				// Returning true consumes the long-press, so the item click listener does not also
				// open the territory.
				return true;
			}
		});

		territoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				clickTerritory(territoryData.get(position).id);
			}
		});
	}

	private void clickTerritory(long territoryId) {
		Intent intent = new Intent(getApplicationContext(), TerritoryElementActivity.class);
		// Brings an existing TerritoryElementActivity to the front instead of stacking a second
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("territory_id", territoryId);
		intent.putExtra("mode", mode);
		startActivity(intent);
	}

	@Override
	protected void updateUi() {

		// finish activity once a territory or address has been selected
		if (Global.selectedId != 0) {
			finish();
		}

		// adjust title
		if (mode == 0) {
			activityTitleView.setText(Global.res.getString(R.string.title_territories));
		} else {
			activityTitleView.setText(Global.res.getString(R.string.title_select_territory));
		}

		updateList();
	}
}
