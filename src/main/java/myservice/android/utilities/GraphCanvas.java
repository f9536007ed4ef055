/*
 * Draws a month-by-month line chart inside a custom Android View, with one coloured line for each
 * statistic whose Global show flag is set. Each onDraw works out the month range from Global's
 * from and to fields. collectData then queries the database once per month for the month's totals
 * and its bible students, stores them in monthRecord, and tracks largestNumber over the visible
 * series only. That maximum sets the vertical scale, and the month count sets the horizontal
 * spacing; both also decide how many axis labels are skipped. The axes, ticks, legends and lines
 * are drawn with one shared Paint whose settings each step changes.
 */
package myservice.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.database.Database;

public class GraphCanvas extends View {

    /**
     * Shared by every drawing step and changed in place (colour, alignment, stroke width), so each
     * step sets what it needs before drawing.
     */
    private Paint paint;

    private String[] monthNames;
    /**
     * False when no shown series has a non-zero value in the range; the Y legend is then skipped.
     */
    private boolean anyDataPresent;
    private int maxWidth;
    private int maxHeight;
    private int monthCount;
    /**
     * Highest value among the enabled series across all months; it sets the Y scale and is forced
     * to at least 1 before it is divided by.
     */
    private int largestNumber;

    /**
     * Pixel gaps between the view edges and the plot area; the Y axis sits on the left margin line
     * and the X axis on the bottom one.
     */
    final int bottomMargin = 20;
    final int leftMargin = 40;
    final int rightMargin = 20;
    final int topMargin = 10;

    public GraphCanvas(Context context) {
        super(context);
        init();
    }

    public GraphCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Indexed by the 0-based month values 0 to 11 that collectData stores in each MonthRecord.
        monthNames = Global.res.getStringArray(R.array.array_month_names_short);

        paint = new Paint();
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(12);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The -1 turns sizes into the last drawable pixel coordinates, e.g. a view 401 pixels wide
        // gives maxWidth 400.
        maxWidth = getMeasuredWidth() - 1;
        maxHeight = getMeasuredHeight() - 1;

        // Horizontal pixels between months, found by integer division: with maxWidth 400 and 4
        // months it is (400 - 40 - 20) / 3 = 113, so the last point falls 1 pixel short of the
        // right margin.
        int monthSpacing;
        // Pixels per unit of value, e.g. maxHeight 230 with largestNumber 8 gives (230 - 20 - 10)
        // / 8 = 25.
        float unitHeight;

        // Inclusive count of months with months numbered from 0: from 2013 month 10 to 2014 month
        // 1 gives 24169 - 24166 + 1 = 4.
        monthCount = Global.toYear * 12 + Global.toMonth - (Global.fromYear * 12 + Global.fromMonth) + 1;

        // Let's make sure there's at least 1 unit in the graph.
        anyDataPresent = true;
        largestNumber = 0;

        // Must run after monthCount is set, because it sizes monthRecord from it, and after
        // largestNumber is reset, because it only ever raises that value.
        collectData();

        // Setting 1 keeps the unitHeight division from dividing by zero; every line then lies on
        // the X axis and no Y labels are drawn.
        if (largestNumber == 0) { // No total stats for entire graph period.
            largestNumber = 1;
            anyDataPresent = false;
        }

        // Calculate distance between time intervals on the X axis.
        monthSpacing = (maxWidth - leftMargin - rightMargin) / (monthCount - 1);

        // Calculate height of one unit on the Y axis.
        unitHeight = (float) (maxHeight - bottomMargin - topMargin) / largestNumber;

        // ////////
        // Draw Y axis //
        // ////////

        paint.setColor(Color.DKGRAY);
        // Canvas y grows downward, so maxHeight - bottomMargin is the plot's floor and a value v
        // is drawn at maxHeight - bottomMargin - v * unitHeight.
        canvas.drawLine(leftMargin, topMargin, leftMargin, maxHeight - bottomMargin, paint);

        // ///////////
        // Draw X axis //
        // ///////////
        canvas.drawLine(leftMargin, maxHeight - bottomMargin, maxWidth - rightMargin, maxHeight - bottomMargin, paint);

        // ///////////
        // Draw X ticks and legend. //
        // ///////////
        paint.setTextAlign(Paint.Align.CENTER);

        int monthLegendWidth;

        // Sample labels used to estimate the space one month legend needs.
        if (Global.fromYear != Global.toYear) {
            // The sample is measured at the paint's text size of 12, and the wider sample with a
            // year is used whenever the drawn labels will carry a year.
            monthLegendWidth = Math.round(paint.measureText("Oct 2013"));
        } else
            monthLegendWidth = Math.round(paint.measureText("Oct"));
        // Adds 20 pixels of padding between neighbouring labels.
        monthLegendWidth += 20;

        // Number of labels that fit across the plot width, less one; e.g. 340 pixels with 70-pixel
        // labels gives 340 / 70 - 1 = 3.
        int monthsOnSpace = ((maxWidth - leftMargin - rightMargin) / monthLegendWidth) - 1;

        int monthsSkipFactor;

        // Every month is labelled when all months fit; otherwise every monthsSkipFactor-th month
        // is, e.g. 12 months with room for 3 gives 12 / 3 = 4.
        if (monthsOnSpace >= monthCount) {
            monthsSkipFactor = 1;
        } else
            monthsSkipFactor = (monthCount / monthsOnSpace);

        // Starting the counter at the factor makes the i = 0 increment pass the threshold, so the
        // first month is always labelled; later labels fall at i = factor, 2 * factor and so on.
        int monthsSkip = monthsSkipFactor;

        for (int i = 0; i < monthCount; i++) {
            monthsSkip++;
            if (monthsSkip >= monthsSkipFactor) {
                paint.setColor(Color.WHITE);

                // Labels are centred on the tick's x and drawn 4 pixels above the view's bottom
                // edge, inside the bottom margin.
                if (Global.fromYear != Global.toYear)
                    canvas.drawText(monthNames[monthRecord[i].month] + " " + monthRecord[i].year, (i * monthSpacing + leftMargin), maxHeight - 4, paint);
                else
                    canvas.drawText(monthNames[monthRecord[i].month], (i * monthSpacing + leftMargin), maxHeight - 4, paint);

                paint.setColor(Color.DKGRAY);
                int tick = i * monthSpacing + leftMargin;
                canvas.drawLine(tick, maxHeight - bottomMargin - 3, tick, maxHeight - bottomMargin + 3, paint);

                monthsSkip = 0;
            }
        }

        // ////////////
        // Draw Y legend //
        // ////////////
        if (anyDataPresent) {
            paint.setTextAlign(Paint.Align.RIGHT);
            // Allows one label per 20 pixels of plot height, less one, and at most 10; a 200-pixel
            // plot gives 9.
            int unitsOnWindow = ((maxHeight - bottomMargin - topMargin) / 20) - 1;

            if (unitsOnWindow > 10)
                unitsOnWindow = 10;

            int unitsSkip;
            int unitsSkipFactor;

            // Every unit is labelled when all units fit; otherwise every unitsSkipFactor-th unit
            // is, e.g. largestNumber 40 over 9 slots gives 40 / 9 = 4, so 4, 8, ... 40 are
            // labelled.
            if (unitsOnWindow >= largestNumber)
                unitsSkipFactor = 1;
            else
                unitsSkipFactor = (largestNumber / unitsOnWindow);

            // Unlike the X legend, this counter starts at 0, so the first label is unit
            // unitsSkipFactor rather than 1, and unit 0 is never labelled.
            unitsSkip = 0;

            for (int i = 1; i <= largestNumber; i++) {
                unitsSkip++;
                if (unitsSkip >= unitsSkipFactor) {
                    paint.setColor(Color.WHITE);
                    // The +5 lowers the text baseline so the number sits near the height of its
                    // tick.
                    canvas.drawText(i + "", leftMargin - 5, maxHeight - bottomMargin - (i * unitHeight) + 5, paint);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawLine(leftMargin - 3, maxHeight - bottomMargin - (i * unitHeight), leftMargin + 3, maxHeight - bottomMargin - (i * unitHeight), paint);
                    unitsSkip = 0;
                }
            }
        }
        // ////////////////////////////
        // Draw stats value as a line graph. //
        // ////////////////////////////
        paint.setStrokeWidth(2);

        // Each enabled series is a polyline joining month i-1 to month i, so a one-month range
        // draws no segment; series are painted in this order, with later ones covering earlier
        // ones where they overlap.
        if (Global.showDistanceGraph) {
            paint.setColor(0xFFFF7F7F);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].distance * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].distance * unitHeight), paint);
        }
        if (Global.showBibleStudentsGraph) {

            paint.setColor(0xFFFF0000);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].bibleStudents * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].bibleStudents * unitHeight), paint);
        }
        if (Global.showBrochuresGraph) {
            paint.setColor(0xFFA349A4);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].brochures * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].brochures * unitHeight), paint);
        }
        if (Global.showTractsGraph) {
            paint.setColor(0xFFC3C3C3);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].tracts * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].tracts * unitHeight), paint);
        }
        if (Global.showVideosGraph) {
            paint.setColor(0xFFC8BFE7);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].videos * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].videos * unitHeight), paint);
        }
        if (Global.showBooksGraph) {
            paint.setColor(0xFF22B14C);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].books * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].books * unitHeight), paint);
        }
        if (Global.showReturnCallsGraph) {
            paint.setColor(0xFFB97A57);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].returnCalls * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].returnCalls * unitHeight), paint);
        }
        if (Global.showMagazinesGraph) {
            paint.setColor(0xFF00A2E8);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].magazines * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].magazines * unitHeight), paint);
        }
        // Plots ministryHours + creditHours, the same sum collectData compares against
        // largestNumber for this series.
        if (Global.showTotalTimeGraph) {
            paint.setColor(0xFFFFFF00);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - ((monthRecord[i - 1].ministryHours + monthRecord[i - 1].creditHours) * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - ((monthRecord[i].ministryHours + monthRecord[i].creditHours) * unitHeight), paint);
        }
        if (Global.showCreditTimeGraph) {
            paint.setColor(0xFF3F48CC);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].creditHours * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].creditHours * unitHeight), paint);
        }
        if (Global.showMinistryTimeGraph) {
            paint.setColor(0xFFFF7F27);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].ministryHours * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].ministryHours * unitHeight), paint);
        }
        if (Global.showPlacementsGraph) {
            paint.setColor(0xFFFF7FED);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].placements * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].placements * unitHeight), paint);
        }
        if (Global.showVideoShowingsGraph) {
            paint.setColor(0xFFC2FF3F);
            for (int i = 1; i < monthCount; i++)
                canvas.drawLine((i - 1) * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i - 1].videoShowings * unitHeight), i * monthSpacing + leftMargin, maxHeight - bottomMargin - (monthRecord[i].videoShowings * unitHeight), paint);
        }
        // Restores stroke width 1 for the axes and ticks of the next draw, since the paint is
        // reused.
        paint.setStrokeWidth(1);
    }

    /**
     * Per-month values for one point of each series; month is 0-based, and the hour fields are
     * whole hours with leftover minutes dropped.
     */
    private class MonthRecord {
        int month;
        int year;
        int magazines;
        int books;
        int placements;
        int brochures;
        int creditHours;
        int ministryHours;
        int distance;
        int tracts;
        int videos;
        int bibleStudents;
        int videoShowings;
        int returnCalls;
    }

    /**
     * Rebuilt by collectData on every onDraw, with one entry per month in the range; index 0 is
     * the from month.
     */
    private MonthRecord[] monthRecord;

    /**
     * Runs two queries per month. It stores every series value, including values of hidden series,
     * but raises largestNumber only for series whose show flag is set.
     */
    private void collectData() {
        // We collect this data in a combo variable for easier calculations.

        monthRecord = new MonthRecord[monthCount];

        int month = Global.fromMonth;
        int year = Global.fromYear;

        // For each month in the graph.
        for (int t = 0; t < monthCount; t++) {
            monthRecord[t] = new MonthRecord();

            monthRecord[t].month = month;
            monthRecord[t].year = year;

            // SELECT DISTINCT * collapses fully identical ministry rows so they are summed once,
            // and pl adds the five item counts together as placements.
            Cursor cursor = Database
                    .select("SELECT " + "SUM(hours) AS h, " + "SUM(minutes) AS m, " + "SUM(chours) AS ch, " + "SUM(cminutes) AS cm, " + "SUM(magazines) AS mg, " + "SUM(books) AS bk, "
                            + "SUM(brochures) AS br, " + "SUM(tracts) AS tr, " + "SUM(videos) AS vi, " + "SUM(videoshowings) AS vs, " + "SUM(distance) AS di, "
                            + "(SUM(magazines)+SUM(books)+SUM(brochures)+SUM(tracts)+SUM(videos)) AS pl, " + "SUM(returncalls) AS rc " + "FROM (SELECT DISTINCT * FROM ministry) "
                            + "WHERE month=" + month + " AND year=" + year);

            // An aggregate query without GROUP BY returns exactly one row, even for a month with
            // no matching entries, so this lands on a row.
            cursor.moveToNext();

            int hours = cursor.getInt(cursor.getColumnIndex("h"));
            int minutes = cursor.getInt(cursor.getColumnIndex("m"));

            int creditHours = cursor.getInt(cursor.getColumnIndex("ch"));
            int creditMinutes = cursor.getInt(cursor.getColumnIndex("cm"));

            // Minutes are folded into hours and the remainder is dropped by integer division, e.g.
            // 3 hours 90 minutes gives (180 + 90) / 60 = 4.
            monthRecord[t].ministryHours = (hours * 60 + minutes) / 60;
            monthRecord[t].creditHours = (creditHours * 60 + creditMinutes) / 60;

            // When total time is shown and exceeds the maximum, the separate ministry and credit
            // checks are skipped; with non-negative parts, the total is at least as large as
            // either one.
            if (Global.showTotalTimeGraph && monthRecord[t].ministryHours + monthRecord[t].creditHours > largestNumber)
                largestNumber = monthRecord[t].ministryHours + monthRecord[t].creditHours;
            else {
                if (Global.showMinistryTimeGraph && monthRecord[t].ministryHours > largestNumber)
                    largestNumber = monthRecord[t].ministryHours;
                if (Global.showCreditTimeGraph && monthRecord[t].creditHours > largestNumber)
                    largestNumber = monthRecord[t].creditHours;
            }

            monthRecord[t].magazines = cursor.getInt(cursor.getColumnIndex("mg"));
            if (Global.showMagazinesGraph && monthRecord[t].magazines > largestNumber)
                largestNumber = monthRecord[t].magazines;

            monthRecord[t].books = cursor.getInt(cursor.getColumnIndex("bk"));
            if (Global.showBooksGraph && monthRecord[t].books > largestNumber)
                largestNumber = monthRecord[t].books;

            monthRecord[t].videoShowings = cursor.getInt(cursor.getColumnIndex("vs"));
            if (Global.showVideoShowingsGraph && monthRecord[t].videoShowings > largestNumber)
                largestNumber = monthRecord[t].videoShowings;

            monthRecord[t].distance = cursor.getInt(cursor.getColumnIndex("di"));
            if (Global.showDistanceGraph && monthRecord[t].distance > largestNumber)
                largestNumber = monthRecord[t].distance;

            monthRecord[t].placements = cursor.getInt(cursor.getColumnIndex("pl"));
            if (Global.showPlacementsGraph && monthRecord[t].placements > largestNumber)
                largestNumber = monthRecord[t].placements;

            monthRecord[t].brochures = cursor.getInt(cursor.getColumnIndex("br"));
            if (Global.showBrochuresGraph && monthRecord[t].brochures > largestNumber)
                largestNumber = monthRecord[t].brochures;

            monthRecord[t].tracts = cursor.getInt(cursor.getColumnIndex("tr"));
            if (Global.showTractsGraph && monthRecord[t].tracts > largestNumber)
                largestNumber = monthRecord[t].tracts;

            monthRecord[t].videos = cursor.getInt(cursor.getColumnIndex("vi"));
            if (Global.showVideosGraph && monthRecord[t].videos > largestNumber)
                largestNumber = monthRecord[t].videos;

            monthRecord[t].returnCalls = cursor.getInt(cursor.getColumnIndex("rc"));
            if (Global.showReturnCallsGraph && monthRecord[t].returnCalls > largestNumber)
                largestNumber = monthRecord[t].returnCalls;

            cursor.close();

            // We calculate bible student separately.

            cursor = Database.select("SELECT DISTINCT name FROM persons JOIN calls ON persons.personid=calls.personid " + "WHERE biblestudy=1 AND month=" + month + " AND year=" + year + " AND "
                    + "persons.timestamp<>9999999999999");

            // Counts distinct names with a biblestudy=1 call in that month, leaving out persons
            // whose timestamp equals the literal in the query.
            monthRecord[t].bibleStudents = cursor.getCount();

            if (Global.showBibleStudentsGraph && monthRecord[t].bibleStudents > largestNumber)
                largestNumber = monthRecord[t].bibleStudents;

            cursor.close();

            // Next month.
            month++;

            // Months run from 0 to 11, so stepping past 11 wraps to month 0 of the next year.
            if (month > 11) {
                month = 0;
                year++;
            }
        }
    }

}
