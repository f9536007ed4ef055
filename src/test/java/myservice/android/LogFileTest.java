/*
 * Robolectric tests of the MyService.log file the app writes in its folder: the lines logged while
 * the home screen shuts down, and the stack trace of an uncaught exception, which must then still
 * reach the handler installed before the app.
 */
package myservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import myservice.android.activities.CalendarActivity;

public class LogFileTest extends AppTestCase {

    private List<String> logFile() throws Exception {
        return Files.readAllLines(new File(Global.rootMyServiceFolder, "MyService.log").toPath());
    }

    @Test
    public void closingTheHomeScreenWritesTheAppsLogLines() throws Exception {
        ActivityController<CalendarActivity> app = Robolectric.buildActivity(CalendarActivity.class).setup();
        // Running the lifecycle through to destroy produces the shutdown and database-closing
        // lines.
        app.pause().stop().destroy();

        List<String> lines = logFile();
        assertTrue(lines.contains("I/MYSERVICE: Shutting down MyService..."));
        assertTrue(lines.contains("I/MYSERVICE: Closing the database..."));
        for (String line : lines) {
            // Every line must have one level character and the MYSERVICE tag, so no untagged
            // output is mixed in.
            assertTrue(line, line.matches("./MYSERVICE: .*"));
        }
    }

    @Test
    public void anUncaughtExceptionWritesItsStackTraceAndIsHandedOn() throws Exception {
        // A one-element array lets the lambda below record what it is handed.
        Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the home screen starts, so the handler the app sets during startup has
        // this one to pass exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        Robolectric.buildActivity(CalendarActivity.class).setup();
        Exception crash = new IllegalStateException("crash in the test");

        // Calls whichever handler is default after startup, directly, so the test thread does not
        // die.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Restores the earlier handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler(before);

        List<String> lines = logFile();
        assertTrue(lines.contains("java.lang.IllegalStateException: crash in the test"));
        // A frame of this test class shows the trace was written, tab-indented as printStackTrace
        // writes it.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("\tat myservice.android.LogFileTest.")));
        assertTrue(lines.get(0).matches("./MYSERVICE: .*"));
        assertEquals(crash, handedOn[0]);
    }
}
