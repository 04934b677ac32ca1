package com.torvevio.mahraganat.komtyndrii;

import android.app.Application;

/**
 * The plain Application that AndromoApplication extends; the app's start-up work is in
 * AndromoApplication.
 */
public class AirBopApplication extends Application {
}
