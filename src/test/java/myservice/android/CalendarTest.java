/*
 * Drives the calendar home screen: the current month's title and today's highlight, tapping a day
 * to open and save its ministry figures, and bold days for stored data. It also covers changing
 * month by buttons, swipes and a tap on the title, and how the grid shifts when Monday is the
 * first day. The helpers read the day buttons of whichever month view the flipper shows, and the
 * touch helper simulates taps and swipes.
 */
package myservice.android;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;

import org.junit.Test;

import myservice.android.activities.MinistryDetailsActivity;
import myservice.android.database.Database;
import myservice.android.utilities.CalendarView;

public class CalendarTest extends AppTestCase {

    /** The day buttons of the month on show. */
    private Button[][] grid() {
        // The flipper holds more than one month view, and only the current one is on screen.
        return ((CalendarView) ((ViewFlipper) home.findViewById(R.id.viewFlipper)).getCurrentView()).calendarDays;
    }

    /**
     * Invisible buttons are skipped because they fill the grid cells outside the month. The result
     * is null for a day the month lacks, as the check on `last + 1` relies on.
     */
    private Button day(int d) {
        for (Button[] row : grid())
            for (Button b : row)
                if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals("" + d)) return b;
        return null;
    }

    /** A finger put down at downX and lifted at upX, as the day buttons' touch listener reads it. */
    private static void touch(View v, float downX, float upX) {
        // Same y, 50 ms apart. Equal x counts as a tap; 10 to 100 moves back a month and 100 to 10
        // moves forward, as the month test asserts.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, upX, 5, 0));
        idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String name(Calendar c) {
        return Global.monthNames[c.get(MONTH)] + " " + c.get(YEAR);
    }

    private boolean bold(int d) {
        return day(d).getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void tappingADayOpensItsMinistryAndItsSavedFiguresShowBold() {
        Calendar now = Calendar.getInstance();
        assertEquals(name(now), text(R.id.selectedMonth));
        // Among the visible day buttons, only today's has a color filter on its background.
        for (Button[] row : grid())
            for (Button b : row)
                if (b.getVisibility() == View.VISIBLE)
                    assertEquals(b.getText().equals("" + now.get(DAY_OF_MONTH)),
                            ((NinePatchDrawable) b.getBackground().getCurrent()).getPaint().getColorFilter() != null);

        touch(day(15), 10, 10);
        MinistryDetailsActivity details = next(home);
        assertTrue(((TextView) details.findViewById(R.id.titleText)).getText().toString()
                .endsWith("(" + Global.getFormattedDate(now.get(YEAR), now.get(MONTH), 15) + ")"));
        // Pressing the more button gives the day a figure to save, which is what later makes day
        // 15 bold.
        click(details.findViewById(R.id.magazineSelector).findViewById(R.id.moreButton));
        click(details, R.id.saveButton);
        assertTrue(details.isFinishing());

        // `onResume` is called directly so the grid is redrawn after returning from the details
        // screen.
        home.onResume();
        assertTrue(bold(15));
        assertTrue(!bold(16));
    }

    @Test
    public void buttonsSwipesAndTheTitleChangeMonthAcrossYearEnds() {
        Calendar c = Calendar.getInstance();
        c.set(DAY_OF_MONTH, 1);
        // The loop runs month+1 times, so it always ends on the previous December; from March
        // (month 2), three clicks reach December.
        for (int k = c.get(MONTH); k >= 0; k--) {
            click(home, R.id.previousButton);
            c.add(MONTH, -1);
            assertEquals(name(c), text(R.id.selectedMonth));
        }
        assertEquals(Calendar.DECEMBER, c.get(MONTH));
        // Thirteen steps from December land on January two years later, crossing the year end
        // forward.
        for (int k = 0; k < 13; k++) {
            click(home, R.id.nextButton);
            c.add(MONTH, 1);
            assertEquals(name(c), text(R.id.selectedMonth));
        }
        assertEquals(Calendar.JANUARY, c.get(MONTH));
        touch(day(1), 10, 100);
        c.add(MONTH, -1);
        assertEquals(name(c), text(R.id.selectedMonth));
        touch(day(1), 100, 10);
        touch(day(1), 100, 10);
        c.add(MONTH, 2);
        assertEquals(name(c), text(R.id.selectedMonth));
        // Swipes that start on a day button change the month without opening that day.
        assertNull(shadowOf(home).getNextStartedActivity());

        click(home.findViewById(R.id.selectedMonth));
        assertEquals(name(Calendar.getInstance()), text(R.id.selectedMonth));
    }

    @Test
    public void daysWithFiguresOrACallWithAPersonAreBold() {
        Calendar now = Calendar.getInstance();
        String when = "," + now.get(MONTH) + "," + now.get(YEAR) + ",";
        String ministry = "INSERT INTO ministry (date,month,year,hours,minutes,chours,cminutes,magazines,brochures,tracts,"
                + "videos,books,videoshowings,distance,returncalls,comments,timestamp) VALUES (";
        // Column order is the 12 figures, then comments, then timestamp. Day 3 has all zeros and
        // an empty comment, day 4 only a comment, and day 5 only returncalls=2.
        Database.execSQL(ministry + "3" + when + "0,0,0,0,0,0,0,0,0,0,0,0,'',1)");
        Database.execSQL(ministry + "4" + when + "0,0,0,0,0,0,0,0,0,0,0,0,'x',1)");
        Database.execSQL(ministry + "5" + when + "0,0,0,0,0,0,0,0,0,0,0,2,'',1)");
        String call = "INSERT INTO calls (callid,date,month,year,personid,territoryid,comments,biblestudy,timestamp) VALUES (";
        // Day 6 has a call with person 7, day 7 a call with only a territory, and day 8 person 7
        // with a deleted timestamp; only day 6 should be bold.
        Database.execSQL(call + "1,6" + when + "7,0,'',0,1)");
        Database.execSQL(call + "2,7" + when + "0,3,'',0,1)");
        Database.execSQL(call + "3,8" + when + "7,0,'',0," + Global.TIMESTAMP_DELETED + ")");
        // Tapping the title reloads the current month, so the rows inserted above are read.
        click(home.findViewById(R.id.selectedMonth));

        boolean[] expected = {false, true, true, true, false, false};
        for (int d = 3; d <= 8; d++) assertEquals("day " + d, expected[d - 3], bold(d));
        click(home, R.id.nextButton);
        // Data is tied to its month, so the same day numbers in the next month are not bold.
        assertTrue(!bold(5) && !bold(6));
    }

    @Test
    public void mondayAsFirstDayShiftsTheGridAndTheDayLabels() {
        for (int first = 0; first < 2; first++) {
            Global.firstDayOfWeek = first;
            click(home.findViewById(R.id.selectedMonth));
            assertEquals(string(first == 0 ? R.string.label_sun : R.string.label_mon), text(R.id.dayLabel0));
            assertEquals(string(first == 0 ? R.string.label_sat : R.string.label_sun), text(R.id.dayLabel6));
            Calendar c = Calendar.getInstance();
            c.set(DAY_OF_MONTH, 1);
            for (int k = 0; k < 12; k++) { // the first days of a year's months fall on all seven weekdays
                // `DAY_OF_WEEK` is 1 for Sunday. With Sunday first, Sunday gives (1+6-0)%7=0; with
                // Monday first, Monday gives (2+6-1)%7=0 and Sunday 6.
                assertSame(grid()[0][(c.get(DAY_OF_WEEK) + 6 - first) % 7], day(1));
                int last = c.getActualMaximum(DAY_OF_MONTH);
                assertTrue(day(last) != null && day(last + 1) == null);
                click(home, R.id.nextButton);
                c.add(MONTH, 1);
            }
        }
    }
}
