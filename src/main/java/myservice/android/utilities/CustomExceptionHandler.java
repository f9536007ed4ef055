/*
 * Uncaught-exception handler that writes the throwable to a file through Global, then hands it on
 * to the previous default handler.
 */
package myservice.android.utilities;

import myservice.android.Global;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler() {
        // Captured at construction, so the handler chained to is whichever default was set at that
        // moment.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Global.dumpLogToFile(e);
        // call original handler
        defaultUEH.uncaughtException(t, e);
    }
}
