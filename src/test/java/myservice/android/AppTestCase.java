package myservice.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import myservice.android.activities.CalendarActivity;
import myservice.android.database.Database;

/** Starts the app's home screen, as the launcher does, and drives its screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected CalendarActivity home;

    @Before
    public void startHome() {
        // Global is static and outlives a test, so these are cleared to keep values from an
        // earlier test out of this one.
        Global.res = null;
        Global.rootMyServiceFolder = null;
        home = Robolectric.buildActivity(CalendarActivity.class).setup().get();
    }

    @After
    public void closeDatabase() {
        // Each test opens the database through its own home screen, so the connection is closed
        // here for the next test.
        Database.closeConnection();
    }

    /** Builds and starts the activity that an intent names. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            // The class is taken from the intent's component. A name that cannot be loaded fails
            // the test instead of being thrown as checked.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that {@code from} started last, built from the intent it started it with. */
    protected static <T extends Activity> ActivityController<T> open(Activity from) {
        // getNextStartedActivity consumes the intent, so each started activity can be opened only
        // once. If none was started, the null intent fails in start.
        return start(shadowOf(from).getNextStartedActivity());
    }

    protected static <T extends Activity> T next(Activity from) {
        return AppTestCase.<T>open(from).get();
    }

    protected static void idle() {
        // Runs the tasks posted to the main looper, so posted UI updates, dialogs and toasts exist
        // before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected static void type(View view, String text) {
        ((EditText) view).setText(text);
    }

    /** Answers the latest alert dialog with its Yes (positive) or No (negative) button. */
    protected static void answer(boolean yes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's buttons exist only once it has been shown.
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource that a list row's icon shows. */
    protected static int icon(ListView list, int position) {
        // A fresh row view is built from the adapter, so this works for rows that have not been
        // laid out.
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    protected static void tap(ListView list, int position) {
        // The list's child views exist only after the queued layout has run, and getChildAt
        // returns null before that.
        idle();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    protected static void longPress(ListView list, int position) {
        idle();
        // The position is also passed as the row ID.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String string(int id) {
        return Global.res.getString(id);
    }

    /** The first column of the first row of a query on the app's database, or null. */
    protected static String query(String sql) {
        Cursor cursor = Database.select(sql);
        // A query with no row returns null instead of throwing.
        String value = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }
}
