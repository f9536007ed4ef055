/*
 * Drives the call list and call screens from the home screen. Helpers insert persons and calls a
 * given number of days back, read the list's first lines joined by semicolons, and build the next
 * activity from the intent the previous one started. The tests cover sort order, the archived
 * filter, a person's own call list, and adding and deleting calls with return-call counting. They
 * also cover stepping through a person's calls, linking and unlinking persons and territories, and
 * moving a call's date.
 */
package myservice.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import myservice.android.activities.*;
import myservice.android.database.Database;
import myservice.android.utilities.CalendarView;
import myservice.android.utilities.PopupMenu;

public class CallTest extends AppTestCase {
    /**
     * `day` is a WHERE clause for today's row; month is zero-based, as `Calendar.MONTH` gives it.
     */
    private final Calendar today = Calendar.getInstance();
    private final String day = " WHERE date=" + today.get(Calendar.DATE) + " AND month=" + today.get(Calendar.MONTH) + " AND year=" + today.get(Calendar.YEAR);

    @Before
    public void settings() {
        // These static settings are fixed here because the expected rows depend on them;
        // `dateFormat` 2 matches the yyyy-MM-dd pattern in `date`.
        Global.showArchived = Global.autoIncrementReturnCalls = false;
        Global.dateFormat = 2;
        Global.selectedId = 0;
    }

    private static long person(String name, int archived) {
        long id = Database.getUniqueRowId("persons");
        Database.execSQL("INSERT INTO persons (personid,name,status,comments,street,houseapartment,townregion,telephone,timestamp,archived)"
                + " VALUES (" + id + ",'" + name + "',0,'','','','','',1," + archived + ")");
        return id;
    }

    /**
     * Person or territory id 0 means none, which the call screen shows as "Not specified".
     */
    private static long call(int daysAgo, long person, long territory) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        long id = Database.getUniqueRowId("calls");
        Database.execSQL("INSERT INTO calls (callid,date,month,year,personid,territoryid,comments,biblestudy,timestamp) VALUES (" + id + ","
                + c.get(Calendar.DATE) + "," + c.get(Calendar.MONTH) + "," + c.get(Calendar.YEAR) + "," + person + "," + territory + ",'',0,1)");
        return id;
    }

    private static String date(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // Today's call is labelled "Today". Format 2 gives yyyy-MM-dd and any other value
        // dd/MM/yyyy, e.g. after a test sets 0.
        return daysAgo == 0 ? "Today" : new SimpleDateFormat(Global.dateFormat == 2 ? "yyyy-MM-dd" : "dd/MM/yyyy").format(c.getTime());
    }

    /**
     * Checks that the intent names the expected class before building that activity from it.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private CallListActivity calls() {
        click(home, R.id.callsButton);
        return next(home);
    }

    private static String rows(Activity a) {
        ListView list = a.findViewById(R.id.callsList);
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.firstLine)).getText() + ";";
        }
        return s;
    }

    /**
     * No row view is passed; the position also serves as the item id.
     */
    private static void tap(Activity a, int list, int position) {
        ((ListView) a.findViewById(list)).performItemClick(null, position, position);
        idle();
    }

    private ActivityController<CallActivity> callScreen(int row) {
        CallListActivity list = calls();
        tap(list, R.id.callsList, row);
        return open(list, CallActivity.class);
    }

    @Test
    public void callListFromHomeSortsNewestOrOldestFirst() {
        long anna = person("Anna", 0);
        call(0, anna, 0);
        call(9, anna, 0);
        call(3, 0, 0);
        CallListActivity list = calls();
        // The default order is newest first. A call without a person shows its date alone, and a
        // call with one shows "name (date)".
        assertEquals("Anna (Today);" + date(3) + ";Anna (" + date(9) + ");", rows(list));
        ((Spinner) list.findViewById(R.id.sort_spinner)).setSelection(1);
        idle();
        assertEquals("Anna (" + date(9) + ");" + date(3) + ";Anna (Today);", rows(list));
    }

    @Test
    public void callListHidesArchivedPersonsUnlessAskedAndShowsOnePersonsCalls() {
        call(1, person("Anna", 0), 0);
        call(2, person("Bert", 1), 0);
        // Archived Bert is hidden. Each `calls()` opens a fresh list, so the changed settings take
        // effect on the second one.
        assertEquals("Anna (" + date(1) + ");", rows(calls()));
        Global.showArchived = true;
        Global.dateFormat = 0;
        assertEquals("Anna (" + date(1) + ");Bert (" + date(2) + ");", rows(calls()));

        click(home, R.id.interestedButton);
        PersonListActivity persons = next(home);
        // Within one person's list, the title carries the name and each row shows only the date.
        tap(persons, R.id.interestedList, 0);
        PersonActivity anna = next(persons);
        click(anna, R.id.callsButton);
        CallListActivity annas = next(anna);
        assertEquals("Calls (Anna)", text(annas, R.id.titleText));
        assertEquals(date(1) + ";", rows(annas));
    }

    @Test
    public void addCallFromListCountsAReturnCallAndDeleteTakesItBack() {
        Global.autoIncrementReturnCalls = true;
        person("Anna", 0);
        long bert = person("Bert", 0);
        CallListActivity list = calls();
        click(list, R.id.addCallButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.personSpinner)).setSelection(1);
        ((CheckBox) dialog.findViewById(R.id.bibleStudyConductedCheckbox)).setChecked(true);
        type(dialog.findViewById(R.id.commentsField), "Psalm 83");
        click(dialog.findViewById(R.id.saveButton));
        assertEquals(bert + "|1|Psalm 83", query("SELECT personid||'|'||biblestudy||'|'||comments FROM calls" + day));
        // With `autoIncrementReturnCalls` on, saving the call sets today's ministry returncalls to
        // 1.
        assertEquals("1", query("SELECT returncalls FROM ministry" + day));
        assertEquals(string(R.string.message_return_calls_incremented), toast());
        assertEquals("Bert (Today);", rows(list));

        ListView calls = list.findViewById(R.id.callsList);
        // The long press opens the popup; its second option, answered Yes, deletes the call and
        // takes the return call back to 0.
        calls.getOnItemLongClickListener().onItemLongClick(calls, calls, 0, 0);
        click(PopupMenu.menuOption2);
        answer(true);
        assertEquals("0", query("SELECT returncalls FROM ministry" + day));
        assertEquals(string(R.string.message_return_calls_reduced), toast());
        assertEquals("", rows(list));
    }

    @Test
    public void addCallWithoutPersonsSaysNoneIsDefined() {
        click(calls(), R.id.addCallButton);
        assertEquals(string(R.string.message_no_interested_defined), toast());
        // With no persons, no dialog is opened at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void callScreenSavesAndStepsThroughThePersonsCallsInDateOrder() {
        long anna = person("Anna", 0);
        call(8, anna, 0);
        call(5, anna, 0);
        long last = call(2, anna, 0);
        call(1, person("Bert", 0), 0);
        // Newest first, the rows are Bert (1 day ago), then Anna at 2, 5 and 8 days ago, so row 2
        // is Anna's call from 5 days ago.
        CallActivity call = callScreen(2).get();
        assertEquals(date(5) + "|Anna", text(call, R.id.dateText) + "|" + text(call, R.id.interestedName));
        // Only one older call exists, so the second press stays on day 8. Of the three next
        // presses, the third stays on day 2, because Bert's call is not among Anna's.
        click(call, R.id.previousButton);
        click(call, R.id.previousButton);
        assertEquals(date(8), text(call, R.id.dateText));
        for (int i = 0; i < 3; i++) click(call, R.id.nextButton);
        assertEquals(date(2), text(call, R.id.dateText));
        type(call.findViewById(R.id.commentsText), "Genesis 1");
        click(call, R.id.bibleStudyConductedCheckbox);
        click(call, R.id.saveButton);
        assertTrue(call.isFinishing());
        assertEquals("1|Genesis 1", query("SELECT biblestudy||'|'||comments FROM calls WHERE callid=" + last));
    }

    @Test
    public void callWithoutPersonPicksOneLinksTheOtherUnlinkedCallsAtItsApartmentAndUnlinksBoth() {
        // Values are territoryid, type, parent and name, making the chain 4→3→2→1 that the call
        // screen shows as apartment, staircase, apartment house and territory.
        for (String r : new String[] {"1,0,0,'North'", "2,3,1,'Main St 5'", "3,4,2,'A'", "4,5,3,'7'"}) {
            Database.execSQL("INSERT INTO territories (territoryid,type,parent,name,comments,completed,timestamp) VALUES (" + r + ",'',0,1)");
        }
        long first = call(1, 0, 4);
        call(2, 0, 4);
        long bert = person("Bert", 0);
        call(3, bert, 4);
        long anna = person("Anna", 0);
        // Row 0 is the newest call, the unlinked one from 1 day ago.
        ActivityController<CallActivity> controller = callScreen(0);
        CallActivity call = controller.get();
        assertEquals("North|Main St 5|A|7", text(call, R.id.territoryName) + "|" + text(call, R.id.apartmentHouseName) + "|"
                + text(call, R.id.staircaseName) + "|" + text(call, R.id.apartmentName));
        click(call, R.id.interestedName);
        PersonListActivity persons = open(call, PersonListActivity.class).get();
        tap(persons, R.id.interestedList, 0);
        assertTrue(persons.isFinishing());
        // Pause and resume bring the picked person back; the Yes answer also links the other
        // unlinked call at the same apartment.
        controller.pause().resume();
        answer(true);
        assertEquals("Anna", text(call, R.id.interestedName));
        // The sum date+31*month+372*year orders calls by date. Newest first, both formerly
        // unlinked calls now have Anna and Bert's call is unchanged.
        assertEquals(anna + "," + anna + "," + bert, query("SELECT group_concat(personid) FROM (SELECT personid FROM calls ORDER BY date+31*month+372*year DESC)"));

        // Long-pressing the person icon, then the staircase, and answering Yes each time clears
        // the person and the territory.
        call.findViewById(R.id.personIcon).performLongClick();
        answer(true);
        call.findViewById(R.id.staircaseName).performLongClick();
        answer(true);
        assertEquals("0|0", query("SELECT personid||'|'||territoryid FROM calls WHERE callid=" + first));
        assertEquals("Not specified|Not specified", text(call, R.id.interestedName) + "|" + text(call, R.id.territoryName));
        assertEquals(View.GONE, call.findViewById(R.id.apartmentSection).getVisibility());
    }

    @Test
    public void callDateMovesToThePickedDayOpensThatDaysMinistryAndDeletes() {
        call(0, person("Anna", 0), 0);
        ActivityController<CallActivity> controller = callScreen(0);
        CallActivity call = controller.get();
        call.findViewById(R.id.dateText).performLongClick();
        answer(true);
        PickDateActivity pick = open(call, PickDateActivity.class).get();
        for (Button[] week : ((CalendarView) pick.findViewById(R.id.calendarView1)).calendarDays)
            for (Button b : week)
                if (b.isShown() && b.getText().toString().equals("1"))
                    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        assertTrue(pick.isFinishing());
        controller.pause().resume();
        // Day 1 of this month is today's date minus one day ago; e.g. on the 14th, 13 days ago.
        String first = date(today.get(Calendar.DATE) - 1);
        assertEquals(first, text(call, R.id.dateText));

        // Tapping the date opens the ministry details of the call's new day.
        click(call, R.id.dateText);
        assertEquals("Ministry details (" + first + ")", text(open(call, MinistryDetailsActivity.class).get(), R.id.titleText));

        click(call, R.id.deleteButton);
        answer(true);
        assertTrue(call.isFinishing());
        // Deleting keeps the row and sets its timestamp to the deleted marker; it is the only
        // call, so the query reads it.
        assertEquals(Global.TIMESTAMP_DELETED + "", query("SELECT timestamp FROM calls"));
    }
}
