/*
 * Wraps AsyncTask so that subclasses write only a throwing lookup and a single deliver callback.
 * doInBackground and onPostExecute are final so that this path cannot be bypassed.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups, so a screen holds and cancels the running one through one
 * field. lookup runs on a worker thread; its result, or the exception it threw, goes to deliver
 * on the main thread. A cancelled task delivers nothing.
 */
abstract class PendingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private Exception exception;

    abstract Result lookup(Params source) throws Exception;

    /**
     * exception is null when the lookup succeeded.
     */
    abstract void deliver(Result result, Exception exception);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... sources) {
        try {
            // Only the first source is used. Called with none, the index error is caught like any
            // other and delivered as the exception.
            return lookup(sources[0]);
        } catch (Exception e) {
            // Written on the worker thread and read in onPostExecute; AsyncTask makes the write
            // visible on the main thread.
            exception = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        deliver(result, exception);
    }
}
