/*
 * init is a no-op: calling it with the Application collects and sends nothing.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.Application;

/**
 * Stand-in for the crash upload service, which this build does not include: no crash report is
 * collected or sent. AndromoApplication calls it at start, where the service would be set up.
 */
public class CrashReporter {

    public static void init(Application application) {
    }
}
