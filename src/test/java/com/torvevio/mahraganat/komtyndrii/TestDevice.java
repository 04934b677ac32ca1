/*
 * Two helpers for the screen tests. bindAsDevice makes a Robolectric-built service answer the
 * application's bindService calls for one action. item reads a track back from a screen's list.
 * Both act on the shared Robolectric application and its views, so they only work inside a
 * Robolectric test.
 */
package com.torvevio.mahraganat.komtyndrii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What a device does for the tests' screens: it binds their services and shows their tracks. */
final class TestDevice {

    private TestDevice() {
    }

    /**
     * Creates the service and hands its binder to the screens' bindService(action), as a device does;
     * the controller is returned for callers that need the instance or destroy it.
     */
    static <S extends Service> ServiceController<S> bindAsDevice(Class<S> cls, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, cls);
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
        // The binder comes from the created service's own onBind, so every screen that binds this
        // intent talks to this one instance. create() above must run first so onBind sees an
        // initialised service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                controller.get().onBind(intent));
        return controller;
    }

    /** The track at index in the screen's list. */
    static AudioItem item(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The cast assumes the recycler's adapter is a PlaylistAdapter; any other adapter throws
        // ClassCastException here.
        return ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }
}
