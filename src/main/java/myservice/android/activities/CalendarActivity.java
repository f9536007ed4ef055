package myservice.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.CustomExceptionHandler;

/** Activity that acts as the home screen of the whole My Service app.
 * It extends PickDateActivity and opens the ministry details of a date when that date is clicked. 
 * This activity handles keeping track of the buttons around the calendar widget and taking action when they are clicked. 
 */
public class CalendarActivity extends PickDateActivity {

	private Button callsButton;
	private Button interestedButton;
	private Button publicationsButton;
	private Button reportsButton;
	private Button searchButton;
	private Button settingsButton;
	private Button territoriesButton;
	private Button timerButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout topBar = (LinearLayout) findViewById(R.id.topBar);
		topBar.setVisibility(LinearLayout.VISIBLE);
		
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		bottomBar.setVisibility(LinearLayout.VISIBLE);
		
		// Create My Service data folder.
		createMyServiceFolder();
		
		// Set our Uncaught Exception handler.
		if(Global.rootMyServiceFolder != null)
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
		
		// Open up database connection.
		Database.context = this;
		Database.openConnection();
		
		// Load global settings.
		Global.loadSettings();
		
		// Load month names.
		Global.monthNames = Global.res.getStringArray(R.array.array_month_names);
		Global.monthNamesShort = Global.res.getStringArray(R.array.array_month_names_short);
		
		// Set the window title;
		windowTitle.setText(Global.res.getString(R.string.app_name));

		// Retrieve all buttons.
		interestedButton = (Button) findViewById(R.id.interestedButton);
		settingsButton = (Button) findViewById(R.id.settingsButton);
		callsButton = (Button) findViewById(R.id.callsButton);
		publicationsButton = (Button) findViewById(R.id.publicationsButton);
		searchButton = (Button) findViewById(R.id.searchButton);
		timerButton = (Button) findViewById(R.id.timerButton);
		reportsButton = (Button) findViewById(R.id.reportsButton);
		territoriesButton = (Button) findViewById(R.id.territoriesButton);
		
		dayLabels[0] = (TextView) findViewById(R.id.dayLabel0);
		dayLabels[1] = (TextView) findViewById(R.id.dayLabel1);
		dayLabels[2] = (TextView) findViewById(R.id.dayLabel2);
		dayLabels[3] = (TextView) findViewById(R.id.dayLabel3);
		dayLabels[4] = (TextView) findViewById(R.id.dayLabel4);
		dayLabels[5] = (TextView) findViewById(R.id.dayLabel5);
		dayLabels[6] = (TextView) findViewById(R.id.dayLabel6);
		
		// Attach listeners to various buttons.
		
		// Click listener for the link that goes to "Interested Ones" activity.		
		interestedButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(getApplicationContext(),PersonListActivity.class);
					intent.putExtra("mode", 0);
					startActivity(intent);
				}
			}
		);
		
		// Click listener for the "Visits and Calls" button. When clicked, it opens up the call list.		
		callsButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(getApplicationContext(),CallListActivity.class);
					
					// 0 here means it's not using this Activity for one person but in general. 
					intent.putExtra("person_id", 0);
					startActivity(intent);
				}
			}
		);
		
		// Click listener for the link that goes to "Territories" activity.
		territoriesButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(getApplicationContext(),TerritoryListActivity.class);
					intent.putExtra("mode", 0);
					startActivity(intent);
				}
			}
		);
		
		// Click listener for the "Search" button. 
		searchButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Show a dialog where users can specify search criteria.				
					final Dialog dialog = new Dialog(CalendarActivity.this);
					dialog.setContentView(R.layout.search_criteria);
					dialog.setTitle(Global.res.getString(R.string.title_search));
					final Button searchDialogButton = (Button) dialog.findViewById(R.id.searchButton);
					Button cancelButton =  (Button) dialog.findViewById(R.id.cancelButton);
					final EditText searchString = (EditText) dialog.findViewById(R.id.searchString);
					final CheckBox callsCheckbox = (CheckBox) dialog.findViewById(R.id.callsCheckbox);
					final CheckBox interestedCheckbox = (CheckBox) dialog.findViewById(R.id.interestedCheckbox);
					final CheckBox territoriesCheckbox = (CheckBox) dialog.findViewById(R.id.territoriesCheckbox);
					final CheckBox publicationsCheckbox = (CheckBox) dialog.findViewById(R.id.publicationsCheckbox);
					callsCheckbox.setChecked(true);
					
					searchDialogButton.setOnClickListener
					(
						new View.OnClickListener() 
						{
							public void onClick(View v) 
							{			
								// If nothing is checked.
								if(!callsCheckbox.isChecked() && 
								   !interestedCheckbox.isChecked() && 
								   !territoriesCheckbox.isChecked() && 
								   !publicationsCheckbox.isChecked())
								{
									Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.message_search_no_checkboxes));
								}
								else
								{
									// Go to Search activity and pass search parameters as well.
									Intent intent = new Intent(getApplicationContext(),SearchResultsActivity.class);
									intent.putExtra("search_query", searchString.getText().toString());
									intent.putExtra("calls",  callsCheckbox.isChecked());
									intent.putExtra("interested", interestedCheckbox.isChecked());
									intent.putExtra("territories", territoriesCheckbox.isChecked());
									intent.putExtra("publications", publicationsCheckbox.isChecked());
									startActivity(intent);
									
									// Dismiss the dialog.
									dialog.dismiss();
								}
							}
						}
					);
					
					cancelButton.setOnClickListener
					(
						new View.OnClickListener() 
						{
							public void onClick(View v) 
							{		
								// Dismiss the dialog. 
								dialog.dismiss();
							}
						}
					);
					
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.show();
				}
			}
		);
		
		
		// Click listener for the link that goes to "Publications" activity.
		publicationsButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(getApplicationContext(),PublicationListActivity.class);
					
					// 0 here means it's not using this Activity for one person but in general. 
					intent.putExtra("person_id", 0);
					startActivity(intent);
				}
			}
		);
		
		reportsButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					int month = calendar.get(Calendar.MONTH);
					int year = calendar.get(Calendar.YEAR);
					Intent intent = new Intent(getApplicationContext(),ReportsActivity.class);
					intent.putExtra("month", month);
					intent.putExtra("year", year);
					startActivity(intent);
				}
			}
		);
		
		timerButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(getApplicationContext(),TimerActivity.class);
					startActivity(intent);
				}
			}
		);
		
		
		// Click listener for the "Settings" button. When clicked, it brings up the settings form.		
		settingsButton.setOnClickListener
		(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(getApplicationContext(),SettingsActivity.class);
					startActivity(intent);
				}
			}
		);
		
		// Long click listeners for all buttons.
		
		interestedButton.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.tip_manage_persons));
					return true;
				}
			}
		);
		
		searchButton.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.tip_search));
					return true;
				}
			}
		);
		
		callsButton.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.tip_recent_calls));
					return true;
				}
			}
		);
		
		settingsButton.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.tip_settings));
					return true;
				}
			}
		);
		
		publicationsButton.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.tip_manage_publications));
					return true;
				}
			}
		);
		
		timerButton.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.tip_timer));
					return true;
				}
			}
		);
		
		territoriesButton.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.tip_manage_territories));
					return true;
				}
			}
		);
		
		reportsButton.setOnLongClickListener
		(
			new View.OnLongClickListener() 
			{
				public boolean onLongClick(View v) 
				{
					Global.displayToast(CalendarActivity.this, Global.res.getString(R.string.tip_reports));
					return true;
				}
			}
		);
		
	
		// Attempt to auto backup if conditions are okay.
		if(Global.autoBackupData)
		{
			// Auto backup only if external storage is there.
			if(Global.rootMyServiceFolder != null)
			{
				if(Database.checkDatabaseBackup())
				{
					Global.displayToast(this, Global.res.getString(R.string.message_data_backed_up));
				}
			}
		}
		
	}
	
	
	@Override
	protected void clickDate(int date) 
	{
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		Intent intent = new Intent(getApplicationContext(),MinistryDetailsActivity.class);
		intent.putExtra("date", date);
		intent.putExtra("month", month);
		intent.putExtra("year", year);
		startActivity(intent);	
	}
	
	
	@Override
	public void onResume() 
	{
		   super.onResume();
		   
		    // Check to see if the timer is stil running. 
		    Cursor cursor = Database.select("SELECT value FROM settings WHERE name='timerstart'");
		    cursor.moveToNext();
		    int timerStart = cursor.getInt(cursor.getColumnIndex("value"));
		    cursor.close();
		    
		    if(timerStart==0)
				timerButton.setBackgroundDrawable(Global.res.getDrawable(R.drawable.timer_button));
		    else
		    {
		    	// Make the timer button blink if the timer is running.
			    timerButton.setBackgroundResource(R.drawable.timer_animation);
			    AnimationDrawable timerAnimation = (AnimationDrawable) timerButton.getBackground();
			    timerAnimation.start();
		    }
		}
	
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.i("MYSERVICE","Shutting down MyService...");
		
		// Save all global settings.
		Global.saveSettings();
		
		// Close database connection.
		Database.closeConnection();
		
		// Dump log messages to a text file.
		Global.dumpLogToFile(null);
		
	}
	
	
	@Override
	public void onBackPressed() 
	{
		finish();
	}
	
	
	/** Create My Service folder on the external storage. It stores all important 
	 * log files, exceptions and databases backup. If external storage is not available, 
	 * the folder stays unset. 
	 */ 
	private void createMyServiceFolder()
	{
		File externalFilesDir = getExternalFilesDir(null);
		if(externalFilesDir == null)
			return;
		
		// Build the My Service folder path.
		String myServicePathStr = externalFilesDir.getPath() + "/MyService";
		File myServicePath = new File(myServicePathStr);
		
		if(myServicePath.exists())
		{
			// If 'MyService' folder already exists, it means we've already written to the external storage before. 
			Global.rootMyServiceFolder = myServicePathStr;
		}
		else
		{
			if(myServicePath.mkdir())
			{
				Log.i("MYSERVICE","'MyService' folder created on the external storage.");
				Global.rootMyServiceFolder = myServicePathStr;
			}
		}
	}
	
	
}
