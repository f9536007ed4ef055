/*
 * Shows a month grid for picking a day, marks today and the days that have stored ministry or call
 * entries, and returns the tapped day through Global fields before closing. onCreate wires the
 * views and click handlers, then onResume and every month change call loadMonth, which fills the
 * currently active CalendarView. switchMonth alternates between the two CalendarView pages, moves
 * the shared calendar field by one month, fills the hidden page and flips to it with an animation
 * that matches the direction. Horizontal swipes, on the activity or on a day button, change the
 * month, and a short tap on a day selects it.
 */
package myservice.android.activities;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;
import myservice.android.utilities.CalendarView;
import myservice.android.utilities.ContentViewFlipper;

public class PickDateActivity extends Activity {
	/**
	 * Two pages used in turn inside the flipper; activeCalendarView (0 or 1) picks the one
	 * loadMonth fills.
	 */
	protected CalendarView[] calendarView = new CalendarView[2];
	protected Button previousMonthButton, nextMonthButton;
	protected TextView currentMonthText, windowTitle;
	protected ContentViewFlipper viewFlipper;
	protected TextView[] dayLabels = new TextView[7];
	/**
	 * Month on display; only its year and month are read, and switchMonth pins its day of month to
	 * 1.
	 */
	protected Calendar calendar = Calendar.getInstance();
	/**
	 * Captured once at creation; tapping the month title jumps back to this month.
	 */
	protected Calendar today = Calendar.getInstance();
	protected int activeCalendarView = 0;
	/**
	 * X position from the last ACTION_DOWN, shared by the activity's own touch handler and every
	 * day button listener, and compared again on ACTION_UP.
	 */
	protected float lastX;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.calendar);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		windowTitle = (TextView) findViewById(R.id.titleText);
		// loadMonth reads the weekday labels through Global.res, so it must be set before onResume
		// runs.
		if (Global.res == null) Global.res = getResources();
		windowTitle.setText(Global.res.getString(R.string.title_select_date));
    	currentMonthText = (TextView) findViewById(R.id.selectedMonth);
    	previousMonthButton = (Button) findViewById(R.id.previousButton);
    	nextMonthButton = (Button) findViewById(R.id.nextButton);
    	viewFlipper = (ContentViewFlipper) findViewById(R.id.viewFlipper);
    	calendarView[0] = (CalendarView) viewFlipper.findViewById(R.id.calendarView1);
    	calendarView[1] = (CalendarView) viewFlipper.findViewById(R.id.calendarView2);
    	((LinearLayout) findViewById(R.id.topBar)).setVisibility(View.GONE);
    	((LinearLayout) findViewById(R.id.bottomBar)).setVisibility(View.GONE);
    	dayLabels[0] = (TextView) findViewById(R.id.dayLabel0);
    	dayLabels[1] = (TextView) findViewById(R.id.dayLabel1);
    	dayLabels[2] = (TextView) findViewById(R.id.dayLabel2);
    	dayLabels[3] = (TextView) findViewById(R.id.dayLabel3);
    	dayLabels[4] = (TextView) findViewById(R.id.dayLabel4);
    	dayLabels[5] = (TextView) findViewById(R.id.dayLabel5);
    	dayLabels[6] = (TextView) findViewById(R.id.dayLabel6);
    	
    	// Refills the active page in place, with no page flip or animation.
    	currentMonthText.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
    			calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
    			loadMonth();
    		}
    	});
    	
    	previousMonthButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			switchMonth(-1);
    		}
    	});
    	
    	nextMonthButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			switchMonth(1);
    		}
    	});
    }
	
	/**
	 * Stores the tapped day with the displayed month (the raw Calendar value, so January is 0) and
	 * year, then closes the activity so the caller can read them.
	 */
	protected void clickDate(int date) {
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		Global.selectedId = 1L;
		// selection type 2: a date picked from the calendar
		Global.selectedType = 2;
		Global.selectedDate = date;
		Global.selectedMonth = month;
		Global.selectedYear = year;
		finish();
	}
	
	protected void loadMonth() {
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		currentMonthText.setText(Global.monthNames[month] + " " + year);
		// setOnTouchListener replaces any earlier listener, so rerunning this on each load leaves
		// one listener per button.
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 7; j++)
				calendarView[activeCalendarView].calendarDays[i][j].setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						Button b = (Button) v;
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							lastX = event.getX();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							float currentX = event.getX();
							// A horizontal move of more than 20 pixels counts as a swipe: a press
							// at x=100 released at x=150 moves right, so the previous month is
							// shown. Anything shorter is a tap, and the button text is parsed as
							// the day number. Returning false lets the button go on handling the
							// event.
							if (Math.abs(currentX - lastX) > 20) {
								// movement detected
								if (lastX < currentX) {
									PickDateActivity.this.switchMonth(-1);
								} else if (lastX > currentX)
									PickDateActivity.this.switchMonth(1);
							} else {
								PickDateActivity.this.clickDate(Integer.parseInt(b.getText().toString()));
							}
						}
						return false;
					}
				});
		// A value of 0 puts Sunday in the first column; any other value puts Monday first.
		if (Global.firstDayOfWeek == 0) {
			dayLabels[0].setText(Global.res.getText(R.string.label_sun));
			dayLabels[1].setText(Global.res.getText(R.string.label_mon));
			dayLabels[2].setText(Global.res.getText(R.string.label_tue));
			dayLabels[3].setText(Global.res.getText(R.string.label_wed));
			dayLabels[4].setText(Global.res.getText(R.string.label_thu));
			dayLabels[5].setText(Global.res.getText(R.string.label_fri));
			dayLabels[6].setText(Global.res.getText(R.string.label_sat));
		} else {
			dayLabels[0].setText(Global.res.getText(R.string.label_mon));
			dayLabels[1].setText(Global.res.getText(R.string.label_tue));
			dayLabels[2].setText(Global.res.getText(R.string.label_wed));
			dayLabels[3].setText(Global.res.getText(R.string.label_thu));
			dayLabels[4].setText(Global.res.getText(R.string.label_fri));
			dayLabels[5].setText(Global.res.getText(R.string.label_sat));
			dayLabels[6].setText(Global.res.getText(R.string.label_sun));
		}
		// Hides and resets all 42 cells so none of the previous month's styling or days are left
		// over.
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 7; j++) {
				calendarView[activeCalendarView].calendarDays[i][j].setVisibility(View.INVISIBLE);
				calendarView[activeCalendarView].calendarDays[i][j].getBackground().clearColorFilter();
				calendarView[activeCalendarView].calendarDays[i][j].setTextColor(Color.BLACK);
			}
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a Sunday-first column. For
		// Monday-first the value is shifted once more, and Sunday wraps from -1 to 6. For a month
		// that starts on a Wednesday, x is 3 with Sunday first and 2 with Monday first.
		int x = cal.get(Calendar.DAY_OF_WEEK);
		x--;
		// week starts on Monday: shift the first column by one day
		if (Global.firstDayOfWeek == 1) x--;
		if (x < 0) x = 6;
		int y = 0;
		// Days go left to right and wrap to the next row after column 6. Six rows always suffice:
		// a 31-day month starting in column 6 ends at cell 37 of 42.
		for (int i = 1; i <= days; i++) {
			calendarView[activeCalendarView].calendarDays[y][x].setVisibility(View.VISIBLE);
			calendarView[activeCalendarView].calendarDays[y][x].setText(i+"");
			calendarView[activeCalendarView].calendarDays[y][x].setTypeface(Typeface.DEFAULT);
			calendarView[activeCalendarView].calendarDays[y][x].setTextSize(13.0f);
			Calendar now = Calendar.getInstance();
			// Today's cell gets a gold tint, multiplied over its background.
			if (i == now.get(Calendar.DAY_OF_MONTH) && now.get(Calendar.MONTH) == month && now.get(Calendar.YEAR) == year)
				calendarView[activeCalendarView].calendarDays[y][x].getBackground().setColorFilter(0xffffd700, PorterDuff.Mode.MULTIPLY);
			x++;
			if (x > 6) {
				x = 0;
				y++;
			}
		}
		
		// Any day whose ministry row has a nonzero count or a nonempty comment is shown bold,
		// larger and orange. The month is passed as the raw Calendar value.
		Cursor db = Database.select("SELECT date FROM ministry WHERE year=" + year + " AND month=" + month + " AND " +
								"(hours>0 OR minutes>0 OR chours>0 OR cminutes>0 OR magazines>0 OR brochures>0 OR " +
								"tracts>0 OR distance>0 OR videoshowings>0 OR books>0 OR videos>0 OR returncalls>0 OR " + 
								"comments!='')");
		while (db.moveToNext()) {
			int d = db.getInt(db.getColumnIndex("date"));
			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 7; j++)
					if (calendarView[activeCalendarView].calendarDays[i][j].getText().equals(d+"") && calendarView[activeCalendarView].calendarDays[i][j].getVisibility() == View.VISIBLE) {
						calendarView[activeCalendarView].calendarDays[i][j].setTypeface(null, Typeface.BOLD);
						calendarView[activeCalendarView].calendarDays[i][j].setTextSize(16.0f);
						calendarView[activeCalendarView].calendarDays[i][j].setTextColor(Color.parseColor("#ffaa00"));
						break;
					}
		}
		db.close();
		
		// The same marking is applied to days with a call that has a nonzero personid and a
		// timestamp other than 9999999999999.
		db = Database.select("SELECT date FROM calls WHERE year=" + year + " AND month=" + month + " AND personid<>0" +
				" AND timestamp<>9999999999999");
		while (db.moveToNext()) {
			int d = db.getInt(db.getColumnIndex("date"));
			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 7; j++)
					if (calendarView[activeCalendarView].calendarDays[i][j].getText().equals(d+"") && calendarView[activeCalendarView].calendarDays[i][j].getVisibility() == View.VISIBLE) {
						calendarView[activeCalendarView].calendarDays[i][j].setTypeface(null, Typeface.BOLD);
						calendarView[activeCalendarView].calendarDays[i][j].setTextSize(16.0f);
						calendarView[activeCalendarView].calendarDays[i][j].setTextColor(Color.parseColor("#ffaa00"));
						break;
					}
		}
		db.close();
	}
	
	public void onResume() {
		super.onResume();
		// Reloading on each resume shows any records changed while the activity was in the
		// background.
		loadMonth();
	}
	
	protected void switchMonth(int step) {
		if (step < 0) {
			viewFlipper.setInAnimation(PickDateActivity.this, R.anim.move_in_from_left);
			viewFlipper.setOutAnimation(PickDateActivity.this, R.anim.move_out_to_right);
		} else {
			viewFlipper.setInAnimation(PickDateActivity.this, R.anim.move_in_from_right);
			viewFlipper.setOutAnimation(PickDateActivity.this, R.anim.move_out_to_left);
		}
		// The page is toggled first, so loadMonth fills the hidden page and showNext then reveals
		// it.
		activeCalendarView = (activeCalendarView + 1) % 2;
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int newMonth = month + step;
		// The wrap sets 11 or 0 directly, which is right for steps of -1 and 1, the only values
		// passed here. For example, January (0) with -1 becomes December (11) of the previous
		// year.
		if (newMonth < 0) {
			year--;
			newMonth = 11;
		}
		if (newMonth > 11) {
			newMonth = 0;
			year++;
		}
		// avoid rolling over into the following month on short months
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, newMonth);
		loadMonth();
		// With two children, showNext always brings in the page that was just filled.
		viewFlipper.showNext();
	}
	
	/**
	 * Consumes every event so that ACTION_UP arrives. A release more than 20 pixels to the right
	 * of the press shows the previous month, and more than 20 to the left shows the next one.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float currentX = event.getX();
			if (currentX - lastX > 20) {
				// fling right
				switchMonth(-1);
			} else if (lastX - currentX > 20) {
				// fling left
				switchMonth(1);
			}
		}
		return true;
	}
}
