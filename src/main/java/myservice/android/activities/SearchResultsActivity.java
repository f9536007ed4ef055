/*
 * Shows the results of a text search across four kinds of records: calls, interested persons,
 * territories and publications. Each kind gets a collapsible section made of an icon, a label with
 * a count and a results list. The criteria come in as activity parameters, and updateUi runs
 * performSearch once; the search-again dialog lets the user change the text and the ticked
 * sections and then reruns it. performSearch resets the sections and starts an AsyncTask that
 * queries the database for each selected kind, builds a clickable ListRow per row and hands it to
 * the UI thread, while a non-cancelable progress dialog is shown. Tapping a row opens the matching
 * detail activity with that record's id.
 */
package myservice.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.ListRow;
import myservice.android.utilities.SearchRunnable;

public class SearchResultsActivity extends BaseActivity {
	
	/**
	 * Keeps updateUi from searching more than once. It is set as soon as the background task has
	 * been started, not when it finishes, so a later updateUi call does not start a second search
	 * even while the first is still running.
	 */
	private boolean searchExecuted = false;
	
	/**
	 * The current criteria: the text to match and which of the four sections to search. They are
	 * loaded from the activity parameters first, overwritten by the search-again dialog later, and
	 * read by performSearch and its background task.
	 */
	private String searchQuery;
	private boolean searchCalls;
	private boolean searchInterested;
	private boolean searchTerritories;
	private boolean searchPublications;
	
	// User interface
	private ImageView callsIcon;
	/**
	 * Every section has an icon showing collapsed or expanded, a label reading the section name
	 * plus a count, and a LinearLayout holding the result rows; clicking the label or the icon
	 * toggles the layout.
	 */
	private TextView callsLabel;
	private LinearLayout callsResults;
	private ImageView interestedIcon;
	private TextView interestedLabel;
	private LinearLayout interestedResults;
	private ImageView territoriesIcon;
	private TextView territoriesLabel;
	private LinearLayout territoriesResults;
	private ImageView publicationsIcon;
	private TextView publicationsLabel;
	private LinearLayout publicationsResults;
	private Button closeButton;
	private Button searchAgainButton;
	
	@Override
	protected void initializeLayoutIdAndTitle() {
		// The title set here is the plain one; performSearch later rewrites the title view to add
		// the quoted query.
		layoutId = R.layout.search_results;
		activityTitle = Global.res.getString(R.string.title_search_results);
	}
	
	@Override
	protected void retrieveViews() {
		// The interested section is bound to the persons ids of the layout, so the field names and
		// the layout ids differ for that section.
		callsIcon = (ImageView)findViewById(R.id.callsIcon);
		callsLabel = (TextView)findViewById(R.id.callsLabel);
		callsResults = (LinearLayout)findViewById(R.id.callsResults);
		interestedIcon = (ImageView)findViewById(R.id.personsIcon);
		interestedLabel = (TextView)findViewById(R.id.personsLabel);
		interestedResults = (LinearLayout)findViewById(R.id.personsResults);
		territoriesIcon = (ImageView)findViewById(R.id.territoriesIcon);
		territoriesLabel = (TextView)findViewById(R.id.territoriesLabel);
		territoriesResults = (LinearLayout)findViewById(R.id.territoriesResults);
		publicationsIcon = (ImageView)findViewById(R.id.publicationsIcon);
		publicationsLabel = (TextView)findViewById(R.id.publicationsLabel);
		publicationsResults = (LinearLayout)findViewById(R.id.publicationsResults);
		closeButton = (Button)findViewById(R.id.closeButton);
		searchAgainButton = (Button)findViewById(R.id.newSearchButton);
	}
	
	@Override
	protected void loadActivityParameters() {
		// searchQuery must not be null once this has run, because performSearch calls replace on
		// it before anything else.
		searchQuery = activityParameters.getString("search_query");
		searchCalls = activityParameters.getBoolean("calls");
		searchInterested = activityParameters.getBoolean("interested");
		searchTerritories = activityParameters.getBoolean("territories");
		searchPublications = activityParameters.getBoolean("publications");
	}
	
	@Override
	protected void assignListeners() {
		// Close just finishes the activity; any search task already running is not waited for.
		closeButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				}
		);
		// Opens a search dialog prefilled with the current criteria, so the user can refine the
		// search and rerun it in place instead of returning to the previous screen.
		searchAgainButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Display search dialog
						// ---------------------
						final Dialog dialog = new Dialog(SearchResultsActivity.this);
						// The dialog uses its own layout, so its controls are looked up through
						// dialog.findViewById and not through the activity.
						dialog.setContentView(R.layout.search_criteria);
						dialog.setTitle(Global.res.getString(R.string.title_search));
						// Set up user interface
						// ---------------------
						Button searchButton = (Button)dialog.findViewById(R.id.searchButton);
						Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
						// Controls
						final EditText searchString = (EditText)dialog.findViewById(R.id.searchString);
						// The text field and the four checkboxes are filled from the fields, so
						// the dialog reopens showing exactly the last search.
						searchString.setText(searchQuery);
						final CheckBox callsCheckbox = (CheckBox)dialog.findViewById(R.id.callsCheckbox);
						callsCheckbox.setChecked(searchCalls);
						final CheckBox interestedCheckbox = (CheckBox)dialog.findViewById(R.id.interestedCheckbox);
						interestedCheckbox.setChecked(searchInterested);
						final CheckBox territoriesCheckbox = (CheckBox)dialog.findViewById(R.id.territoriesCheckbox);
						territoriesCheckbox.setChecked(searchTerritories);
						final CheckBox publicationsCheckbox = (CheckBox)dialog.findViewById(R.id.publicationsCheckbox);
						publicationsCheckbox.setChecked(searchPublications);
						// Add listeners to user interface
						// -------------------------------
						searchButton.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// At least one section must be ticked. If none is, a toast
										// is shown, the dialog stays open and no field is changed.
										if (!callsCheckbox.isChecked() && !interestedCheckbox.isChecked() && !territoriesCheckbox.isChecked() && !publicationsCheckbox.isChecked()) {
											Global.displayToast(SearchResultsActivity.this, Global.res.getString(R.string.message_search_no_checkboxes));
										}
										else {
											// The fields are written only after the check passes,
											// so a rejected attempt leaves the previous criteria
											// intact; performSearch then reads these new values.
											searchQuery = searchString.getText().toString();
											searchCalls = callsCheckbox.isChecked();
											searchInterested = interestedCheckbox.isChecked();
											searchPublications = publicationsCheckbox.isChecked();
											searchTerritories = territoriesCheckbox.isChecked();
											performSearch();
											// The dialog is dismissed after performSearch has
											// already reset the sections and started the
											// background task.
											dialog.dismiss();
										}
									}
								}
						);
						cancelButton.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										dialog.dismiss();
									}
								}
						);
						// Display dialog
						// --------------
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						// The keyboard state requested on the window just before is applied when
						// the dialog appears, so the search text can be edited at once.
						dialog.show();
					}
				}
		);
		
		// The label and icon of each section share this toggle. A label containing "(0", such as
		// "Calls (0)" as set by performSearch, blocks the toggle, so an empty section cannot be
		// expanded. Otherwise isShown decides: a visible list is collapsed to GONE with the
		// collapsed icon, and a hidden one is shown with the expanded icon.
		callsLabel.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// isShown is false whenever the list or any of its ancestors is not
						// visible, so a hidden list always takes the expand branch.
						if (!SearchResultsActivity.this.callsLabel.getText().toString().contains("(0")) {
							if (callsResults.isShown()) {
								callsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
								callsResults.setVisibility(View.GONE);
							}
							else {
								callsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.expanded));
								callsResults.setVisibility(View.VISIBLE);
							}
						}
					}
				}
		);
		// The same logic as the calls label, so tapping either the icon or the text gives the same
		// result.
		callsIcon.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!SearchResultsActivity.this.callsLabel.getText().toString().contains("(0")) {
							if (callsResults.isShown()) {
								callsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
								callsResults.setVisibility(View.GONE);
							}
							else {
								callsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.expanded));
								callsResults.setVisibility(View.VISIBLE);
							}
						}
					}
				}
		);
		
		// The interested section toggles the same way, keyed on its own label count.
		interestedLabel.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!SearchResultsActivity.this.interestedLabel.getText().toString().contains("(0")) {
							if (interestedResults.isShown()) {
								interestedIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
								interestedResults.setVisibility(View.GONE);
							}
							else {
								interestedIcon.setImageDrawable(Global.res.getDrawable(R.drawable.expanded));
								interestedResults.setVisibility(View.VISIBLE);
							}
						}
					}
				}
		);
		// Icon counterpart of the interested label toggle.
		interestedIcon.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!SearchResultsActivity.this.interestedLabel.getText().toString().contains("(0")) {
							if (interestedResults.isShown()) {
								interestedIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
								interestedResults.setVisibility(View.GONE);
							}
							else {
								interestedIcon.setImageDrawable(Global.res.getDrawable(R.drawable.expanded));
								interestedResults.setVisibility(View.VISIBLE);
							}
						}
					}
				}
		);
		
		// The territories section toggles the same way, keyed on its own label count.
		territoriesLabel.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!SearchResultsActivity.this.territoriesLabel.getText().toString().contains("(0")) {
							if (territoriesResults.isShown()) {
								territoriesIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
								territoriesResults.setVisibility(View.GONE);
							}
							else {
								territoriesIcon.setImageDrawable(Global.res.getDrawable(R.drawable.expanded));
								territoriesResults.setVisibility(View.VISIBLE);
							}
						}
					}
				}
		);
		// Icon counterpart of the territories label toggle.
		territoriesIcon.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!SearchResultsActivity.this.territoriesLabel.getText().toString().contains("(0")) {
							if (territoriesResults.isShown()) {
								territoriesIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
								territoriesResults.setVisibility(View.GONE);
							}
							else {
								territoriesIcon.setImageDrawable(Global.res.getDrawable(R.drawable.expanded));
								territoriesResults.setVisibility(View.VISIBLE);
							}
						}
					}
				}
		);
		
		// The publications section toggles the same way, keyed on its own label count.
		publicationsLabel.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!SearchResultsActivity.this.publicationsLabel.getText().toString().contains("(0")) {
							if (publicationsResults.isShown()) {
								publicationsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
								publicationsResults.setVisibility(View.GONE);
							}
							else {
								publicationsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.expanded));
								publicationsResults.setVisibility(View.VISIBLE);
							}
						}
					}
				}
		);
		// Icon counterpart of the publications label toggle.
		publicationsIcon.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!SearchResultsActivity.this.publicationsLabel.getText().toString().contains("(0")) {
							if (publicationsResults.isShown()) {
								publicationsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
								publicationsResults.setVisibility(View.GONE);
							}
							else {
								publicationsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.expanded));
								publicationsResults.setVisibility(View.VISIBLE);
							}
						}
					}
				}
		);
	}
	
	/**
	 * Runs from updateUi on first display and from the search-again dialog. It works in three
	 * steps: clean the query, reset all four sections on the UI thread, then fill the selected
	 * sections from a background task.
	 */
	private void performSearch() {
		// Every single quote and percent sign is removed before the text is placed inside the
		// '%…%' LIKE patterns below; for example "O'Neil 50%" becomes "ONeil 50". The cleaned text
		// is stored back, so the title and a reopened dialog show it.
		searchQuery = searchQuery.replace("'", "").replace("%", "");
		
		// The title becomes the base title followed by the query in quotes, for example Title
		// ('ONeil 50').
		activityTitleView.setText(Global.res.getString(R.string.title_search_results) + " ('" + searchQuery +"')");
		
		// Reset user interface
		// --------------------
		callsIcon.setVisibility(View.VISIBLE);
		// Each section is reset in the same way: header visible, results collapsed and emptied,
		// icon collapsed, and the count set to "(0)". Emptying the layouts keeps rows from an
		// earlier search from mixing with new ones, and "(0)" keeps the toggle blocked until rows
		// arrive.
		callsLabel.setVisibility(View.VISIBLE);
		callsResults.setVisibility(View.GONE);
		callsResults.removeAllViews();
		callsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
		callsLabel.setText(Global.res.getString(R.string.label_search_calls) + " (0)");
		
		interestedIcon.setVisibility(View.VISIBLE);
		interestedLabel.setVisibility(View.VISIBLE);
		interestedResults.setVisibility(View.GONE);
		interestedResults.removeAllViews();
		interestedIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
		interestedLabel.setText(Global.res.getString(R.string.label_search_interested) + " (0)");
		
		territoriesIcon.setVisibility(View.VISIBLE);
		territoriesLabel.setVisibility(View.VISIBLE);
		territoriesResults.setVisibility(View.GONE);
		territoriesResults.removeAllViews();
		territoriesIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
		territoriesLabel.setText(Global.res.getString(R.string.label_search_territories) + " (0)");
		
		publicationsIcon.setVisibility(View.VISIBLE);
		publicationsLabel.setVisibility(View.VISIBLE);
		publicationsResults.setVisibility(View.GONE);
		publicationsResults.removeAllViews();
		publicationsIcon.setImageDrawable(Global.res.getDrawable(R.drawable.collapsed));
		publicationsLabel.setText(Global.res.getString(R.string.label_search_publications) + " (0)");
		
		// Unticked sections lose their header too; their results layouts were already set to GONE
		// above, so nothing of them stays on screen.
		if (!searchCalls) {
			callsIcon.setVisibility(View.GONE);
			callsLabel.setVisibility(View.GONE);
		}
		if (!searchInterested) {
			interestedIcon.setVisibility(View.GONE);
			interestedLabel.setVisibility(View.GONE);
		}
		if (!searchTerritories) {
			territoriesIcon.setVisibility(View.GONE);
			territoriesLabel.setVisibility(View.GONE);
		}
		if (!searchPublications) {
			publicationsIcon.setVisibility(View.GONE);
			publicationsLabel.setVisibility(View.GONE);
		}
		
		// onPreExecute and onPostExecute run on the UI thread around doInBackground, so the
		// progress dialog covers the whole query phase.
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog pd;
			
			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(SearchResultsActivity.this);
				pd.setTitle(Global.res.getString(R.string.title_searching));
				pd.setMessage(Global.res.getString(R.string.message_please_wait));
				// The dialog is non-cancelable and indeterminate, because the total row count is
				// not known in advance and the user should not act while rows are still being
				// added.
				pd.setCancelable(false);
				pd.setIndeterminate(true);
				pd.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// sql, cursor and layout are reused by all four section blocks; rowCount is reset
				// to zero before each block so every section counts from 1.
				String sql = "";
				Cursor cursor;
				LinearLayout layout;
				int rowCount = 0;
				
				// The LEFT JOIN keeps calls that have no matching person, so such calls still
				// appear, with no name.
				if (searchCalls) {
					layout = callsResults;
					
					// Every query in this task leaves out rows whose timestamp equals this same
					// constant.
					sql = "SELECT callid,year,month,date,calls.personid AS call_personid,biblestudy,calls.comments AS call_comments,name FROM calls LEFT JOIN persons ON calls.personid=persons.personid WHERE calls.timestamp<>9999999999999";
					if (!Global.showArchived) {
						// While archived items are hidden, a call is kept when its personid is 0,
						// when territoryid is nonzero, or when its person is not archived.
						sql += " AND (calls.personid=0 OR territoryid<>0 OR (calls.personid<>0 AND archived=0))";
					}
					// An empty query adds no text filter, so every remaining row of the section
					// matches.
					if (!searchQuery.equals("")) {
						sql += " AND calls.comments LIKE '%" + searchQuery + "%'";
					}
					// Calls are listed newest first by year, then month, then day.
					sql += " ORDER BY year DESC, month DESC, date DESC";
					
					cursor = Database.select(sql);
					rowCount = 0;
					// Each row is built as soon as it is read; the running rowCount goes along
					// with it, so the 3rd row carries 3.
					while (cursor.moveToNext()) {
						rowCount++;
						
						final ListRow row = new ListRow(SearchResultsActivity.this);
						row.setBackgroundDrawable(Global.res.getDrawable(android.R.drawable.list_selector_background));
						row.id = cursor.getLong(cursor.getColumnIndex("callid"));
						String callDate = Global.getFormattedDate(cursor.getInt(cursor.getColumnIndex("year")), cursor.getInt(cursor.getColumnIndex("month")), cursor.getInt(cursor.getColumnIndex("date")));
						// A call linked to a person shows "name (date)" on the first line; a call
						// with personid 0 shows only the formatted date.
						if (cursor.getInt(cursor.getColumnIndex("call_personid")) != 0) {
							row.firstLine.setText(cursor.getString(cursor.getColumnIndex("name")) + " (" + callDate + ")");
						}
						else {
							row.firstLine.setText(callDate);
						}
						row.secondLine.setText(cursor.getString(cursor.getColumnIndex("call_comments")));
						// A nonzero biblestudy value selects the study icon instead of the plain
						// call icon.
						if (cursor.getInt(cursor.getColumnIndex("biblestudy")) == 0) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.call_icon));
						}
						else {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.bible_study));
						}
						// row is final so the click listener can read its id after the loop has
						// moved on to later rows.
						row.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent activity = new Intent(getApplicationContext(), CallActivity.class);
										// With REORDER_TO_FRONT, an instance of the target
										// activity already in the task is brought to the front
										// instead of a new one being created.
										activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										activity.putExtra("call_id", row.id);
										startActivity(activity);
									}
								}
						);
						// The row is built on this background thread but attached through
						// runOnUiThread; the target layout, the section label and the current
						// count go with it.
						runOnUiThread(new SearchRunnable(SearchResultsActivity.this, layout, row, callsLabel, rowCount));
					}
					// Each cursor is closed once its section is done, before the next query is
					// opened.
					cursor.close();
				}
				
				if (searchInterested) {
					layout = interestedResults;
					
					// Persons are filtered by the same timestamp constant and, while archived
					// items are hidden, by archived=0.
					sql = "SELECT * FROM persons WHERE timestamp<>9999999999999";
					if (!Global.showArchived) {
						sql += " AND archived=0";
					}
					if (!searchQuery.equals("")) {
						// A person matches when the text occurs in any of five columns: name,
						// comments, street, houseapartment or townregion.
						sql += " AND (name LIKE '%" + searchQuery + "%' OR comments LIKE '%" + searchQuery + "%' OR street LIKE '%" + searchQuery + "%' OR houseapartment LIKE '%" + searchQuery + "%' OR townregion LIKE '%" + searchQuery + "%')";
					}
					
					cursor = Database.select(sql);
					rowCount = 0;
					while (cursor.moveToNext()) {
						rowCount++;
						
						final ListRow row = new ListRow(SearchResultsActivity.this);
						row.setBackgroundDrawable(Global.res.getDrawable(android.R.drawable.list_selector_background));
						row.id = cursor.getLong(cursor.getColumnIndex("personid"));
						row.firstLine.setText(cursor.getString(cursor.getColumnIndex("name")));
						row.secondLine.setText(cursor.getString(cursor.getColumnIndex("comments")));
						// Status 0, 1 and 2 each select an icon; any other value leaves the row's
						// icon unchanged.
						int status = cursor.getInt(cursor.getColumnIndex("status"));
						if (status == 0) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.person_interested));
						}
						else if (status == 1) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.person_magreader));
						}
						else if (status == 2) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.person_study));
						}
						row.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent activity = new Intent(getApplicationContext(), PersonActivity.class);
										activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										activity.putExtra("person_id", row.id);
										startActivity(activity);
									}
								}
						);
						runOnUiThread(new SearchRunnable(SearchResultsActivity.this, layout, row, interestedLabel, rowCount));
					}
					cursor.close();
				}
				
				// Territories have no archive filter and are matched on name or comments.
				if (searchTerritories) {
					layout = territoriesResults;
					
					sql = "SELECT * FROM territories WHERE timestamp<>9999999999999";
					if (!searchQuery.equals("")) {
						sql += " AND (name LIKE '%" + searchQuery + "%' OR comments LIKE '%" + searchQuery + "%')";
					}
					
					cursor = Database.select(sql);
					rowCount = 0;
					while (cursor.moveToNext()) {
						rowCount++;
						
						final ListRow row = new ListRow(SearchResultsActivity.this);
						row.setBackgroundDrawable(Global.res.getDrawable(android.R.drawable.list_selector_background));
						row.id = cursor.getLong(cursor.getColumnIndex("territoryid"));
						row.firstLine.setText(cursor.getString(cursor.getColumnIndex("name")));
						row.secondLine.setText(cursor.getString(cursor.getColumnIndex("comments")));
						// Type values 0 to 5 each select an icon; any other value leaves the row's
						// icon unchanged.
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						if (type == 0) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.territory));
						}
						else if (type == 1) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.street));
						}
						else if (type == 2) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.house));
						}
						else if (type == 3) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.apartment_house));
						}
						else if (type == 4) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.staircase));
						}
						else if (type == 5) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.apartment));
						}
						row.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent activity = new Intent(getApplicationContext(), TerritoryElementActivity.class);
										activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										activity.putExtra("territory_id", row.id);
										// The detail activity gets mode 0 along with the territory
										// id.
										activity.putExtra("mode", 0);
										startActivity(activity);
									}
								}
						);
						runOnUiThread(new SearchRunnable(SearchResultsActivity.this, layout, row, territoriesLabel, rowCount));
					}
					cursor.close();
				}
				
				// Publications have no archive filter and are matched on title only.
				if (searchPublications) {
					layout = publicationsResults;
					
					sql = "SELECT * FROM publications WHERE timestamp<>9999999999999";
					if (!searchQuery.equals("")) {
						sql += " AND (title LIKE '%" + searchQuery + "%')";
					}
					
					cursor = Database.select(sql);
					rowCount = 0;
					while (cursor.moveToNext()) {
						rowCount++;
						
						final ListRow row = new ListRow(SearchResultsActivity.this);
						row.setBackgroundDrawable(Global.res.getDrawable(android.R.drawable.list_selector_background));
						row.id = cursor.getLong(cursor.getColumnIndex("publicationid"));
						// A publication row shows only its title, on the second line, with the
						// first line hidden.
						row.firstLine.setVisibility(View.GONE);
						row.secondLine.setText(cursor.getString(cursor.getColumnIndex("title")));
						// Type values 0 to 4 each select an icon; any other value leaves the row's
						// icon unchanged.
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						if (type == 0) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.magazine));
						}
						else if (type == 1) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.book));
						}
						else if (type == 2) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.tract));
						}
						else if (type == 3) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.video));
						}
						else if (type == 4) {
							row.icon.setImageDrawable(Global.res.getDrawable(R.drawable.brochure));
						}
						row.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Intent activity = new Intent(getApplicationContext(), PublicationActivity.class);
										activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										activity.putExtra("publication_id", row.id);
										startActivity(activity);
									}
								}
						);
						runOnUiThread(new SearchRunnable(SearchResultsActivity.this, layout, row, publicationsLabel, rowCount));
					}
					cursor.close();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The progress dialog is dismissed on the UI thread once doInBackground has
				// returned from all the selected queries.
				pd.dismiss();
			}
		}.execute((Void[]) null);
		
		// This is set right after execute returns, while the task may still be running in the
		// background.
		searchExecuted = true;
	}
	
	@Override
	protected void updateUi() {
		// Only the first updateUi call searches; later calls leave the existing results in place.
		if (!searchExecuted) {
			performSearch();
		}
	}
}
