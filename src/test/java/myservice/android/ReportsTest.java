/*
 * Checks the reports screen: its month, year and graph tabs, the totals they compute from the
 * ministry and calls tables, sending a month report by e-mail, and the drawn graph lines. Tests
 * seed rows with the ministry and call helpers and open the reports screen from home. Each one
 * starts a tab's activity from the intent its TabHost holds. Expected values are worked out from
 * the seeded numbers. The graph test renders the graph view into a bitmap and finds each series by
 * its exact colour.
 */
package myservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import myservice.android.activities.CustomizeGraphsActivity;
import myservice.android.activities.ReportsActivity;
import myservice.android.activities.ReportsGraphsActivity;
import myservice.android.activities.ReportsMonthActivity;
import myservice.android.activities.ReportsYearActivity;
import myservice.android.database.Database;

public class ReportsTest extends AppTestCase {
    /**
     * Captured once per test instance; year and month are not final because the first test steps
     * them back to match the home screen's month.
     */
    private final Calendar now = Calendar.getInstance();
    private int year = now.get(Calendar.YEAR);
    private int month = now.get(Calendar.MONTH);

    /** A ministry row as MinistryDetailsActivity saves it. */
    private static void ministry(int year, int month, int date, int hours, int minutes, int... counts) {
        // Pads counts with zeros to the ten count columns, chours through returncalls, so
        // ministry(y, m, 1, 1, 45, 0, 0, 9) records 9 magazines; more than ten counts make
        // arraycopy throw.
        int[] c = new int[10];
        System.arraycopy(counts, 0, c, 0, counts.length);
        Database.execSQL("INSERT INTO ministry (date,month,year,hours,minutes,chours,cminutes,magazines,brochures,tracts,videos,books,videoshowings,distance,returncalls,comments,timestamp) VALUES ("
                + date + "," + month + "," + year + "," + hours + "," + minutes + "," + c[0] + "," + c[1] + "," + c[2] + "," + c[3] + "," + c[4] + ","
                + c[5] + "," + c[6] + "," + c[7] + "," + c[8] + "," + c[9] + ",''," + Global.getTimeStamp() + ")");
    }

    private static void call(int person, int year, int month, int bibleStudy) {
        // Each call gets a fresh id from Database.getUniqueRowId, always on day 1 and with
        // territory 0; bibleStudy 1 marks a study.
        Database.execSQL("INSERT INTO calls (callid,date,month,year,personid,territoryid,comments,biblestudy,timestamp) VALUES ("
                + Database.getUniqueRowId("calls") + ",1," + month + "," + year + "," + person + ",0,''," + bibleStudy + "," + Global.getTimeStamp() + ")");
    }

    /** This month: 4 h 30 min, credit 1 h 15 min, magazines 4, brochures 2, tracts 1, videos 1, books 4, showings 2, distance 12,
     *  return calls 6, one bible study; 45 minutes spare from the month before. */
    private void addMonthData() {
        // Month index before this one, wrapping January to December of the year before: month 0
        // gives previous 11 and previousYear year - 1.
        int previous = (month + 11) % 12, previousYear = month == 0 ? year - 1 : year;
        // The two rows add up to 2 h 40 + 1 h 50 = 4 h 30, magazines 3 + 1 = 4 and return calls 5
        // + 1 = 6; last month's 1 h 45 leaves 45 spare minutes.
        ministry(year, month, 1, 2, 40, 1, 15, 3, 2, 1, 1, 4, 2, 12, 5);
        ministry(year, month, 2, 1, 50, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1);
        ministry(previousYear, previous, 1, 1, 45, 0, 0, 9);
        for (int p = 1; p <= 3; p++) {
            Database.execSQL("INSERT INTO persons (personid,name,status,comments,street,houseapartment,townregion,telephone,timestamp,archived) VALUES ("
                    + p + ",'P" + p + "',2,'','','','',''," + Global.getTimeStamp() + ",0)");
        }
        // Person 1 has two study calls this month, person 2 a call without a study and person 3 a
        // study only last month; the month view is expected to count one bible study.
        call(1, year, month, 1);
        call(1, year, month, 1);
        call(2, year, month, 0);
        call(3, previousYear, previous, 1);
    }

    private ReportsActivity reports() {
        click(home, R.id.reportsButton);
        return next(home);
    }

    /** Robolectric's TabHost records the tabs without starting them: starts the tab's activity from its intent. */
    private static <T extends Activity> ActivityController<T> tab(ReportsActivity reports, int tag) {
        TabHost host = (TabHost) reports.findViewById(android.R.id.tabhost);
        // The tab's tag is its label text, looked up from the string resource.
        Intent intent = shadowOf(shadowOf(host).getSpecByTag(string(tag))).getContentAsIntent();
        return start(intent);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void reportsOpenOnTheShownMonthWithThreeTabsAndTheMonthTotals() {
        Global.showSignLanguageVideos = true;
        Global.showDistance = true;
        Global.trackCreditTime = false;
        click(home, R.id.previousButton);
        // year must move first, while month still holds the old value: only a step back from
        // January (0) crosses into the year before.
        year -= month == 0 ? 1 : 0;
        month = (month + 11) % 12;
        assertEquals(Global.monthNames[month] + " " + year, text(home, R.id.selectedMonth));
        addMonthData();
        ReportsActivity reports = reports();
        assertEquals(string(R.string.title_reports), text(reports, R.id.titleText));
        assertTrue(tab(reports, R.string.tab_year).get() instanceof ReportsYearActivity);
        assertTrue(tab(reports, R.string.tab_graphs).get() instanceof ReportsGraphsActivity);
        Activity monthTab = tab(reports, R.string.tab_month).get();
        assertTrue(monthTab instanceof ReportsMonthActivity);

        assertEquals(Global.monthNames[month] + " " + year, text(monthTab, R.id.selectedMonth));
        // 4 h 30 plus 45 spare minutes is 5 h 15, shown as 5 h followed by 15 through the
        // label_monthly_spare_minutes format.
        assertEquals("5 h " + RuntimeEnvironment.getApplication().getString(R.string.label_monthly_spare_minutes, 15),
                text(monthTab, R.id.fieldMinistryTime));
        assertEquals("1 h 15 min", text(monthTab, R.id.creditTime));
        int[] ids = {R.id.placementsCount, R.id.magazineCount, R.id.bookCount, R.id.brochureCount, R.id.tractCount, R.id.videoCount,
                R.id.showingsCount, R.id.returnCallCount, R.id.bibleStudyCount, R.id.distanceCount};
        // Placements 12 is magazines 4 + books 4 + brochures 2 + tracts 1 + videos 1; the distance
        // happens to be 12 as well.
        String[] expected = {"12", "4", "4", "2", "1", "1", "2", "6", "1", "12"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], text(monthTab, ids[i]));
        }
        assertTrue(shown(monthTab, R.id.videoSection) && shown(monthTab, R.id.distanceSection) && shown(monthTab, R.id.creditTimeSection));
    }

    @Test
    public void monthShowsSectionsBySettingsAndMovesAcrossTheYearsEnd() {
        Global.showSignLanguageVideos = false;
        Global.showDistance = false;
        Global.trackCreditTime = false;
        Activity monthTab = tab(reports(), R.string.tab_month).get();
        assertTrue(!shown(monthTab, R.id.videoSection) && !shown(monthTab, R.id.distanceSection) && !shown(monthTab, R.id.creditTimeSection));
        // Pressing next 12 - month times steps past December: from May (4), eight presses reach
        // January of the next year.
        for (int m = month; m < 12; m++) {
            click(monthTab, R.id.nextButton);
        }
        assertEquals(Global.monthNames[0] + " " + (year + 1), text(monthTab, R.id.selectedMonth));
        // Turning credit tracking on between presses shows that the month view reads the setting
        // again when it changes month; an empty month shows 0 h 0 min.
        Global.trackCreditTime = true;
        click(monthTab, R.id.previousButton);
        assertEquals(Global.monthNames[11] + " " + year, text(monthTab, R.id.selectedMonth));
        assertTrue(shown(monthTab, R.id.creditTimeSection));
        assertEquals("0 h 0 min", text(monthTab, R.id.creditTime));
        // Twelve more presses back go from December to December of the year before.
        for (int m = 11; m >= 0; m--) {
            click(monthTab, R.id.previousButton);
        }
        assertEquals(Global.monthNames[11] + " " + (year - 1), text(monthTab, R.id.selectedMonth));
    }

    @Test
    public void sendByEmailFillsTheTemplateIntoAChooserOrSaysNoMailApp() {
        Global.trackCreditTime = false;
        // The template places every $n placeholder between slashes, so each substituted value can
        // be read by position.
        Global.smsTemplate = "$1/$2/$3/$4/$5/$6/$7/$8/$9/$10/$11/$12/$13";
        addMonthData();
        Activity monthTab = tab(reports(), R.string.tab_month).get();
        click(monthTab, R.id.sendEmailButton);
        Intent chooser = shadowOf(monthTab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // $1 becomes the month name and $8 the credit time; the other fields are the addMonthData
        // totals.
        assertEquals(Global.monthNames[month] + "/4/2/5 h/4/6/1/1 h 15 min/1/1/12/2/12", mail.getStringExtra(Intent.EXTRA_TEXT));
        click(monthTab, R.id.nextButton);
        click(monthTab, R.id.sendEmailButton);
        mail = shadowOf(monthTab).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Index 7 is the eighth field, the credit time, which is zero for the empty next month.
        assertEquals("0 h 0 min", mail.getStringExtra(Intent.EXTRA_TEXT).split("/")[7]);

        // With activity checking on, Robolectric throws when no activity answers the intent, and
        // the screen is expected to show the e-mail-failed toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(monthTab, R.id.sendEmailButton);
        assertEquals(string(R.string.message_email_failed), toast());
    }

    @Test
    public void yearTabTotalsJanuaryToDecemberAndMovesByYears() {
        Global.yearRange = 0;
        // The rows of December last year and January next year lie just outside the calendar year;
        // only the two inside add up to 1 + 2 = 3 magazines.
        ministry(year - 1, 11, 31, 0, 45, 0, 0, 100);
        ministry(year, 0, 1, 2, 30, 0, 0, 1);
        ministry(year, 11, 31, 1, 0, 0, 0, 2);
        ministry(year + 1, 0, 1, 5, 0, 0, 0, 7);
        Activity yearTab = tab(reports(), R.string.tab_year).get();
        assertEquals("Jan " + year + " - Dec " + year, text(yearTab, R.id.selectedYear));
        assertEquals("4 h", text(yearTab, R.id.fieldMinistryTime));
        assertEquals("3", text(yearTab, R.id.magazineCount));
        click(yearTab, R.id.nextButton);
        assertEquals("Jan " + (year + 1) + " - Dec " + (year + 1), text(yearTab, R.id.selectedYear));
        assertEquals("5 h", text(yearTab, R.id.fieldMinistryTime));
        assertEquals("7", text(yearTab, R.id.magazineCount));
        // Two presses back from next year land on last year, whose December row gives its 100
        // magazines.
        click(yearTab, R.id.previousButton);
        click(yearTab, R.id.previousButton);
        assertEquals("100", text(yearTab, R.id.magazineCount));
    }

    @Test
    public void serviceYearRunsSeptemberToAugustAroundToday() {
        Global.yearRange = 1;
        // September is month 8: from September on, the service year started this year, and before
        // it, last year; in March (2), from is year - 1.
        int from = month > 7 ? year : year - 1;
        // The August row of the start year and the September row of the end year lie just outside;
        // the two inside add up to 2 + 1 = 3 h and 1 + 2 = 3 magazines.
        ministry(from, 7, 31, 9, 0, 0, 0, 100);
        ministry(from, 8, 1, 2, 0, 0, 0, 1);
        ministry(from + 1, 7, 31, 1, 0, 0, 0, 2);
        ministry(from + 1, 8, 1, 9, 0, 0, 0, 100);
        Activity yearTab = tab(reports(), R.string.tab_year).get();
        assertEquals("Sep " + from + " - Aug " + (from + 1), text(yearTab, R.id.selectedYear));
        assertEquals("3 h", text(yearTab, R.id.fieldMinistryTime));
        assertEquals("3", text(yearTab, R.id.magazineCount));
    }

    /** The leftmost and rightmost x and the topmost y at which the canvas, drawn 480 x 300, has a pixel of {@code color}, or -1s. */
    private static int[] line(View canvas, int color) {
        // Lays the view out at a fixed 480 x 300 so that pixel positions match the bounds asserted
        // in the graph test.
        canvas.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 480, 300);
        Bitmap bitmap = Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(bitmap));
        int[] span = {-1, -1, -1};
        // Columns are scanned left to right, so the first hit fixes the leftmost x and the last
        // hit the rightmost, while the top is the smallest y over all hits.
        for (int x = 0; x < 480; x++) {
            for (int y = 0; y < 300; y++) {
                if (bitmap.getPixel(x, y) == color) {
                    span[0] = span[0] < 0 ? x : span[0];
                    span[1] = x;
                    span[2] = span[2] < 0 ? y : Math.min(span[2], y);
                }
            }
        }
        return span;
    }

    private static String legend(Activity graphs) {
        Spanned legend = (Spanned) ((TextView) graphs.findViewById(R.id.legendText)).getText();
        StringBuilder named = new StringBuilder();
        for (ForegroundColorSpan span : legend.getSpans(0, legend.length(), ForegroundColorSpan.class)) {
            // Each coloured span becomes text=AARRGGBB;, for example Total time=FFFFFF00;.
            named.append(legend.subSequence(legend.getSpanStart(span), legend.getSpanEnd(span))).append(String.format("=%08X;", span.getForegroundColor()));
        }
        return named.toString();
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels into the bitmap, which line needs in
     * order to find the colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graphsDrawTheChosenSeriesAndCustomizeChangesThem() {
        Global.showTotalTimeGraph = Global.showReturnCallsGraph = true;
        Global.showMinistryTimeGraph = Global.showCreditTimeGraph = Global.showMagazinesGraph = Global.showBooksGraph = Global.showBrochuresGraph = false;
        Global.showTractsGraph = Global.showVideosGraph = Global.showVideoShowingsGraph = Global.showPlacementsGraph = false;
        Global.showDistanceGraph = Global.showBibleStudentsGraph = false;
        Global.fromMonth = 0;
        Global.fromYear = 2020;
        Global.toMonth = 5;
        Global.toYear = 2020;
        // Only total time and return calls are shown at first; the second row's last count puts 4
        // return calls in February.
        ministry(2020, 0, 1, 10, 0, 0, 0, 3);
        ministry(2020, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4);
        ministry(2020, 2, 1, 6, 0, 0, 0, 2);
        ActivityController<ReportsGraphsActivity> controller = tab(reports(), R.string.tab_graphs);
        Activity graphs = controller.get();
        View canvas = graphs.findViewById(R.id.canvas);
        assertEquals("January 2020 - June 2020", text(graphs, R.id.rangeLabel));
        assertEquals("Total time=FFFFFF00;Return calls=FFB97A57;", legend(graphs));
        int[] total = line(canvas, 0xFFFFFF00);
        // The total-time line spans the plot: it starts at x 41 or less and ends at 453 (480 - 1 -
        // 20 - 6) or more.
        assertTrue(total[0] <= 41 && total[1] >= 480 - 1 - 20 - 6);
        assertTrue(line(canvas, 0xFFB97A57)[0] >= 0);
        // The magazine colour is absent while magazines are off, so line returns -1.
        assertEquals(-1, line(canvas, 0xFF00A2E8)[0]);

        click(graphs, R.id.customizeButton);
        CustomizeGraphsActivity customize = next(graphs);
        click(customize, R.id.showReturnCallsCheckbox);
        click(customize, R.id.showMagazinesCheckbox);
        // One press moves the start from January to February; six presses back on the end stop at
        // March, one month after the start, and a further press forward on the start stays at
        // February.
        click(customize, R.id.fromNextButton);
        for (int i = 0; i < 6; i++) {
            click(customize, R.id.toPreviousButton);
        }
        assertEquals("February 2020", text(customize, R.id.fromMonth));
        assertEquals("March 2020", text(customize, R.id.toMonth));
        click(customize, R.id.fromNextButton);
        assertEquals("February 2020", text(customize, R.id.fromMonth));
        click(customize, R.id.saveButton);
        assertTrue(customize.isFinishing());

        // Pausing and resuming makes the graphs tab read the saved range and series again.
        controller.pause().resume();
        assertEquals("February 2020 - March 2020", text(graphs, R.id.rangeLabel));
        assertEquals("Total time=FFFFFF00;Magazines=FF00A2E8;", legend(graphs));
        assertEquals(-1, line(canvas, 0xFFB97A57)[0]);
        int[] magazines = line(canvas, 0xFF00A2E8);
        // Over only two months the magazine line still runs from x 41 or less to 457 or more.
        assertTrue(magazines[0] <= 41 && magazines[1] >= 480 - 1 - 20 - 2);

        // A distance of more units than the plot has pixels (269) still reaches its top, 10 pixels down.
        ministry(2020, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1000);
        // The setting is turned on without resuming; the test expects the redraw in line to pick
        // up the new series and the new row.
        Global.showDistanceGraph = true;
        assertEquals(10, line(canvas, 0xFFFF7F7F)[2]);
    }
}
