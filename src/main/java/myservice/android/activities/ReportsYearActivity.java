/*
 * Shows ministry totals for a twelve-month window, either January to December or September to
 * August depending on Global.yearRange. onCreate fixes the window from today's date and wires the
 * two buttons to switchYear, which moves both years by one and redraws. updateUi runs its queries
 * on each resume or switch, filling the text views and toggling optional sections from Global
 * flags.
 */
package myservice.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;

public class ReportsYearActivity extends Activity {
	/**
	 * Month bounds are zero-based Calendar month indices, and together with the years they mark an
	 * inclusive window.
	 */
	private int fromMonth;
	private int toMonth;
	private int fromYear;
	private int toYear;
		
	private TextView currentYearText;

	private TextView bookCount;
	private TextView brochureCount;
	private TextView tractCount;
	private TextView ministryTime;
	private TextView creditTime;
	private TextView magazineCount;
	private TextView videoCount;
	private TextView videoShowingsCount;
	private TextView placementsCount;
	private TextView returnCallCount;
	private TextView bibleStudyCount;
	private TextView distanceCount;

	/**
	 * These sections are shown or hidden on every updateUi call, not only once.
	 */
	private LinearLayout creditTimeSection;
	private LinearLayout videoSection;
	private LinearLayout distanceSection;

	private Button nextMonthButton;
	private Button previousMonthButton;

	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reports_year);

        Calendar calendar = Calendar.getInstance();
        toYear = fromYear = calendar.get(Calendar.YEAR);
		if (Global.yearRange == 0) {
			fromMonth = 0;
			toMonth = 11;
		} else {
			// Months are zero-based here, so 8 is September and 7 is August. In March 2024, month
			// 2 is not above 7, so fromYear drops to 2023 and the window is Sep 2023 to Aug 2024.
			fromMonth = 8;
			toMonth = 7;
			
			if (calendar.get(Calendar.MONTH)>7) {
				toYear++;
			} else {
				fromYear--;
			}
		}
        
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
        
        currentYearText = (TextView) findViewById(R.id.selectedYear);
        previousMonthButton = (Button) findViewById(R.id.previousButton);
        nextMonthButton = (Button) findViewById(R.id.nextButton);

        // Both buttons shift the whole window by a year even though the fields are named for
        // months.
        previousMonthButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				switchYear(-1);
			}
		});
        
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				switchYear(1);
			}
		});
           
    }
    
    @Override
	public void onResume() {
		super.onResume();

		// Re-queries on every resume, so records changed while the screen was hidden appear on
		// return.
		updateUi();
	}

	private void updateUi() {
		
		currentYearText.setText(Global.monthNamesShort[fromMonth] + " " + fromYear + " - " + Global.monthNamesShort[toMonth] + " " + toYear);

		// year*12+month turns a year and month into one ordered number, matched by the same
		// expression in the SQL. For example, Sep 2023 gives 2023*12+8 = 24284.
		int fromMonthMod = fromYear * 12 + fromMonth;
		int toMonthMod = toYear * 12 + toMonth;

		Cursor cursor;

		// We have to get sum of spare minutes from previous months 
		cursor = Database.select(
				"SELECT SUM(minutes) AS m " +
				"FROM (SELECT DISTINCT * FROM ministry) " +
				"WHERE (year*12+month)<" + fromMonthMod);
		cursor.moveToNext();
		// Only the leftover minutes from all earlier months are kept, the part short of a full
		// hour. For example, 150 earlier minutes carry 30 into this window.
		int sparemin = cursor.getInt(cursor.getColumnIndex("m")) % 60;
		cursor.close();
		
		cursor = Database.select(
			"SELECT SUM(hours) AS h, SUM(minutes) AS m, SUM(chours) AS ch, SUM(cminutes) AS cm, " +
			"SUM(magazines) AS mag, SUM(brochures) AS br, " +
			"SUM(tracts) AS tr, SUM(books) AS bk, SUM(videos) AS vd, SUM(videoshowings) AS vs, " +
			"SUM(distance) AS di, (SUM(magazines)+SUM(brochures)+SUM(tracts)+SUM(books)+SUM(videos)) AS pl, " +
			"SUM(returncalls) AS rc " +
			"FROM (SELECT DISTINCT * FROM ministry) " +
			"WHERE (year*12+month)>=" + fromMonthMod + " " +
			"AND (year*12+month)<=" + toMonthMod);
		cursor.moveToNext();
		
		bookCount.setText("" + cursor.getInt(cursor.getColumnIndex("bk")));
		brochureCount.setText("" + cursor.getInt(cursor.getColumnIndex("br")));
		tractCount.setText("" + cursor.getInt(cursor.getColumnIndex("tr")));
		returnCallCount.setText("" + cursor.getInt(cursor.getColumnIndex("rc")));
		// Placements are added up in SQL from magazines, brochures, tracts, books and videos.
		placementsCount.setText("" + cursor.getInt(cursor.getColumnIndex("pl")));
		if (!Global.showSignLanguageVideos) {
			videoSection.setVisibility(View.GONE);
		} else {
			videoSection.setVisibility(View.VISIBLE);
			videoCount.setText("" + cursor.getInt(cursor.getColumnIndex("vd")));
		}
		// The distance text is filled even when its section is hidden, so showing it later needs
		// no extra query.
		distanceCount.setText("" + cursor.getInt(cursor.getColumnIndex("di")));
		if (!Global.showDistance) {
			distanceSection.setVisibility(View.GONE);
		} else {
			distanceSection.setVisibility(View.VISIBLE);
		}
		magazineCount.setText("" + cursor.getInt(cursor.getColumnIndex("mag")));
		videoShowingsCount.setText("" + cursor.getInt(cursor.getColumnIndex("vs")));
		// Hours become minutes before adding window minutes and the carry. For example, 10 h, 95 m
		// and 30 carried give 725, shown as 12 whole hours with the rest dropped.
		int ministryMinutes = 
			cursor.getInt(cursor.getColumnIndex("h"))*60 +
			cursor.getInt(cursor.getColumnIndex("m")) + sparemin;
		ministryTime.setText(
				(ministryMinutes / 60) +
				" " + Global.res.getString(R.string.label_hour_short));
		
		int creditMinutes = 
			cursor.getInt(cursor.getColumnIndex("ch"))*60 +
			cursor.getInt(cursor.getColumnIndex("cm"));
		// The credit section is hidden only when there is no credit time and tracking is off.
		// Otherwise 130 minutes shows as 2 hours and 10 minutes.
		if (creditMinutes == 0 && !Global.trackCreditTime) {
			creditTimeSection.setVisibility(View.GONE);
		} else {
			creditTimeSection.setVisibility(View.VISIBLE);
			creditTime.setText(
					(creditMinutes/60) +
					" " + Global.res.getString(R.string.label_hour_short) +
					" " + (creditMinutes%60) +
					" " + Global.res.getString(R.string.label_minute_short)
					);		
		}

		cursor.close();

		// Counts distinct names of persons with bible study calls inside the window, so one person
		// with several calls counts once, as do persons sharing a name. Rows with that exact
		// timestamp value are left out.
		cursor = Database.select(
				"SELECT DISTINCT name " +
				"FROM persons " +
				"JOIN calls ON persons.personid=calls.personid " +
				"WHERE persons.timestamp<>9999999999999 " +
				"AND biblestudy=1 " +	//takes those people involved in bible study
				"AND (year*12+month)>=" + fromMonthMod + " " +
				"AND (year*12+month)<=" + toMonthMod);
		bibleStudyCount.setText("" + cursor.getCount());
		cursor.close();
	}

	/**
	 * Both years move by delta while the month bounds stay fixed, so the window always spans
	 * twelve months.
	 */
	private void switchYear(int delta) {
		fromYear += delta;
		toYear += delta;

		updateUi();
	}

}
