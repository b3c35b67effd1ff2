package com.BrimeVik.munroe;

/** Reads the stats page of a live stream's server; the same job as {@link HtmlInfoTask}. */
public class StreamInfoTask extends HtmlInfoTask {
    /**
     * Adds nothing to HtmlInfoTask; the callback goes straight to it.
     */
    public StreamInfoTask(InfoCallback callback) {
        super(callback);
    }
}
