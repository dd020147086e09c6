package com.talreto.light.android.crop;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * This Activity provides additional lifecycle callbacks.
 */
abstract class LifecycleActivity extends Activity {

    /**
     * Listeners are called in the order they were added. The list never holds the same listener
     * twice (as judged by equals), because addListener checks first.
     */
    private final ArrayList<LifecycleListener> listeners = new ArrayList<>();

    /**
     * Interface for listening for lifecycle events
     */
    public interface LifecycleListener {
        /**
         * Called when the activity has been created.
         *
         * @param activity the calling activity
         */
        void onActivityCreated(LifecycleActivity activity);

        /**
         * Called when the activity starts, bringing it into the foreground.
         *
         * @param activity the calling activity
         */
        void onActivityStarted(LifecycleActivity activity);

        /**
         * Called when the activity stops, moving it to the background.
         *
         * @param activity the calling activity
         */
        void onActivityStopped(LifecycleActivity activity);

        /**
         * Called when the activity is destroyed.
         *
         * @param activity the calling activity
         */
        void onActivityDestroyed(LifecycleActivity activity);
    }

    /**
     * A {@link LifecycleActivity.LifecycleListener} with empty methods so users can override
     * only the methods they need.
     */
    public static class LifecycleAdapter implements LifecycleListener {
        @Override public void onActivityCreated(LifecycleActivity activity) {}
        @Override public void onActivityStarted(LifecycleActivity activity) {}
        @Override public void onActivityStopped(LifecycleActivity activity) {}
        @Override public void onActivityDestroyed(LifecycleActivity activity) {}
    }

    /**
     * Adds a listener to this Activity.
     *
     * @param listener the listener to attach
     */
    public void addListener(final LifecycleListener listener) {
        // Adding a listener that is already present does nothing, so each listener gets each
        // callback only once.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Removes a listener. Callbacks will no longer be invoked.
     *
     * @param listener the listener to detach
     */
    public void removeListener(final LifecycleListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Listeners are told only after super.onCreate has run, so the Activity's own setup is
        // done before they see it.
        super.onCreate(savedInstanceState);

        // Callbacks must not add or remove listeners. Changing the ArrayList while this loop
        // iterates over it throws ConcurrentModificationException.
        for (LifecycleListener listener : listeners) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners hear onActivityDestroyed after the framework's onDestroy has already run.
        super.onDestroy();

        for (LifecycleListener listener : listeners) {
            listener.onActivityDestroyed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        for (LifecycleListener listener : listeners) {
            listener.onActivityStarted(this);
        }
    }

    @Override
    protected void onStop() {
        // Listeners hear onActivityStopped after the framework's onStop has already run.
        super.onStop();

        for (LifecycleListener listener : listeners) {
            listener.onActivityStopped(this);
        }
    }

}
