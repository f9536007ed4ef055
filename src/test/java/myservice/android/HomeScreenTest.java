/*
 * Robolectric tests of the home screen as the launcher opens it and of settings saved from it into
 * Global; native graphics mode lets the first test render the screen to a PNG.
 */
package myservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import myservice.android.activities.SettingsActivity;

/**
 * NATIVE mode draws views with real graphics code, so the bitmap below holds actual pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest extends AppTestCase {

    /** The app as the launcher starts it: also writes target/home-screen.png, a picture of what it shows. */
    @Test
    public void launcherIntentOpensTheHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the test starts whichever activity is
        // declared as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity app = Robolectric.buildActivity(type, launch).setup().get();

        assertEquals("My Service", ((TextView) app.findViewById(R.id.titleText)).getText().toString());
        Calendar now = Calendar.getInstance();
        // Expects the current month, with Calendar.MONTH indexing monthNames from 0, followed by
        // the year.
        assertEquals(Global.monthNames[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR),
                ((TextView) app.findViewById(R.id.selectedMonth)).getText().toString());
        int[] buttons = {R.id.interestedButton, R.id.settingsButton, R.id.callsButton, R.id.publicationsButton,
                R.id.searchButton, R.id.timerButton, R.id.reportsButton, R.id.territoriesButton};
        for (int id : buttons) {
            assertTrue(app.findViewById(id).isShown());
        }

        View screen = app.getWindow().getDecorView();
        // Exact 480 × 800 measure and layout give the decor view a size; without them drawing
        // would cover nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved from the working directory the tests run in.
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void settingsScreenChangesReachGlobalOnSave() {
        click(home, R.id.settingsButton);
        SettingsActivity settings = next(home);
        // Choosing Monday must set firstDayOfWeek to 1, and the distance checkbox must turn
        // showDistance on once Save is pressed.
        click(settings, R.id.mondayButton);
        click(settings, R.id.showDistanceCheckbox);
        click(settings, R.id.saveButton);

        assertTrue(settings.isFinishing());
        assertEquals(1, Global.firstDayOfWeek);
        assertTrue(Global.showDistance);
    }
}
