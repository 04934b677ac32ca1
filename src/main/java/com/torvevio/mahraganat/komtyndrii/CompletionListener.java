/*
 * Callback pair for a lookup task: onCompletion receives its result and onException the exception
 * that ended it.
 */
package com.torvevio.mahraganat.komtyndrii;

/**
 * Receives the outcome of a lookup task on the main thread: its result, or the exception that
 * ended it. The owner is the task that ran.
 */
interface CompletionListener<T> {
    void onCompletion(Object owner, T result);

    void onException(Object owner, Exception ex);
}
