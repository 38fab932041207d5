// Stand-in for the AIR runtime's Java API (com.adobe.air): the runtime's wrapper of the app's
// activity, one per process. The host hands it the activity; extensions register with it for
// activity results and state changes.
package com.adobe.air;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper
{
    public enum ActivityState { STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    private static AndroidActivityWrapper wrapper;

    public final List<ActivityResultCallback> resultListeners = new ArrayList<>();
    public final List<StateChangeCallback> stateListeners = new ArrayList<>();
    public Activity activity;

    public static synchronized AndroidActivityWrapper GetAndroidActivityWrapper()
    {
        if ( wrapper == null ) wrapper = new AndroidActivityWrapper();
        return wrapper;
    }

    public Activity getActivity() { return activity; }

    public void addActivityResultListener( ActivityResultCallback listener ) { resultListeners.add( listener ); }

    public void removeActivityResultListener( ActivityResultCallback listener ) { resultListeners.remove( listener ); }

    public void addActivityStateChangeListner( StateChangeCallback listener ) { stateListeners.add( listener ); }

    public void removeActivityStateChangeListner( StateChangeCallback listener ) { stateListeners.remove( listener ); }
}
