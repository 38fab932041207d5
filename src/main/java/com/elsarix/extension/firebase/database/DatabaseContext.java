/*
 * Native side of an AIR extension for the Firebase Realtime Database on Android. The constructor
 * registers this context with the AIR activity wrapper for activity results and lifecycle changes.
 * getFunctions gives AIR the table of named functions that ActionScript calls, and controller()
 * lazily creates the one DatabaseController those calls share. Lifecycle callbacks reach the
 * controller only once it exists. dispatchEvent is how controllers send status events back to
 * ActionScript, and it retries on the main thread if sending fails; dispose unregisters from the
 * wrapper and disposes the controller.
 */
package com.elsarix.extension.firebase.database;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.controller.DatabaseController;
import com.elsarix.extension.firebase.database.functions.GetReferenceFromUrlFunction;
import com.elsarix.extension.firebase.database.functions.GetReferenceFunction;
import com.elsarix.extension.firebase.database.functions.GetSdkVersionFunction;
import com.elsarix.extension.firebase.database.functions.GoOfflineFunction;
import com.elsarix.extension.firebase.database.functions.GoOnlineFunction;
import com.elsarix.extension.firebase.database.functions.ImplementationFunction;
import com.elsarix.extension.firebase.database.functions.IsSupportedFunction;
import com.elsarix.extension.firebase.database.functions.PurgeOutstandingWritesFunction;
import com.elsarix.extension.firebase.database.functions.SetPersistenceEnabledFunction;
import com.elsarix.extension.firebase.database.functions.VDKFunction;
import com.elsarix.extension.firebase.database.functions.VersionFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.ChildFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.DisposeFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.GetKeyFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.GetParentFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.GetRootFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.KeepSyncedFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.OnceFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.PushFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.RemoveValueFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.ResultForTransactionFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.RunTransactionFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.SetValueFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.UpdateChildrenFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.disconnect.CancelFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.AddChildListenerFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.AddValueListenerFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.EndAtFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.EqualToFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.LimitToFirstFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.LimitToLastFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.OrderByChildFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.OrderByKeyFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.OrderByPriorityFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.OrderByValueFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.RemoveChildListenerFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.RemoveValueListenerFunction;
import com.elsarix.extension.firebase.database.functions.databasereference.query.StartAtFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements IExtensionContext so the controllers can send events through dispatchEvent without
 * depending on FREContext, and the two callback interfaces so the activity wrapper can deliver
 * results and state changes here.
 */
public class DatabaseContext
        extends FREContext
        implements IExtensionContext, ActivityResultCallback, StateChangeCallback
{
    public static final    String TAG            = DatabaseContext.class.getSimpleName();
    public static final    String VERSION        = "1.0";
    public static final    String IMPLEMENTATION = "Android";
    public                 boolean v = false;

    /**
     * Registration happens here, before any controller exists, so every callback below must cope
     * with a null _controller; dispose undoes both registrations.
     */
    public DatabaseContext()
    {
        _controller = null;
        // The wrapper comes from AIR; keeping the reference lets dispose remove the same
        // listeners, and lets _aaw show whether this context is still live.
        _aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
        _aaw.addActivityResultListener( this );
        _aaw.addActivityStateChangeListner( this );
    }


    /**
     * Unregisters from the activity wrapper and disposes the controller, if one was created, so
     * that its listeners leave the database. Clearing _aaw makes a second call a no-op.
     */
    @Override
    public void dispose()
    {
        if ( _aaw != null )
        {
            _aaw.removeActivityResultListener( this );
            _aaw.removeActivityStateChangeListner( this );
            _aaw = null;
            if ( _controller != null )
            {
                // Unregistering comes first, so no lifecycle callback can reach the controller
                // during or after its disposal. _controller itself is not cleared, so a later
                // controller() call returns this disposed instance rather than creating a new one.
                _controller.dispose();
            }
        }
    }


    /**
     * AIR calls this to learn which names ActionScript may pass to call(); each key maps to the
     * FREFunction that handles it. A fresh map and fresh function objects are built on every call.
     * Keys must stay unique, since a repeated put silently replaces the earlier function.
     */
    @Override
    public Map<String, FREFunction> getFunctions()
    {
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        //
        //  Extension functions
        //
        functionMap.put( "isSupported", new IsSupportedFunction() );
        functionMap.put( "version", new VersionFunction() );
        functionMap.put( "implementation", new ImplementationFunction() );
        functionMap.put( "vV2", new VDKFunction() );


        //
        //  Database functions
        //
        functionMap.put( "setPersistenceEnabled", new SetPersistenceEnabledFunction() );
        functionMap.put( "getSdkVersion", new GetSdkVersionFunction() );
        functionMap.put( "goOnline", new GoOnlineFunction() );
        functionMap.put( "goOffline", new GoOfflineFunction() );
        functionMap.put( "purgeOutstandingWrites", new PurgeOutstandingWritesFunction() );
        functionMap.put( "getReference", new GetReferenceFunction() );
        functionMap.put( "getReferenceFromUrl", new GetReferenceFromUrlFunction() );
        functionMap.put( "databaseReference_dispose", new DisposeFunction() );


        //
        //  DatabaseReference
        //
        functionMap.put( "databaseReference_getParent", new GetParentFunction() );
        functionMap.put( "databaseReference_getRoot", new GetRootFunction() );
        functionMap.put( "databaseReference_getKey", new GetKeyFunction() );
        functionMap.put( "databaseReference_child", new ChildFunction() );
        functionMap.put( "databaseReference_push", new PushFunction() );
        functionMap.put( "databaseReference_setValue", new SetValueFunction() );
        functionMap.put( "databaseReference_once", new OnceFunction() );
        functionMap.put( "databaseReference_updateChildren", new UpdateChildrenFunction() );
        functionMap.put( "databaseReference_removeValue", new RemoveValueFunction() );
        functionMap.put( "databaseReference_runTransaction", new RunTransactionFunction() );
        functionMap.put( "databaseReference_resultForTransaction", new ResultForTransactionFunction() );
        functionMap.put( "databaseReference_onDisconnect_cancel", new CancelFunction() );
        // The disconnect package reuses the simple names RemoveValueFunction, SetValueFunction and
        // UpdateChildrenFunction already imported from the databasereference package, so these
        // three are written with full package names to select the onDisconnect versions.
        functionMap.put( "databaseReference_onDisconnect_removeValue", new com.elsarix.extension.firebase.database.functions.databasereference.disconnect.RemoveValueFunction() );
        functionMap.put( "databaseReference_onDisconnect_setValue", new com.elsarix.extension.firebase.database.functions.databasereference.disconnect.SetValueFunction() );
        functionMap.put( "databaseReference_onDisconnect_updateChildren", new com.elsarix.extension.firebase.database.functions.databasereference.disconnect.UpdateChildrenFunction() );
        functionMap.put( "query_addValueListener", new AddValueListenerFunction() );
        functionMap.put( "query_removeValueListener", new RemoveValueListenerFunction() );
        functionMap.put( "query_addChildListener", new AddChildListenerFunction() );
        functionMap.put( "query_removeChildListener", new RemoveChildListenerFunction() );
        functionMap.put( "query_keepSynced", new KeepSyncedFunction() );

        //
        //  Queries
        //
        functionMap.put( "query_orderByChild", new OrderByChildFunction() );
        functionMap.put( "query_orderByKey", new OrderByKeyFunction() );
        functionMap.put( "query_orderByPriority", new OrderByPriorityFunction() );
        functionMap.put( "query_orderByValue", new OrderByValueFunction() );
        functionMap.put( "query_startAt", new StartAtFunction() );
        functionMap.put( "query_endAt", new EndAtFunction() );
        functionMap.put( "query_equalTo", new EqualToFunction() );
        functionMap.put( "query_limitToFirst", new LimitToFirstFunction() );
        functionMap.put( "query_limitToLast", new LimitToLastFunction() );

        return functionMap;
    }


    /**
     * Creates the controller on first use and returns the same instance afterwards. Until this is
     * first called, activity results and lifecycle changes are dropped, because there is nothing
     * to forward them to. Passing this makes the context the IExtensionContext for the controller
     * and for the reference and query controllers it creates.
     */
    public DatabaseController controller()
    {
        if ( _controller == null )
        {
            _controller = new DatabaseController( this );
        }
        return _controller;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////
    ////     ACTIVITY HANDLER INTERFACES
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        // Results are forwarded unchanged; with no controller yet they are lost.
        if ( _controller != null )
        {
            _controller.onActivityResult( requestCode, resultCode, intent );
        }
    }

    @Override
    public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state )
    {
        // State changes arriving before controller() has been called are lost, not queued.
        if ( _controller != null )
        {
            // Each wrapper state maps to the controller method with the same lifecycle name; any
            // state not listed falls to default and is ignored.
            switch (state)
            {
                case STARTED:
                    _controller.onStart();
                    break;
                case STOPPED:
                    _controller.onStop();
                    break;
                case PAUSED:
                    _controller.onPause();
                    break;
                case RESTARTED:
                    _controller.onRestart();
                    break;
                case DESTROYED:
                    _controller.onDestroy();
                    break;
                case RESUMED:
                    _controller.onResume();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Configuration changes are accepted but not forwarded to the controller.
     */
    @Override
    public void onConfigurationChanged( Configuration configuration )
    {
    }


    /**
     * Called by the controllers through IExtensionContext to report outcomes such as
     * SET_VALUE_COMPLETE. The code becomes the StatusEvent code on the ActionScript side and msg
     * becomes its level, which here carries the formatted payload.
     */
    @Override
    public void dispatchEvent( final String code, final String msg )
    {
        try
        {
            // Returns without waiting for ActionScript to handle the event; only an exception
            // thrown here leads to the delayed retry below.
            dispatchStatusEventAsync( code, msg );
        }
        catch (Exception ex)
        {
            // Retry the dispatch later on the main thread
            Handler handler = new Handler( Looper.getMainLooper() );
            // The retry runs after 500 ms on the main looper and goes through
            // DatabaseExtension.context, which is the most recently created context and not
            // necessarily this one. It is dropped once the extension or that context has been
            // disposed; while the context lives, each failing attempt schedules another.
            handler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    DatabaseContext context = DatabaseExtension.context;
                    if ( context != null && context._aaw != null )
                    {
                        context.dispatchEvent( code, msg );
                    }
                }
            }, 500 );
        }
    }





    ////////////////////////////////////////////////////////////////////////////////////////////
    ////     VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////

    // Hold a reference to the Database controller
    private DatabaseController          _controller         = null;

    /**
     * Non-null from construction until dispose, so besides giving access to the wrapper it marks
     * whether this context is still registered; dispose and the retry both test it.
     */
    private AndroidActivityWrapper      _aaw                = null;

}
