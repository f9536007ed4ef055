/*
 * Keeps the app's settings and shared state in static fields, with helpers for dates, addresses,
 * toasts, file copying and log dumps. loadSettings fills the settings fields from the name/value
 * rows of the settings table, and saveSettings writes them back, so between those calls the fields
 * are the in-memory copy that other code reads and changes. getFormattedDate and
 * getFormattedAddress read the shared dateFormat, addressFormat and res fields, so settings should
 * be loaded and res assigned before they run. dumpLogToFile gathers the logcat lines tagged with
 * TAG, plus an optional stack trace, into a file under rootMyServiceFolder.
 */
package myservice.android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import myservice.android.database.Database;

/**
 * Every member is static, so the class works as one process-wide store; the fields are plain
 * mutable statics with no synchronization around reads or writes.
 */
public class Global {

    // application settings
    public static int firstDayOfWeek;
    /**
     * Stored in the settings table under the name showinactives, not under a name matching the
     * field, so both loadSettings and saveSettings must keep using that key.
     */
    public static boolean showArchived;
    public static boolean showTotalTimeGraph;
    public static boolean showMinistryTimeGraph;
    public static boolean showCreditTimeGraph;
    public static boolean showMagazinesGraph;
    public static boolean showBooksGraph;
    public static boolean showBrochuresGraph;
    public static boolean showTractsGraph;
    public static boolean showVideosGraph;
    public static boolean showReturnCallsGraph;
    public static boolean showBibleStudentsGraph;
    /**
     * Stored under the name showvideos, which is a different row from showvideosgraph, the row
     * that backs showVideosGraph.
     */
    public static boolean showSignLanguageVideos;
    public static boolean showVideoShowingsGraph;
    public static boolean trackCreditTime;
    /**
     * Stored under the name trackdistance rather than a name that matches the field.
     */
    public static boolean showDistance;
    public static boolean showPlacementsGraph;
    public static boolean showDistanceGraph;
    public static boolean autoIncrementReturnCalls;
    public static boolean roundDownTimer;
    public static boolean autoBackupData;
    /**
     * The only free-text setting; it stays null until loadSettings finds a smstemplate row.
     */
    public static String smsTemplate;
    /**
     * Used as an index into R.array.array_date_formats by getFormattedDate, so it must stay within
     * that array's bounds.
     */
    public static int dateFormat;
    /**
     * getFormattedAddress puts the street first only when this is 0; any other value puts the city
     * first.
     */
    public static int addressFormat;
    public static int yearRange;
    /**
     * Together with fromYear, toMonth and toYear, stored under the graphsfrommonth,
     * graphsfromyear, graphstomonth and graphstoyear rows as decimal text.
     */
    public static int fromMonth;
    public static int fromYear;
    public static int toMonth;
    public static int toYear;

    // random settings, not saved in database
    public static String rootMyServiceFolder;
    public static boolean logToFile;
    /**
     * Must be assigned before getFormattedDate or showNewItemDialog runs, because both read
     * strings from it without a null check.
     */
    public static Resources res;
    public static int selectedType;
    public static long selectedId;
    public static int selectedDate;
    public static int selectedMonth;
    public static int selectedYear;

    // month names
    public static String[] monthNames;
    public static String[] monthNamesShort;

    // base settings
    public static final String TAG = "MYSERVICE";
    public static final String databaseName = "MyServiceDB";
    public static final int databaseVersion = 6;

    public static final long TIMESTAMP_DELETED = 9999999999999L;


    /**
     * Reads every row of the settings table and copies each recognised value into its static
     * field; a setting with no row keeps whatever value the field already had, or the Java default
     * of 0, false or null on first load.
     */
    public static void loadSettings() {

        Log.i(Global.TAG, "Loading settings...");

        // load all settings from the database
        String query = "SELECT * FROM settings";
        // Each row is compared against every known name in turn; names that match nothing are
        // ignored, and if a name appears twice, the row read last wins.
        Cursor cursor = Database.select(query);
        while (cursor.moveToNext()) {
            if (cursor.getString(cursor.getColumnIndex("name")).equals("firstdayofweek")) {
                // Integer values are stored as text, so a value that is not a decimal integer
                // makes parseInt throw a NumberFormatException out of loadSettings.
                firstDayOfWeek = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showinactives")) {
                // Only the exact text true turns a flag on; for example TRUE, 1 or an empty value
                // all read as false.
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showArchived = true;
                } else {
                    showArchived = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showvideos")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showSignLanguageVideos = true;
                } else {
                    showSignLanguageVideos = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("trackcredittime")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    trackCreditTime = true;
                } else {
                    trackCreditTime = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("trackdistance")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showDistance = true;
                } else {
                    showDistance = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showvideoshowingsgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showVideoShowingsGraph = true;
                } else {
                    showVideoShowingsGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showplacementsgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showPlacementsGraph = true;
                } else {
                    showPlacementsGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showdistancegraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showDistanceGraph = true;
                } else {
                    showDistanceGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("autoincrementreturncalls")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    autoIncrementReturnCalls = true;
                } else {
                    autoIncrementReturnCalls = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("rounddowntimer")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    roundDownTimer = true;
                } else {
                    roundDownTimer = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("autobackup")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    autoBackupData = true;
                } else {
                    autoBackupData = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("smstemplate")) {
                // Read back verbatim; saveSettings doubles any single quotes when writing, so the
                // template returns here with its quotes intact.
                smsTemplate = cursor.getString(cursor.getColumnIndex("value"));
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("dateformat")) {
                dateFormat = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("addressformat")) {
                addressFormat = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("yearrange")) {
                yearRange = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showtotaltimegraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showTotalTimeGraph = true;
                } else {
                    showTotalTimeGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showministrytimegraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showMinistryTimeGraph = true;
                } else {
                    showMinistryTimeGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showcredittimegraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showCreditTimeGraph = true;
                } else {
                    showCreditTimeGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showmagazinesgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showMagazinesGraph = true;
                } else {
                    showMagazinesGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showbrochuresgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showBrochuresGraph = true;
                } else {
                    showBrochuresGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showtractsgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showTractsGraph = true;
                } else {
                    showTractsGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showvideosgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showVideosGraph = true;
                } else {
                    showVideosGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showbooksgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showBooksGraph = true;
                } else {
                    showBooksGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showreturncallsgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showReturnCallsGraph = true;
                } else {
                    showReturnCallsGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("showbiblestudentsgraph")) {
                if (cursor.getString(cursor.getColumnIndex("value")).equals("true")) {
                    showBibleStudentsGraph = true;
                } else {
                    showBibleStudentsGraph = false;
                }
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("graphsfrommonth")) {
                fromMonth = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("graphsfromyear")) {
                fromYear = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("graphstomonth")) {
                toMonth = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
            }
            if (cursor.getString(cursor.getColumnIndex("name")).equals("graphstoyear")) {
                toYear = Integer.parseInt(cursor.getString(cursor.getColumnIndex("value")));
            }
        }
        // Closed once after the loop has walked every row.
        cursor.close();
    }


    /**
     * Writes every setting with its own UPDATE statement, so each name row must already exist; an
     * UPDATE whose name matches no row changes nothing, and that value is not stored. Each
     * statement goes to a separate execSQL call, so if a later one fails, the earlier ones have
     * already run.
     */
    public static void saveSettings() {

        Log.i(Global.TAG, "Saving settings...");

        // Integers are written as quoted decimal text, for example firstDayOfWeek 1 becomes
        // value='1', which loadSettings turns back into a number with parseInt.
        String query = "UPDATE settings SET value='" + firstDayOfWeek + "' WHERE name='firstdayofweek'";
        Database.execSQL(query);

        // Booleans are written as the text true or false, the same form loadSettings tests for;
        // the name in each WHERE clause must match the name that loadSettings looks for.
        if (showArchived) {
            query = "UPDATE settings SET value='true' WHERE name='showinactives'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showinactives'";
        }
        Database.execSQL(query);

        if (showSignLanguageVideos) {
            query = "UPDATE settings SET value='true' WHERE name='showvideos'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showvideos'";
        }
        Database.execSQL(query);

        if (trackCreditTime) {
            query = "UPDATE settings SET value='true' WHERE name='trackcredittime'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='trackcredittime'";
        }
        Database.execSQL(query);

        if (showDistance) {
            query = "UPDATE settings SET value='true' WHERE name='trackdistance'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='trackdistance'";
        }
        Database.execSQL(query);

        if (showVideoShowingsGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showvideoshowingsgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showvideoshowingsgraph'";
        }
        Database.execSQL(query);

        if (showPlacementsGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showplacementsgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showplacementsgraph'";
        }
        Database.execSQL(query);

        if (showDistanceGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showdistancegraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showdistancegraph'";
        }
        Database.execSQL(query);

        if (autoIncrementReturnCalls) {
            query = "UPDATE settings SET value='true' WHERE name='autoincrementreturncalls'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='autoincrementreturncalls'";
        }
        Database.execSQL(query);

        if (roundDownTimer) {
            query = "UPDATE settings SET value='true' WHERE name='rounddowntimer'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='rounddowntimer'";
        }
        Database.execSQL(query);

        if (autoBackupData) {
            query = "UPDATE settings SET value='true' WHERE name='autobackup'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='autobackup'";
        }
        Database.execSQL(query);

        // dateFormat, addressFormat and yearRange are saved as quoted decimal text in the same way
        // as firstDayOfWeek.
        query = "UPDATE settings SET value='" + dateFormat + "' WHERE name='dateformat'";
        Database.execSQL(query);

        query = "UPDATE settings SET value='" + addressFormat + "' WHERE name='addressformat'";
        Database.execSQL(query);

        query = "UPDATE settings SET value='" + yearRange + "' WHERE name='yearrange'";
        Database.execSQL(query);

        // escape single quotes so the template cannot break out of the SQL literal
        query = "UPDATE settings SET value='" + (smsTemplate == null ? null : smsTemplate.replace("'", "''"))
                + "' WHERE name='smstemplate'";
        Database.execSQL(query);

        if (showTotalTimeGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showtotaltimegraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showtotaltimegraph'";
        }
        Database.execSQL(query);

        if (showMinistryTimeGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showministrytimegraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showministrytimegraph'";
        }
        Database.execSQL(query);

        if (showCreditTimeGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showcredittimegraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showcredittimegraph'";
        }
        Database.execSQL(query);

        if (showMagazinesGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showmagazinesgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showmagazinesgraph'";
        }
        Database.execSQL(query);

        if (showBooksGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showbooksgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showbooksgraph'";
        }
        Database.execSQL(query);

        if (showBrochuresGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showbrochuresgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showbrochuresgraph'";
        }
        Database.execSQL(query);

        if (showTractsGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showtractsgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showtractsgraph'";
        }
        Database.execSQL(query);

        if (showVideosGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showvideosgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showvideosgraph'";
        }
        Database.execSQL(query);

        if (showReturnCallsGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showreturncallsgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showreturncallsgraph'";
        }
        Database.execSQL(query);

        if (showBibleStudentsGraph) {
            query = "UPDATE settings SET value='true' WHERE name='showbiblestudentsgraph'";
        } else {
            query = "UPDATE settings SET value='false' WHERE name='showbiblestudentsgraph'";
        }
        Database.execSQL(query);

        // The four graph range bounds are stored as separate rows and loaded back one by one, so
        // nothing here checks that the from date comes before the to date.
        query = "UPDATE settings SET value='" + fromMonth + "' WHERE name='graphsfrommonth'";
        Database.execSQL(query);

        query = "UPDATE settings SET value='" + fromYear + "' WHERE name='graphsfromyear'";
        Database.execSQL(query);

        query = "UPDATE settings SET value='" + toMonth + "' WHERE name='graphstomonth'";
        Database.execSQL(query);

        query = "UPDATE settings SET value='" + toYear + "' WHERE name='graphstoyear'";
        Database.execSQL(query);
    }


    // format a date in a relative and/or user-defined format
    public static String getFormattedDate(int year, int month, int day) {

        // get current year, month and day
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so callers must pass month as 0 to 11 for the today check
        // and the later c.set call to agree; "today" is judged in the device's default time zone.
        final int currentDay = c.get(Calendar.DAY_OF_MONTH);
        final int currentMonth = c.get(Calendar.MONTH);
        final int currentYear = c.get(Calendar.YEAR);

        // if the date is today, display "Today"
        if (currentDay == day && currentMonth == month && currentYear == year) {
            // The today label takes priority over dateFormat for the current date.
            return Global.res.getString(R.string.label_today);
        } else {

            // date is not today, display it in its specified format
            String dateFormatDate = Global.res.getString(R.string.label_date_format_date);
            // These three resource strings are the placeholders used inside each entry of
            // array_date_formats; they are swapped below for SimpleDateFormat pattern letters.
            String dateFormatYear = Global.res.getString(R.string.label_date_format_year);
            String dateFormatMonth = Global.res.getString(R.string.label_date_format_month);

            // set the date passed in
            c.set(year, month, day);

            // format and return the date
            String[] formatStrings = Global.res.getStringArray(R.array.array_date_formats);
            // A dateFormat outside the array's bounds throws ArrayIndexOutOfBoundsException here.
            String formatString = formatStrings[Global.dateFormat];
            // The replacements run in the order year, month, date. With placeholder strings such
            // as Y, M and D, an entry D/M/Y becomes dd/MM/yyyy, and 5 March 2020 (month 2) formats
            // as 05/03/2020.
            formatString = formatString.replace(dateFormatYear, "yyyy");
            formatString = formatString.replace(dateFormatMonth, "MM");
            formatString = formatString.replace(dateFormatDate, "dd");
            // Uses the default locale; the time of day left in c by getInstance does not appear in
            // the result, because the pattern holds only date fields.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);
            return simpleDateFormat.format(c.getTime());
        }
    }


    /**
     * Null parts are treated as empty. Street and city are joined with a space only when both are
     * present, in the order set by addressFormat, and a non-empty state is added after a comma.
     * For example, 12 Main St, Springfield and IL give "12 Main St Springfield, IL" with format 0
     * and "Springfield 12 Main St, IL" with any other format; Springfield and IL alone give
     * "Springfield, IL"; all empty parts give "".
     */
    public static String getFormattedAddress(String streetAddress, String city, String state) {

        streetAddress = (streetAddress == null) ? "" : streetAddress;
        city = (city == null) ? "" : city;
        state = (state == null) ? "" : state;

        String output = "";

        // When one of street and city is missing, the one that is present is used alone, or output
        // stays empty if both are missing.
        if (streetAddress.equals("") || city.equals("")) {
            if (streetAddress.equals("")) {
                if (!city.equals("")) {
                    output = city;
                }
            } else {
                output = streetAddress;
            }
        } else {
            // Only value 0 selects street-first; every other addressFormat value falls into the
            // default city-first branch.
            switch (Global.addressFormat) {
                case 0:
                    output = streetAddress + " " + city;
                    break;
                default:
                    output = city + " " + streetAddress;
                    break;
            }
        }

        // With no street or city, the state stands alone, so no leading comma is produced.
        if (!state.equals("")) {
            if (!output.equals("")) {
                output = output + ", " + state;
            } else {
                output = state;
            }
        }

        return output;
    }


    /**
     * text must not be null, because its length is read to choose the duration.
     */
    public static void displayToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // Texts over 30 characters stay up longer; a 31-character message gets LENGTH_LONG, while
        // one of exactly 30 keeps LENGTH_SHORT.
        if (text.length() > 30) {
            toast.setDuration(Toast.LENGTH_LONG);
        }
        // The zero offsets keep the toast exactly at the center of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Milliseconds since the Unix epoch, in UTC, from the system clock.
     */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }


    /**
     * nextInt(9000) yields 0 to 8999, so adding 1000 gives a four-digit id from 1000 to 9999; each
     * call builds a new Random, and repeated ids are possible.
     */
    public static int getRandomSyncId() {
        return new Random().nextInt(9000) + 1000;
    }


    // copy a file
    public static boolean copyFile(String fileNameInput, String fileNameOutput) {

        // Returns true only when the whole input was copied; a missing input file or any exception
        // during the copy gives false.
        File inputFile = new File(fileNameInput);
        File outputFile = new File(fileNameOutput);

        // A missing input file returns false before any output stream is opened, so the output
        // path is left untouched in that case.
        if (inputFile.exists()) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(inputFile);
                // Opening the FileOutputStream creates the output file or truncates an existing
                // one, so a copy that later fails can leave a partial or empty file behind.
                outputStream = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // length bytes just read, so the last, shorter chunk is not padded.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
                // After logging, both streams are closed if they were opened, and any error from
                // closing is ignored so that the method still reports false.
                Log.e(Global.TAG, e.getMessage());
                try {
                    if (inputStream != null) inputStream.close();
                    if (outputStream != null) outputStream.close();
                } catch (Exception closeException) {}
                return false;
            }
        } else {
            // Only the input file's name, not its full path, is shown in this warning.
            Log.w(Global.TAG, "Cannot copy the file '" + inputFile.getName() + "' because it does not exist.");
            return false;
        }

        Log.i(Global.TAG, "Copied file '" + fileNameInput + "' to '" + fileNameOutput + "'.");
        return true;
    }


    // replace apostrophes with backticks
    public static String fixText(Editable value) {
        // A null Editable gives back null rather than an empty string.
        if (value == null) {
            return null;
        } else {
            // Every apostrophe becomes a backtick, so "O'Neil" is stored as "O`Neil"; the pattern
            // is a regex, but a single quote has no special meaning in it.
            return value.toString().replaceAll("'", "`");
        }
    }


    /**
     * Builds a dialog from the add_person_dialog layout, with itemType as its title and with add
     * and cancel labels from res.
     */
    public static String showNewItemDialog(final Context context, String itemType, final String query) {

        // create the custom add person dialog
        final Dialog dialog = new Dialog(context);
        // The content view must be set before findViewById, or the two button lookups below would
        // return null.
        dialog.setContentView(R.layout.add_person_dialog);
        dialog.setTitle(itemType);

        // get the save button and set its label
        Button saveButton = (Button) dialog.findViewById(R.id.saveButton);
        saveButton.setText(Global.res.getString(R.string.button_add));

        // get the cancel button and set its label
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        cancelButton.setText(Global.res.getString(R.string.button_cancel));

        // set the save button listener
        saveButton.setOnClickListener(new View.OnClickListener() {
            // Pressing the add button only closes the dialog; nothing from it is handed back to
            // the caller.
            @Override
            public void onClick(View view) {

                // dismiss the dialog
                dialog.dismiss();
            }
        });

        // set the cancel button listener
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // show() returns at once without waiting for a button press, so the method goes on to
        // return null while the dialog is still open.
        dialog.show();

        return null;
    }


    // write log statements to a log file
    public static void dumpLogToFile(Throwable t) {

        // Without a root folder there is nowhere to write, so the method returns quietly.
        if (rootMyServiceFolder == null) {
            return;
        }

        try {

            // logcat -d dumps the current log buffer and exits, so readLine reaches end of stream
            // and the loop ends.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {

                // is it a MyService log message or error?
                if (line.matches(".{1}/" + TAG + ".*")) {
                    // Only lines of the form one character, a slash and then TAG get here, such as
                    // "W/MYSERVICE( 123): Failed to write the log file!"; the whole line must
                    // match, and lines with other tags are dropped.
                    log.append(line + System.getProperty("line.separator"));
                }
            }
            bufferedReader.close();
            // Destroys the logcat process after its output has been read in full.
            process.destroy();

            // if there is an error, append the stack trace to the log
            if (t != null) {
                // The throwable's full stack trace is printed into a string and added after the
                // filtered log lines.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);
                String stackTrace = sw.toString();
                log.append(stackTrace);
            }

            File file = new File(rootMyServiceFolder + "/MyService.log");
            // Not opened in append mode, so each call replaces the previous MyService.log; the
            // text is written in the platform's default charset.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.write(log.toString());
            outputStreamWriter.flush();
            outputStreamWriter.close();

            Log.i(TAG, "Log file written successfully!");

        } catch (Exception e) {
            // Any failure, from starting logcat to writing the file, only logs this warning;
            // nothing is rethrown to the caller.
            Log.w(TAG, "Failed to write the log file!");
        }
    }
}
