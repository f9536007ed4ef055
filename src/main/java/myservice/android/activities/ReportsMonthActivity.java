/*
 * Shows a monthly summary of ministry activity read from the database, lets the user step between
 * months, and sends the summary as text through an email chooser. onCreate takes the starting
 * month and year from the intent, binds the views and wires the buttons. onResume and switchMonth
 * both call updateUi, which runs three queries and fills the text views. The email handler reads
 * its values back from those views and from ministryTimeNoSpareMinutes, so it relies on updateUi
 * having run first.
 */
package myservice.android.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;

public class ReportsMonthActivity extends Activity {
	/**
	 * Month index from 0 to 11, used directly as an index into Global.monthNames and in the SQL
	 * month comparisons.
	 */
	private int selectedMonth;
	private int selectedYear;
	
	/**
	 * Whole hours only, for example "11 h", set by updateUi and substituted for $4 in the email;
	 * it stays null until updateUi has run.
	 */
	private String ministryTimeNoSpareMinutes;
	
	private TextView currentMonthText;

	private TextView bookCount;
	private TextView brochureCount;
	private TextView tractCount;
	private TextView ministryTime;
	private TextView creditTime;
	private TextView magazineCount;
	private TextView videoCount;
	private TextView videoShowingsCount;
	private TextView placementsCount;
	private TextView bibleStudyCount;
	private TextView returnCallCount;
	private TextView distanceCount;

	private LinearLayout creditTimeSection;
	private LinearLayout videoSection;
	private LinearLayout distanceSection;

	private Button nextMonthButton;
	private Button previousMonthButton;

	private Button sendSmsButton;
	private Button sendEmailButton;

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reports_month);

        Bundle extras = getIntent().getExtras();
        // Without extras, both month and year keep their default of 0.
        if (extras != null) {
        	selectedMonth = extras.getInt("month");
        	selectedYear = extras.getInt("year");
        }
                
        sendSmsButton = (Button) findViewById(R.id.sendSmsButton);
        sendEmailButton = (Button) findViewById(R.id.sendEmailButton);

        creditTimeSection = (LinearLayout) findViewById(R.id.creditTimeSection);
        videoSection = (LinearLayout) findViewById(R.id.videoSection);
        distanceSection = (LinearLayout) findViewById(R.id.distanceSection);

        bookCount = (TextView) findViewById(R.id.bookCount);
        brochureCount = (TextView) findViewById(R.id.brochureCount);
        tractCount = (TextView) findViewById(R.id.tractCount);
        ministryTime = (TextView) findViewById(R.id.fieldMinistryTime);
        creditTime = (TextView) findViewById(R.id.creditTime);
        magazineCount = (TextView) findViewById(R.id.magazineCount);
        videoCount = (TextView) findViewById(R.id.videoCount);
        videoShowingsCount = (TextView) findViewById(R.id.showingsCount);
        distanceCount = (TextView) findViewById(R.id.distanceCount);
        placementsCount = (TextView) findViewById(R.id.placementsCount);
        returnCallCount = (TextView) findViewById(R.id.returnCallCount);
        bibleStudyCount = (TextView) findViewById(R.id.bibleStudyCount);
        
        currentMonthText = (TextView) findViewById(R.id.selectedMonth);
        previousMonthButton = (Button) findViewById(R.id.previousButton);
        nextMonthButton = (Button) findViewById(R.id.nextButton);

        previousMonthButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				switchMonth(-1);
			}
		});
        
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				switchMonth(1);
			}
		});
           
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
                intent.setType("message/rfc822");
                // The two-digit placeholders $10 to $13 are replaced before $1, because $1 is a
                // prefix of them; done the other way, "$10" would become the month name followed
                // by "0".
                intent.putExtra(
                        android.content.Intent.EXTRA_TEXT, 
                        Global.smsTemplate
                        .replace("$10", videoCount.getText())
                        .replace("$11", placementsCount.getText())
                        .replace("$12", videoShowingsCount.getText())
                        .replace("$13", distanceCount.getText())
                        .replace("$1", Global.monthNames[selectedMonth])
                        .replace("$2", bookCount.getText())
                        .replace("$3", brochureCount.getText())
                        .replace("$4", ministryTimeNoSpareMinutes)
                        .replace("$5", magazineCount.getText())
                        .replace("$6", returnCallCount.getText())
                        .replace("$7", bibleStudyCount.getText())
                        .replace("$8", creditTime.getText())
                        .replace("$9", tractCount.getText())
                        );
                               
                // If no app can handle the chooser's send intent, the ActivityNotFoundException is
                // caught and a toast is shown instead.
                try {  
                    startActivity(Intent.createChooser(
                            intent,
                            Global.res.getString(R.string.title_email_sending)
                            ));  
                } catch (ActivityNotFoundException ex) {  
                    Global.displayToast(ReportsMonthActivity.this, Global.res.getString(R.string.message_email_failed));
                }
            }
        });
        
        sendSmsButton.setVisibility(View.GONE);
    }

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing on every resume makes the figures reflect records changed while this screen
		// was in the background.
		updateUi();
	}

	private void updateUi() {
		
		currentMonthText.setText(Global.monthNames[selectedMonth] + " " + selectedYear);
		
		Cursor cursor;
		
		// We have to get sum of spare minutes from previous months
		cursor = Database.select(
				"SELECT SUM(minutes) AS m " +
				"FROM (SELECT DISTINCT * FROM ministry) " +
				"WHERE year<" + selectedYear + " " +
				"OR (year=" + selectedYear + " " +
				"AND month<" + selectedMonth +")");
		// An aggregate query always returns one row; when no earlier rows match, SUM gives NULL,
		// which getInt reads as 0.
		cursor.moveToNext();
		// Only the minutes column is summed, and only the part below a full hour carries forward;
		// for example, 130 earlier minutes give 10 spare minutes.
		int sparemin = cursor.getInt(cursor.getColumnIndex("m")) % 60;
		cursor.close();
		
		// The DISTINCT subquery counts fully identical ministry rows once, and pl is the total of
		// the five placement columns for the month.
		cursor = Database.select(
			"SELECT SUM(hours) AS h, SUM(minutes) AS m, SUM(chours) AS ch, SUM(cminutes) AS cm, " +
			"SUM(magazines) AS mag, SUM(brochures) AS br, " +
			"SUM(tracts) AS tr, SUM(books) AS bk, SUM(videos) AS vd, SUM(videoshowings) AS vs, " +
			"SUM(distance) AS di, (SUM(magazines)+SUM(brochures)+SUM(tracts)+SUM(books)+SUM(videos)) AS pl, " +
			"SUM(returncalls) AS rc " +
			"FROM (SELECT DISTINCT * FROM ministry) " +
			"WHERE month=" + selectedMonth + " " + 
			"AND year=" + selectedYear);
		cursor.moveToNext();
		
		bookCount.setText("" + cursor.getInt(cursor.getColumnIndex("bk")));
		brochureCount.setText("" + cursor.getInt(cursor.getColumnIndex("br")));
		tractCount.setText("" + cursor.getInt(cursor.getColumnIndex("tr")));
		returnCallCount.setText("" + cursor.getInt(cursor.getColumnIndex("rc")));
		placementsCount.setText("" + cursor.getInt(cursor.getColumnIndex("pl")));
		videoCount.setText("" + cursor.getInt(cursor.getColumnIndex("vd")));
		// The video and distance sections are set visible or hidden on every refresh, so a changed
		// setting takes effect on the next resume.
		if (!Global.showSignLanguageVideos) {
			videoSection.setVisibility(View.GONE);
		} else {
			videoSection.setVisibility(View.VISIBLE);
		}
		distanceCount.setText("" + cursor.getInt(cursor.getColumnIndex("di")));
		if (!Global.showDistance) {
			distanceSection.setVisibility(View.GONE);
		} else {
			distanceSection.setVisibility(View.VISIBLE);
		}
		magazineCount.setText("" + cursor.getInt(cursor.getColumnIndex("mag")));
		videoShowingsCount.setText("" + cursor.getInt(cursor.getColumnIndex("vs")));
		// Example: 10 hours, 95 minutes and 10 carried minutes give 705 minutes, shown as 11 hours
		// with 45 spare minutes.
		int ministryMinutes = 
			cursor.getInt(cursor.getColumnIndex("h"))*60 +
			cursor.getInt(cursor.getColumnIndex("m")) + sparemin;
		int spareMinutes = ministryMinutes % 60;
		String smText = "";
		// The spare-minutes label is appended only when the remainder is non-zero, so even totals
		// show hours alone.
		if (spareMinutes != 0)
			smText = getString(R.string.label_monthly_spare_minutes, spareMinutes);
		ministryTime.setText(
				(ministryMinutes / 60) +
				" " + Global.res.getString(R.string.label_hour_short) +
				" " + smText);

		// The email version drops the spare minutes; with 705 minutes it sends only the 11 hours.
		ministryTimeNoSpareMinutes = 
				(ministryMinutes / 60) +
				" " + Global.res.getString(R.string.label_hour_short); 
		
		// Credit time gets no carried minutes and is always shown as hours and minutes, for
		// example 130 minutes as 2 h 10 min.
		int creditMinutes = 
			cursor.getInt(cursor.getColumnIndex("ch"))*60 +
			cursor.getInt(cursor.getColumnIndex("cm"));
		creditTime.setText(
				(creditMinutes/60) +
				" " + Global.res.getString(R.string.label_hour_short) +
				" " + (creditMinutes%60) +
				" " + Global.res.getString(R.string.label_minute_short)
				);		
		// The section stays visible whenever the month has any credit time, even if credit
		// tracking is turned off.
		if (creditMinutes == 0 && !Global.trackCreditTime) {
			creditTimeSection.setVisibility(View.GONE);
		} else {
			creditTimeSection.setVisibility(View.VISIBLE);
		}

		cursor.close();

		// Counts distinct names of persons with Bible study calls in the selected month. Persons
		// with the same name count once, and persons whose timestamp equals the fixed value are
		// excluded.
		cursor = Database.select(
				"SELECT DISTINCT name " +
				"FROM persons " +
				"JOIN calls ON persons.personid=calls.personid " +
				"WHERE persons.timestamp<>9999999999999 " +
				"AND biblestudy=1 " +	//takes those people involved in bible study
				"AND month=" + selectedMonth + " " +
				"AND year=" + selectedYear);
		bibleStudyCount.setText("" + cursor.getCount());
		cursor.close();
	}

	/**
	 * Wraps one step at a time: from month 0, delta -1 gives month 11 of the previous year, and
	 * from 11, +1 gives month 0 of the next year. Larger deltas would not wrap correctly, since
	 * the month is reset to 11 or 0 rather than taken modulo 12.
	 */
	private void switchMonth(int delta) {
		selectedMonth += delta;
		if (selectedMonth < 0) {
			selectedMonth = 11;
			selectedYear -= 1;
		}
		if (selectedMonth > 11) {
			selectedMonth = 0;
			selectedYear += 1;
		}

		updateUi();
	}

}
