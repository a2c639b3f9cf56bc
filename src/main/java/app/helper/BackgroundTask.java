/*
 * Runs work off the main thread and hands its result back to it. execute moves the task from
 * PENDING to RUNNING, calls onPreExecute on the caller's thread, then queues a job on one shared
 * executor, so tasks of every kind run one after another. The job runs doInBackground unless the
 * task is cancelled, then posts finish to the main looper, which calls onPostExecute unless
 * cancelled and marks the task FINISHED.
 */
package app.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * AsyncTask-like task: onPreExecute runs on the calling thread, doInBackground on a background
 * executor (one task at a time, in order), onPostExecute on the main looper. No task publishes
 * progress: onProgressUpdate is only there for the tasks that override it.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * The thread is a daemon, so a queued task never keeps the process alive; with a single
     * thread, a slow task delays every later one.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;
    private Future<?> future;

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Before execute there is no future, so only the flag is set and the call returns true.
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // Each task object runs at most once; a second execute throws.
        if (status != TaskStatus.PENDING)
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        status = TaskStatus.RUNNING;
        onPreExecute();
        Runnable work = () -> {
            Result result = null;
            try {
                if (!cancelled)
                    result = doInBackground(params);
            } catch (RuntimeException e) {
                app.util.Logger.logException(e);
            }
            final Result finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> finish(finalResult));
        };
        future = EXECUTOR.submit(work);
        return this;
    }

    private void finish(Result result) {
        if (!cancelled)
            onPostExecute(result);
        status = TaskStatus.FINISHED;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
