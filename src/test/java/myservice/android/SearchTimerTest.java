/*
 * Covers the search dialog and its results screen, then the timer. Search tests seed persons,
 * calls, territories and publications and swap Robolectric's AsyncTask executor for a paused one.
 * Search work then waits until finishSearch runs it and idles the main looper. Each group's count
 * is read from its label. Timer tests move the main-looper clock with passTime, open the timer as
 * a visible window, and read the result from today's ministry row or the timerstart setting.
 */
package myservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewRootImpl;
import android.widget.CheckBox;
import android.widget.LinearLayout;


import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import myservice.android.activities.CallActivity;
import myservice.android.activities.SearchResultsActivity;
import myservice.android.activities.TimerActivity;
import myservice.android.database.Database;
import myservice.android.utilities.ListRow;

public class SearchTimerTest extends AppTestCase {
    /**
     * Holds AsyncTask work, once addSearchData installs it, until runAll executes it.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    private void addSearchData() {
        long now = Global.getTimeStamp();
        String person = "INSERT INTO persons (personid,name,status,comments,street,houseapartment,townregion,telephone,timestamp,archived) VALUES ";
        Database.execSQL(person + "(1,'Anna Lake',0,'','Hill Road','','',''," + now + ",0)");
        // Bob Hill is archived (last value 1), so he and his call count only when archived rows
        // are shown.
        Database.execSQL(person + "(2,'Bob Hill',0,'','','','',''," + now + ",1)");
        String call = "INSERT INTO calls (callid,date,month,year,personid,territoryid,comments,biblestudy,timestamp) VALUES ";
        Database.execSQL(call + "(1,3,4,2020,1,0,'talked on the hill',0," + now + ")");
        Database.execSQL(call + "(2,4,4,2020,2,0,'hill again',0," + now + ")");
        // Call 3 belongs to no person and has no matching word.
        Database.execSQL(call + "(3,5,4,2020,0,0,'nothing',0," + now + ")");
        String territory = "INSERT INTO territories (territoryid,type,parent,name,comments,completed,timestamp,archived) VALUES ";
        Database.execSQL(territory + "(1,0,0,'Hillside','',0," + now + ",0)");
        // North matches only through its upper-case comment, so the search is expected to ignore
        // case.
        Database.execSQL(territory + "(2,0,0,'North','near the HILL',0," + now + ",0)");
        Database.execSQL("INSERT INTO publications (publicationid,title,type,timestamp,archived) VALUES (1,'Hill book',1," + now + ",0)");
        Database.execSQL("INSERT INTO publications (publicationid,title,type,timestamp,archived) VALUES (2,'Other',1," + now + ",0)");
        // From here on each AsyncTask queues on background instead of running, so a test must call
        // finishSearch to get results.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Fills the search dialog shown last: ticks the boxes whose state differs from {@code ticks}, types the word, searches. */
    private Dialog search(String word, boolean... ticks) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Box order is calls, interested, territories, publications, matching the order of ticks,
        // which needs at least four values.
        int[] boxes = {R.id.callsCheckbox, R.id.interestedCheckbox, R.id.territoriesCheckbox, R.id.publicationsCheckbox};
        for (int i = 0; i < 4; i++) {
            if (((CheckBox) dialog.findViewById(boxes[i])).isChecked() != ticks[i]) {
                click(dialog.findViewById(boxes[i]));
            }
        }
        type(dialog.findViewById(R.id.searchString), word);
        click(dialog.findViewById(R.id.searchButton));
        return dialog;
    }

    private void finishSearch() {
        // Runs the queued search, then idles so the results it posts to the main thread reach the
        // screen.
        background.runAll();
        idle();
    }

    private static String count(int label, int n) {
        return string(label) + " (" + n + ")";
    }

    @Test
    public void searchFromHomeFindsTheWordInEveryGroupAndOpensAResult() {
        Global.showArchived = false;
        addSearchData();
        click(home, R.id.searchButton);
        // With no box ticked the dialog stays open and shows only a toast.
        Dialog dialog = search("x", false, false, false, false);
        assertEquals(string(R.string.message_search_no_checkboxes), toast());
        assertTrue(dialog.isShowing());

        // The word is typed with quotes and a percent sign, and the title is expected to end in
        // ('Hill'), so those characters are removed before searching.
        search("'Hi%ll'", true, true, true, true);
        assertFalse(dialog.isShowing());
        SearchResultsActivity results = next(home);
        finishSearch();

        assertTrue(text(results, R.id.titleText).endsWith("('Hill')"));
        assertEquals(count(R.string.label_search_calls, 1), text(results, R.id.callsLabel));
        assertEquals(count(R.string.label_search_interested, 1), text(results, R.id.personsLabel));
        // Hillside matches by name and North by comment; Bob and his call stay out because he is
        // archived.
        assertEquals(count(R.string.label_search_territories, 2), text(results, R.id.territoriesLabel));
        assertEquals(count(R.string.label_search_publications, 1), text(results, R.id.publicationsLabel));
        LinearLayout calls = (LinearLayout) results.findViewById(R.id.callsResults);
        assertFalse(calls.isShown());
        click(results, R.id.callsIcon);
        assertTrue(calls.isShown());
        // The child at index 1 is the matching call row; clicking it opens CallActivity with
        // call_id 1.
        ListRow row = (ListRow) calls.getChildAt(1);
        assertEquals("talked on the hill", row.secondLine.getText().toString());
        click(row);
        Intent opened = shadowOf(results).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1L, opened.getLongExtra("call_id", 0));
        click(results, R.id.callsIcon);
        assertFalse(calls.isShown());
    }

    @Test
    public void archivedShownOnRequestEmptyWordFindsAllAndNewSearchUsesNewCriteria() {
        Global.showArchived = true;
        addSearchData();
        click(home, R.id.searchButton);
        search("hill", true, true, false, false);
        SearchResultsActivity results = next(home);
        finishSearch();
        assertEquals(count(R.string.label_search_calls, 2), text(results, R.id.callsLabel));
        assertEquals(count(R.string.label_search_interested, 2), text(results, R.id.personsLabel));
        assertFalse(results.findViewById(R.id.territoriesLabel).isShown());

        click(results, R.id.newSearchButton);
        // An empty word finds every row of the ticked groups: both persons, territories and
        // publications, while the unticked calls group hides its label.
        search("", false, true, true, true);
        finishSearch();
        assertFalse(results.findViewById(R.id.callsLabel).isShown());
        assertEquals(count(R.string.label_search_interested, 2), text(results, R.id.personsLabel));
        assertEquals(count(R.string.label_search_territories, 2), text(results, R.id.territoriesLabel));
        assertEquals(count(R.string.label_search_publications, 2), text(results, R.id.publicationsLabel));

        click(results, R.id.newSearchButton);
        search("zzz", false, false, false, true);
        finishSearch();
        assertEquals(count(R.string.label_search_publications, 0), text(results, R.id.publicationsLabel));
        // A group with no matches keeps its results hidden even when its icon is clicked.
        click(results, R.id.publicationsIcon);
        assertFalse(results.findViewById(R.id.publicationsResults).isShown());
    }

    // ---- Timer ----

    private static void passTime(Duration time) {
        // Advances Robolectric's main-looper clock by time, running everything posted to run
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Opens the timer from the home screen, its window shown as the window manager shows it on a device. */
    private ActivityController<TimerActivity> openTimer() {
        click(home, R.id.timerButton);
        // Builds the timer from the intent the home screen just started, so it receives whatever
        // extras home put there.
        ActivityController<TimerActivity> timer =
                Robolectric.buildActivity(TimerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ((ViewRootImpl) timer.get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        idle();
        return timer;
    }

    private static String today(String columns) {
        Calendar now = Calendar.getInstance();
        // query returns null when today has no ministry row, which the reset test relies on.
        return query("SELECT " + columns + " FROM ministry WHERE year=" + now.get(Calendar.YEAR) + " AND month="
                + now.get(Calendar.MONTH) + " AND date=" + now.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void timerKeepsRunningWhileAwayAndSavesToTodaysMinistry() {
        Global.roundDownTimer = false;
        passTime(Duration.ofHours(1));
        ActivityController<TimerActivity> timer = openTimer();
        click(timer.get(), R.id.startStopButton);
        assertEquals(string(R.string.button_stop), text(timer.get(), R.id.startStopButton));
        passTime(Duration.ofMinutes(40));
        // Leaving and destroying the timer while it runs keeps a non-zero timerstart in settings,
        // and home then shows the animated timer background.
        timer.get().onBackPressed();
        timer.pause().stop().destroy();
        assertFalse("0".equals(query("SELECT value FROM settings WHERE name='timerstart'")));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        assertEquals(R.drawable.timer_animation,
                shadowOf(home.findViewById(R.id.timerButton).getBackground()).getCreatedFromResId());

        timer = openTimer();
        // The second timer picks the stored start back up: 40 min before plus 10 min 30 s now
        // reads 00:50:.
        passTime(Duration.ofMinutes(10).plusSeconds(30));
        assertEquals("00:50:", text(timer.get(), R.id.timer).substring(0, 6));
        click(timer.get(), R.id.startStopButton);
        assertEquals(string(R.string.button_resume), text(timer.get(), R.id.startStopButton));
        // Stopping stores timerstart 0, so the 30 minutes that pass next are not counted.
        assertEquals("0", query("SELECT value FROM settings WHERE name='timerstart'"));
        passTime(Duration.ofMinutes(30));
        click(timer.get(), R.id.startStopButton);
        passTime(Duration.ofMinutes(22).plusSeconds(30));
        click(timer.get(), R.id.startStopButton);
        assertEquals("01:12:", text(timer.get(), R.id.timer).substring(0, 6));
        click(timer.get(), R.id.saveButton);
        assertEquals(string(R.string.message_time_added), toast());
        // With roundDownTimer off, the time is saved to today's row as 1 h 12 min.
        assertEquals("1:12", today("hours||':'||minutes"));
        assertTrue(timer.get().isFinishing());
    }

    @Test
    public void saveRoundsDownCarriesMinutesAndAddsNothingUnderFiveMinutes() {
        Global.roundDownTimer = true;
        passTime(Duration.ofHours(1));
        Calendar now = Calendar.getInstance();
        // Today's row starts at 2 h 58 min with 1 magazine.
        Database.execSQL("INSERT INTO ministry (date,month,year,hours,minutes,chours,cminutes,magazines,brochures,tracts,videos,books,videoshowings,distance,returncalls,comments,timestamp) VALUES ("
                + now.get(Calendar.DAY_OF_MONTH) + "," + now.get(Calendar.MONTH) + "," + now.get(Calendar.YEAR) + ",2,58,0,0,1,0,0,0,0,0,0,0,''," + Global.getTimeStamp() + ")");
        TimerActivity timer = openTimer().get();
        // Each increase adds 5 minutes, as the adjust test's three ups and one down to 00:10:00
        // show; 5 min + 4 min 30 s = 9 min 30 s rounds down to 5 min, and 2 h 58 + 5 min carries
        // to 3 h 3, with magazines left at 1.
        click(timer, R.id.increaseButton);
        click(timer, R.id.startStopButton);
        passTime(Duration.ofMinutes(4).plusSeconds(30));
        click(timer, R.id.startStopButton);
        click(timer, R.id.saveButton);
        assertEquals("3:3:1", today("hours||':'||minutes||':'||magazines"));

        timer = openTimer().get();
        click(timer, R.id.startStopButton);
        // A fresh timer runs only 4 min 30 s, which rounds down to zero, so nothing is added and
        // the not-added toast appears, yet the timer still finishes.
        passTime(Duration.ofMinutes(4).plusSeconds(30));
        click(timer, R.id.startStopButton);
        click(timer, R.id.saveButton);
        assertEquals(string(R.string.message_time_not_added), toast());
        assertEquals("3:3", today("hours||':'||minutes"));
        assertTrue(timer.isFinishing());
    }

    @Test
    public void adjustingStopsAtZeroResetClearsAndBackWithTimeAsksToSave() {
        Global.roundDownTimer = true;
        TimerActivity timer = openTimer().get();
        // Decreasing from zero stays at 00:00:00.
        click(timer, R.id.decreaseButton);
        assertEquals("00:00:00", text(timer, R.id.timer));
        click(timer, R.id.increaseButton);
        click(timer, R.id.increaseButton);
        click(timer, R.id.increaseButton);
        click(timer, R.id.decreaseButton);
        assertEquals("00:10:00", text(timer, R.id.timer));
        click(timer, R.id.resetButton);
        assertEquals("00:00:00", text(timer, R.id.timer));
        // With no time on the clock, back finishes at once; with time on it, back first asks
        // whether to save.
        timer.onBackPressed();
        assertTrue(timer.isFinishing());

        timer = openTimer().get();
        click(timer, R.id.increaseButton);
        timer.onBackPressed();
        assertFalse(timer.isFinishing());
        // Declining finishes without writing any ministry row for today.
        answer(false);
        assertTrue(timer.isFinishing());
        assertNull(today("hours"));

        timer = openTimer().get();
        click(timer, R.id.increaseButton);
        click(timer, R.id.increaseButton);
        timer.onBackPressed();
        // Accepting saves the 10 minutes into a new row for today.
        answer(true);
        assertEquals("0:10", today("hours||':'||minutes"));
        assertTrue(timer.isFinishing());
    }
}
