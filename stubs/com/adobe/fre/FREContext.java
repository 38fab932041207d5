// Stand-in for the AIR runtime's Java API (com.adobe.fre): an extension context. Status events go
// to the listener that the host which created the context sets on it, as AIR hands them to the
// ActionScript side.
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext
{
    public interface StatusEventListener
    {
        void onStatusEvent( String code, String level );
    }

    public StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity()
    {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void dispatchStatusEventAsync( String code, String level )
    {
        // Calls the listener at once on the calling thread, unlike AIR, which queues the status
        // event for the ActionScript side.
        if ( statusEventListener != null ) statusEventListener.onStatusEvent( code, level );
    }
}
