/*
 * A stopwatch screen for ministry time: a Chronometer counts elapsed time, and buttons nudge it by
 * five minutes, reset it, start or stop it, and save it to today's row in the ministry table.
 * While the timer runs, its base is stored in the settings row named timerstart, and it is set
 * back to '0' when stopped. onPause and onResume use that row to carry a running timer across the
 * activity being paused or recreated. Elapsed time is read back by parsing the chronometer text as
 * HH:MM:SS, which updateDisplay keeps padded to that form. Saving adds to any existing row for the
 * day, optionally rounding minutes down to a multiple of five, then finishes the activity.
 */
package myservice.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import java.util.Calendar;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;

public class TimerActivity extends Activity {

	private TextView windowTitle, ministryText;
	private Chronometer timer;
	private Button decreaseButton, increaseButton, resetButton, startStopButton, saveButton;
	/**
	 * Toggled at the end of the start/stop click and set to true by onResume when a stored base is
	 * found; it decides whether back and pause treat the timer as running.
	 */
	private boolean timerRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize visual settings to be used by activity
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// requestWindowFeature must come before setContentView or the platform throws; the custom
		// title layout is applied afterwards.
		setContentView(R.layout.timer);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		// retrieve views
		windowTitle = (TextView) findViewById(R.id.titleText);
		timer = (Chronometer) findViewById(R.id.timer);
		startStopButton = (Button) findViewById(R.id.startStopButton);
		decreaseButton = (Button) findViewById(R.id.decreaseButton);
		increaseButton = (Button) findViewById(R.id.increaseButton);
		saveButton = (Button) findViewById(R.id.saveButton);
		resetButton = (Button) findViewById(R.id.resetButton);
		ministryText = (TextView) findViewById(R.id.ministryMessage);
		
		windowTitle.setText(Global.res.getString(R.string.title_timer));
		// Starts in HH:MM:SS form so the colon-splitting parsers work before the first tick.
		timer.setText("00:00:00");
		
		// assign listener to Chronometer
		timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer arg0) {
				// The chronometer's own format shows MM:SS below one hour and H:MM:SS from one
				// hour, so each tick is re-padded to HH:MM:SS.
				updateDisplay();
			}
		});

		// assign listeners to decrease, increase and reset buttons
		decreaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adjustTime(-5);
			}
		});

		increaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adjustTime(5);
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the text is cleared; reset is enabled only while stopped, and the next
				// start rebuilds the base from this text.
				timer.setText("00:00:00");
				startStopButton.setText(Global.res.getString(R.string.button_start));
				ministryText.setText(Global.res.getString(R.string.message_start_ministry));
			}
		});

		// assign listener to SAVE button
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveTime();
			}
		});

		// assign listener to START/STOP button
		startStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (timerRunning == false) { // start timer

					// adjust button text and state
					startStopButton.setText(Global.res.getString(R.string.button_stop));
					saveButton.setEnabled(false);
					resetButton.setEnabled(false);

					ministryText.setText(Global.res.getString(R.string.message_in_ministry));

					String chronometerText = timer.getText().toString();
					String hours = chronometerText.split(":")[0];
					String minutes = chronometerText.split(":")[1];
					String seconds = chronometerText.split(":")[2];

					// For "01:02:03" this gives 3600000 + 120000 + 3000 = 3723000 ms.
					long elapsedMilliseconds = Long.parseLong(hours) * 3600 * 1000 + Long.parseLong(minutes)
							* 60 * 1000 + Long.parseLong(seconds) * 1000;

					// Backdating the base by the shown time makes the count continue from the
					// displayed value instead of restarting at zero; the base is then persisted so
					// a later onResume can restore it.
					timer.setBase(SystemClock.elapsedRealtime() - elapsedMilliseconds);

					// save timer start
					Database.execSQL("UPDATE settings SET value='" + timer.getBase()
							+ "' WHERE name='timerstart'");

					timer.start();
				} else { // stop timer

					// adjust button text and state
					startStopButton.setText(Global.res.getString(R.string.button_resume));
					saveButton.setEnabled(true);
					resetButton.setEnabled(true);

					ministryText.setText(Global.res.getString(R.string.message_resume_ministry));

					// reset timer start
					Database.execSQL("UPDATE settings SET value='0' WHERE name='timerstart'");

					// The stored '0' marks the timer as stopped, because onResume restores only
					// values greater than zero.
					timer.stop();
				}

				timerRunning = !timerRunning;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// stop timer, and save timer start
		if (timerRunning == true) {
			// The stored base is based on SystemClock.elapsedRealtime, which keeps counting while
			// away, so on resume the display includes the time spent paused.
			Database.execSQL("UPDATE settings SET value='" + timer.getBase()
					+ "' WHERE name='timerstart'");
			timer.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Cursor cursor = Database.select("SELECT value FROM settings WHERE name='timerstart'");
		
		long start = 0;
		
		// With no timerstart row, start stays 0 and the timer is left stopped.
		if (cursor.moveToNext()) {
			start = Long.parseLong(cursor.getString(cursor.getColumnIndex("value")));
		}

		// resume timer, if running
		if (start > 0) {
			// adjust button text and state
			startStopButton.setText(Global.res.getString(R.string.button_stop));
			saveButton.setEnabled(false);
			resetButton.setEnabled(false);
			
			ministryText.setText(Global.res.getString(R.string.message_in_ministry));

			// resume timer
			timerRunning = true;
			// Reusing the stored base, rather than the text, keeps the elapsed time continuous
			// with the original start.
			timer.setBase(start);
			timer.start();
		}
		
		cursor.close();
	}

	@Override
	public void onBackPressed() {

		// prompt the user to confirm saving the ministry time if the timer is not running and time is not zero
		if (timerRunning == false && timer.getText().equals("00:00:00") == false) {

			// Under one minute (e.g. "00:00:45") the screen closes silently; under five minutes
			// with rounding on (e.g. "00:04:59") nothing is saved and a toast is shown; otherwise
			// the user is asked.
			String chronometerText = timer.getText().toString();
			String hours = chronometerText.split(":")[0];
			String minutes = chronometerText.split(":")[1];

			// exit, if time less than one minute
			if (Long.parseLong(hours) == 0 && Long.parseLong(minutes) == 0) {
				finish();
			} else if (Global.roundDownTimer == true && Long.parseLong(hours) * 60 + Long.parseLong(minutes) < 5) {
				Global.displayToast(this, Global.res.getString(R.string.message_time_not_added));
				finish();
			} else {

    			// open alert dialog
    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(TimerActivity.this);
    			alertDialog.setTitle(Global.res.getText(R.string.title_question));
    			alertDialog
    					.setMessage(Global.res.getText(R.string.message_time_save_confirmation))
    					.setPositiveButton(Global.res.getText(R.string.button_yes),
    							new DialogInterface.OnClickListener() {
    
    								// saveTime performs its own checks and finishes the activity
    								// itself.
    								public void onClick(DialogInterface dialog, int which) {
    									saveTime();
    								}
    							})
    					.setNegativeButton(Global.res.getText(R.string.button_no),
    							new DialogInterface.OnClickListener() {
    	
    								public void onClick(DialogInterface dialog, int which) {
    									finish();
    								}
    							});
    			AlertDialog alert = alertDialog.create();
    			alert.show();
			}
		} else {
			super.onBackPressed();
		}
	}

	private void adjustTime(int deltaMinutes) {

		String chronometerText = timer.getText().toString();
		String hours = chronometerText.split(":")[0];
		String minutes = chronometerText.split(":")[1];
		String seconds = chronometerText.split(":")[2];

		// Example: adjustTime(-5) at "00:03:10" gives 190000 - 300000, which is negative and
		// clamped to 0.
		long delta = deltaMinutes * 60 * 1000;  // delta in milliseconds
		long elapsedMilliseconds = Long.parseLong(hours) * 3600 * 1000 + Long.parseLong(minutes) * 60 * 1000
				+ Long.parseLong(seconds) * 1000  + delta;
		
		if (elapsedMilliseconds < 0) {
			elapsedMilliseconds = 0;
		}

		// setBase redraws the text in the chronometer's own format, so updateDisplay is called
		// afterwards to pad it back to HH:MM:SS.
		timer.setBase(SystemClock.elapsedRealtime() - elapsedMilliseconds);	
		updateDisplay();
	}

	private void updateDisplay()
	{
		CharSequence elapsed = timer.getText();
		// "04:07" (length 5) becomes "00:04:07" and "1:02:03" (length 7) becomes "01:02:03";
		// eight-character text is left unchanged.
		if (elapsed.length() == 5) {
			elapsed = "00:" + elapsed;
			timer.setText(elapsed);
		}
		else {
			if (elapsed.length() == 7) {
				elapsed = "0" + elapsed;
				timer.setText(elapsed);
			}
		}
	}

	private void saveTime() {

		// exit, if time equals zero
		if (timer.getText().equals("00:00:00")) {
			finish();
			return;
		}

		String chronometerText = timer.getText().toString();

		String hours = chronometerText.split(":")[0];
		String minutes = chronometerText.split(":")[1];

		// exit, if rounding down and time less than five minutes
		if (Global.roundDownTimer == true && Integer.parseInt(hours) * 60 + Integer.parseInt(minutes) < 5) {
			Global.displayToast(this, Global.res.getString(R.string.message_time_not_added));
			finish();
			return;
		}

		// round minutes down to the nearest multiple of 5
		if (Global.roundDownTimer == true) {
			// Only the minutes are rounded, e.g. 37 becomes 35; hours and seconds are unchanged,
			// and seconds are never stored.
			minutes = String.valueOf((Integer.parseInt(minutes) / 5) * 5);
		}

		// Calendar.MONTH is zero-based, so month here is 0 to 11; the same value is used both to
		// look up and to insert the day's row.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DAY_OF_MONTH);

		// Without rounding, a time such as "00:00:30" sums to 0, so nothing is written and the
		// activity just finishes.
		if (Integer.parseInt(hours) + Integer.parseInt(minutes) > 0) {
			Cursor cursor = Database.select("SELECT hours,minutes FROM ministry WHERE year=" + year
					+ " AND month=" + month + " AND date=" + date);
			if (cursor.moveToNext()) {
				int newHours = Integer.parseInt(hours) + cursor.getInt(cursor.getColumnIndex("hours"));
				int newMinutes = Integer.parseInt(minutes) + cursor.getInt(cursor.getColumnIndex("minutes"));

				// adjust minutes if greater than 59
				if (newMinutes > 59) {
					newMinutes -= 60;
					newHours++;
				}

				Database.execSQL("UPDATE ministry SET hours=" + newHours + ", minutes=" + newMinutes
						+ ", timestamp=" + Global.getTimeStamp() + " WHERE year=" + year + " AND month="
						+ month + " AND date=" + date);
			} else {
				// A new day's row starts with zero for every other counter and an empty comment.
				Database.execSQL("INSERT INTO ministry (date, month, year, hours, minutes, chours, cminutes, magazines, brochures, books, returncalls, comments, timestamp) " + 
	                             "VALUES (" + date + "," + month + "," + year + "," + Integer.parseInt(hours) + "," + Integer.parseInt(minutes) + ",0,0,0,0,0,0,''," + Global.getTimeStamp() + ")");
			}
			
			cursor.close();
			
			// The confirmation toast appears only when a row was written; every path through
			// saveTime ends in finish.
			Global.displayToast(this, Global.res.getString(R.string.message_time_added));
		}

		// close timer
		finish();
	}
}
