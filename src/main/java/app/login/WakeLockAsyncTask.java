/*
 * Releases the given wake lock from both AsyncTask end points; acquiring it is left to the caller,
 * and a subclass overriding onPostExecute or onCancelled must call super or the lock stays held.
 */
package app.login;

import android.os.AsyncTask;
import android.os.PowerManager;

/**
 * An AsyncTask that holds a wake lock until it ends, either way.
 */
public abstract class WakeLockAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final PowerManager.WakeLock wakeLock;

    protected WakeLockAsyncTask(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    private void release() {
        // Checking isHeld first avoids releasing a lock that was never acquired or is already
        // released.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        release();
    }

    @Override
    protected void onCancelled() {
        release();
    }
}
