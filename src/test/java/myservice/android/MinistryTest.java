/*
 * Robolectric tests of the ministry day screen reached by tapping day 10 on the home screen's
 * calendar: its time and counter selectors, the rows shown by settings, the save prompt on back,
 * and the calls of the day. The helpers work each selector widget through its inner views: the
 * more and less buttons, and the number and time dialogs opened by tapping the value. Saved data
 * is read back from the ministry and calls tables for day 10 of the current month.
 */
package myservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import myservice.android.activities.CallActivity;
import myservice.android.activities.MinistryDetailsActivity;
import myservice.android.database.Database;
import myservice.android.utilities.CalendarView;
import myservice.android.utilities.ListRow;
import myservice.android.utilities.PopupMenu;

public class MinistryTest extends AppTestCase {
    /**
     * Query tail for the ministry row of day 10; month and year are left free because each test
     * works in the current month.
     */
    private static final String DAY = " FROM ministry WHERE date=10";

    /** Touches day 10 of the month on the home screen and opens the screen it starts. */
    private MinistryDetailsActivity open() {
        // Scans the calendar page the flipper shows; only a visible button labelled 10 is touched,
        // so a hidden cell with that text is skipped.
        for (Button[] row : ((CalendarView) ((ViewFlipper) home.findViewById(R.id.viewFlipper)).getCurrentView()).calendarDays)
            for (Button b : row)
                if (b.getVisibility() == View.VISIBLE && b.getText().toString().equals("10")) {
                    // A down and an up event 50 ms apart make a tap through the button's touch
                    // handling rather than a performClick.
                    b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
                    b.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
                }
        // next returns the activity the tap started.
        return next(home);
    }

    /**
     * Reads the text a selector shows, such as 00:15 for time or 2 for a counter.
     */
    private static String value(Activity a, int selector) {
        return ((TextView) a.findViewById(selector).findViewById(R.id.selectorValue)).getText().toString();
    }

    private static void press(Activity a, int selector, int button, int times) {
        for (int k = 0; k < times; k++) click(a.findViewById(selector).findViewById(button));
    }

    /** Opens the time dialog, rolls each picker to a row and lets go (it snaps), then presses Set. */
    private static void pick(Activity a, int hours, int minutes) {
        click(a.findViewById(R.id.ministryTimeSelector).findViewById(R.id.selectorValue));
        Dialog dialog = ShadowDialog.getLatestDialog();
        roll(dialog.findViewById(R.id.hoursPicker), hours);
        roll(dialog.findViewById(R.id.minutesPicker), minutes);
        click(dialog.findViewById(R.id.setButton));
    }

    /**
     * Scrolls a picker so the wanted row sits a third of its height past the top, for example row
     * 13 with 30 px rows lands at 400, then releases so the picker snaps to it; ScrollView clamps
     * scrolling at the end, so a row past the last one picks the last.
     */
    private static void roll(View picker, int row) {
        ScrollView scroll = picker.findViewById(R.id.scroll);
        int height = ((ViewGroup) scroll.getChildAt(0)).getChildAt(0).getHeight();
        // A zero height would mean the dialog has not been laid out, and every row would map to 0.
        assertTrue(height > 0);
        scroll.scrollTo(0, row * height + height / 3);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Advancing the main looper 250 ms lets delayed work after the release run before the next
        // picker or Set is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /**
     * Types text into the number dialog and confirms it, so tests can check how bad text is read.
     */
    private static void setNumber(Activity a, int selector, String text) {
        click(a.findViewById(selector).findViewById(R.id.selectorValue));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.number), text);
        click(dialog.findViewById(R.id.setButton));
    }

    /**
     * Inserts an active person with the current timestamp, which the call dialog's person spinner
     * then lists.
     */
    private static void person(int id, String name) {
        Database.execSQL("INSERT INTO persons (personid,name,status,comments,street,houseapartment,townregion,telephone,"
                + "timestamp,archived) VALUES (" + id + ",'" + name + "',0,'','','','',''," + Global.getTimeStamp() + ",0)");
    }

    @Test
    public void savingADayWritesItsRowAndASecondVisitUpdatesIt() {
        MinistryDetailsActivity details = open();
        // Three presses of 5 minutes give 0:15, stored as hours 0 and minutes 15.
        press(details, R.id.ministryTimeSelector, R.id.moreButton, 3);
        press(details, R.id.magazineSelector, R.id.moreButton, 2);
        type(details.findViewById(R.id.commentsText), "door to door");
        click(details, R.id.saveButton);
        assertTrue(details.isFinishing());
        Calendar now = Calendar.getInstance();
        // The month is stored as Calendar.MONTH counts it, from 0.
        assertEquals("0:15 2 door to door " + now.get(Calendar.MONTH) + "/" + now.get(Calendar.YEAR),
                query("SELECT hours||':'||minutes||' '||magazines||' '||comments||' '||month||'/'||year" + DAY));

        // Reopening loads the saved row into the selectors.
        details = open();
        assertEquals("00:15", value(details, R.id.ministryTimeSelector));
        assertEquals("2", value(details, R.id.magazineSelector));
        press(details, R.id.bookSelector, R.id.moreButton, 1);
        click(details, R.id.saveButton);
        // COUNT 1 shows the second save updated the existing row, keeping magazines 2 and adding
        // books 1.
        assertEquals("1 1 2", query("SELECT COUNT(*)||' '||MAX(books)||' '||MAX(magazines)" + DAY));
    }

    @Test
    public void timeStepsByFiveWithinADayAndIsSetByThePickers() {
        MinistryDetailsActivity details = open();
        // Less at 00:00 stays there.
        press(details, R.id.ministryTimeSelector, R.id.lessButton, 1);
        assertEquals("00:00", value(details, R.id.ministryTimeSelector));
        pick(details, 0, 13);
        // From 0:13, less drops to the lower multiple of 5, 00:10, not to 00:08.
        press(details, R.id.ministryTimeSelector, R.id.lessButton, 1);
        assertEquals("00:10", value(details, R.id.ministryTimeSelector));
        pick(details, 0, 3);
        // From 0:03 the lower multiple of 5 is 00:00.
        press(details, R.id.ministryTimeSelector, R.id.lessButton, 1);
        assertEquals("00:00", value(details, R.id.ministryTimeSelector));
        pick(details, 23, 99); // the last minute row
        assertEquals("23:59", value(details, R.id.ministryTimeSelector));
        // From 23:59 two presses stop at 24:00, the most a day allows.
        press(details, R.id.ministryTimeSelector, R.id.moreButton, 2);
        assertEquals("24:00", value(details, R.id.ministryTimeSelector));
        press(details, R.id.ministryTimeSelector, R.id.lessButton, 1);
        // One step back from 24:00 is 23:55.
        assertEquals("23:55", value(details, R.id.ministryTimeSelector));
        // Rolling both pickers past their ends still gives 24:00, so the cap holds for picked
        // times too.
        pick(details, 99, 99); // the last rows
        assertEquals("24:00", value(details, R.id.ministryTimeSelector));
    }

    @Test
    public void countersStayAtZeroOrAboveAndTakeTypedNumbers() {
        MinistryDetailsActivity details = open();
        // Less at 0 stays 0.
        press(details, R.id.tractSelector, R.id.lessButton, 1);
        assertEquals("0", value(details, R.id.tractSelector));
        press(details, R.id.tractSelector, R.id.moreButton, 2);
        press(details, R.id.tractSelector, R.id.lessButton, 1);
        assertEquals("1", value(details, R.id.tractSelector));
        // Each pair is typed text and the count expected: non-numeric, empty and negative text all
        // give 0.
        String[][] typed = {{"12", "12"}, {"abc", "0"}, {"", "0"}, {"-3", "0"}};
        for (String[] t : typed) {
            setNumber(details, R.id.tractSelector, t[0]);
            // The typed text is the failure message, naming the case that broke.
            assertEquals(t[0], t[1], value(details, R.id.tractSelector));
        }
    }

    @Test
    public void creditTimeVideosAndDistanceRowsShowOnlyWhenTheirSettingIsOn() {
        int[] rows = {R.id.creditTimeRow, R.id.videosRow, R.id.distanceRow};
        // on = -1 turns every setting off; 0, 1 and 2 each turn on only the row with that index.
        for (int on = -1; on < 3; on++) {
            Global.trackCreditTime = on == 0;
            Global.showSignLanguageVideos = on == 1;
            Global.showDistance = on == 2;
            MinistryDetailsActivity details = open();
            for (int k = 0; k < 3; k++)
                assertEquals(k == on ? View.VISIBLE : View.GONE, details.findViewById(rows[k]).getVisibility());
        }
    }

    @Test
    public void backAfterAChangeAsksToSave() {
        MinistryDetailsActivity details = open();
        // Without a change, back finishes at once and no dialog is shown.
        details.onBackPressed();
        assertTrue(details.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        details = open();
        press(details, R.id.brochureSelector, R.id.moreButton, 1);
        details.onBackPressed();
        // Declining finishes the screen without writing a row, so the query finds none.
        answer(false);
        assertTrue(details.isFinishing());
        assertNull(query("SELECT brochures" + DAY));

        details = open();
        press(details, R.id.brochureSelector, R.id.moreButton, 1);
        details.onBackPressed();
        assertEquals(string(R.string.message_save_changes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Accepting saves the changed brochures before finishing.
        answer(true);
        assertTrue(details.isFinishing());
        assertEquals("1", query("SELECT brochures" + DAY));
    }

    @Test
    public void aCallOfTheDayIsAddedListedModifiedAndDeleted() {
        // With auto-increment on, adding a call raises the day's calls count.
        Global.autoIncrementReturnCalls = true;
        person(5, "Ann");
        person(6, "Bob");
        MinistryDetailsActivity details = open();
        click(details, R.id.addCallButton);
        // Spinner index 1, chosen next, is Bob, personid 6, as the stored call confirms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.personSpinner)).setSelection(1);
        click(dialog.findViewById(R.id.bibleStudyConductedCheckbox));
        type(dialog.findViewById(R.id.commentsField), "read a chapter");
        click(dialog.findViewById(R.id.saveButton));
        // Save closes the dialog.
        assertTrue(!dialog.isShowing());
        assertEquals("1", value(details, R.id.callsSelector));
        assertEquals("6 1 read a chapter", query("SELECT personid||' '||biblestudy||' '||comments FROM calls WHERE date=10"));

        ViewGroup list = details.findViewById(R.id.callList);
        ListRow row = (ListRow) list.getChildAt(0);
        assertEquals("Bob", row.firstLine.getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.noCallsMessage).getVisibility());
        row.performLongClick();
        // A long press opens the row's menu headed with the person's name; option 1 opens that
        // call in CallActivity.
        assertEquals("Bob", PopupMenu.menuHeading.getText().toString());
        click(PopupMenu.menuOption1);
        CallActivity call = next(details);
        assertEquals("Bob", ((TextView) call.findViewById(R.id.interestedName)).getText().toString());
        assertEquals("read a chapter", ((TextView) call.findViewById(R.id.commentsText)).getText().toString());

        row.performLongClick();
        // Option 2 asks for confirmation before deleting.
        click(PopupMenu.menuOption2);
        assertEquals(string(R.string.message_delete_call_confirmation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(true);
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, details.findViewById(R.id.noCallsMessage).getVisibility());
        assertEquals("0", value(details, R.id.callsSelector));
        // The deleted call stays with the deleted timestamp, so no row with any other timestamp
        // remains, and the count is back to 0.
        assertNull(query("SELECT callid FROM calls WHERE timestamp<>" + Global.TIMESTAMP_DELETED));
    }

    @Test
    public void noPersonsMeansNoCallDialogAndWithoutAutoIncrementTheCounterStays() {
        MinistryDetailsActivity details = open();
        Dialog before = ShadowDialog.getLatestDialog();
        // With no persons, Add call shows a toast and opens no dialog, so the latest dialog is
        // still the one from before.
        click(details, R.id.addCallButton);
        assertEquals(string(R.string.message_no_interested_defined), toast());
        assertSame(before, ShadowDialog.getLatestDialog());

        Global.autoIncrementReturnCalls = false;
        person(5, "Ann");
        // With auto-increment off, the count set by hand stays 2 through both adding and deleting
        // a call.
        press(details, R.id.callsSelector, R.id.moreButton, 2);
        click(details, R.id.addCallButton);
        // The only person is selected by default, so the call is saved for personid 5.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.saveButton));
        assertEquals("5", query("SELECT personid FROM calls"));
        assertEquals("2", value(details, R.id.callsSelector));
        ((ViewGroup) details.findViewById(R.id.callList)).getChildAt(0).performLongClick();
        click(PopupMenu.menuOption2);
        answer(true);
        assertEquals("2", value(details, R.id.callsSelector));
    }
}
