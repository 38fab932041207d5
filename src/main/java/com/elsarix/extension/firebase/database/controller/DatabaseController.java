package com.elsarix.extension.firebase.database.controller;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.Logger;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.HashMap;
import java.util.UUID;

/**
 * Owns the FirebaseDatabase instance and two registries. The registries map the string identifiers
 * handed to ActionScript to reference controllers and query controllers.
 */
public class DatabaseController
        extends ActivityStateListener
{

    public final static String TAG = DatabaseController.class.getSimpleName();


    public DatabaseController( IExtensionContext extContext )
    {
        _extContext = extContext;

        _references = new HashMap<String, DatabaseReferenceController>();
        _queries = new HashMap<String, QueryController>();

        // This is the database instance for the default Firebase app.
        _database = FirebaseDatabase.getInstance();
    }




    /**
     * Disposes the stored controllers, which removes their listeners from the database, and empties
     * both maps. Then drops the database and context references. Database calls made after this
     * throw, and the exception is reported through Errors.handleException.
     */
    public void dispose()
    {
        for ( DatabaseReferenceController ref : _references.values() )
        {
            ref.dispose();
        }
        _references.clear();

        for ( QueryController q : _queries.values() )
        {
            q.dispose();
        }
        _queries.clear();

        if  ( _database != null )
        {
            _database = null;
        }

        _extContext = null;
    }





    ////////////////////////////////////////////////////////////////////////////////////////////
    ////     DATABASE INTERFACE FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * setPersistenceEnabled
     *
     * @param enabled
     * @return true if the setting was applied, false on an error
     */
    public boolean setPersistenceEnabled( boolean enabled )
    {
        Logger.d( TAG, "setPersistenceEnabled( %b )", enabled );
        try
        {
            // Firebase accepts this only before any other use of the database instance. A later
            // call throws, which is caught here and returns false.
            _database.setPersistenceEnabled( enabled );
            return true;
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }


        return false;
    }


    /**
     * getSdkVersion
     *
     * Gets the current version of the Firebase SDK
     *
     * @return the version, or an empty string on an error
     */
    public String getSdkVersion()
    {
        Logger.d( TAG, "getSdkVersion()" );
        try
        {
            return FirebaseDatabase.getSdkVersion();
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }
        return "";
    }

    /**
     * getReference
     *
     * Gets a reference to the given path, or to the root if the path is empty
     *
     * @return the identifier of the stored reference, or an empty string on an error
     */
    public String getReference( String path )
    {
        Logger.d( TAG, "getReference( %s )", path );
        try
        {
            DatabaseReference reference;
            // A null or empty path gives the root reference.
            if ( path != null && path.length() > 0 )
            {
                reference = _database.getReference( path );
            }
            else
            {
                reference = _database.getReference();
            }

            return storeReference( reference );
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }
        return "";
    }

    /**
     * getReferenceFromUrl
     *
     * Gets a reference to the location given by the url
     *
     * @return the identifier of the stored reference, or an empty string
     */
    public String getReferenceFromUrl( String url )
    {
        Logger.d( TAG, "getReferenceFromUrl( %s )", url );
        try
        {
            // A null or empty url returns an empty string without reporting an error.
            if ( url != null && url.length() > 0 )
            {
                DatabaseReference reference = _database.getReferenceFromUrl( url );
                return storeReference( reference );
            }
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }
        return "";
    }

    /**
     * purgeOutstandingWrites
     *
     * Removes all pending writes
     */
    public void purgeOutstandingWrites()
    {
        Logger.d( TAG, "purgeOutstandingWrites()" );
        try
        {
            _database.purgeOutstandingWrites();
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }
    }


    /**
     * goOnline
     *
     * Reconnects to the database server
     */
    public void goOnline()
    {
        Logger.d( TAG, "goOnline()" );
        try
        {
            _database.goOnline();
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }
    }

    /**
     * goOffline
     *
     * Disconnects from the database server
     */
    public void goOffline()
    {
        Logger.d( TAG, "goOffline()" );
        try
        {
            _database.goOffline();
        }
        catch ( Exception e )
        {
            Errors.handleException( e );
        }
    }


    /**
     * getReferenceByIdentifier
     *
     * @return the stored reference controller, or null
     */
    public DatabaseReferenceController getReferenceByIdentifier( String identifier )
    {
        Logger.d( TAG, "getReferenceFromIdentifier( %s )", identifier );
        return _references.get( identifier );
    }


    /**
     * getQueryByIdentifier
     *
     * @return the stored query controller, or null
     */
    public QueryController getQueryByIdentifier( String identifier )
    {
        Logger.d( TAG, "getQueryByIdentifier( %s )", identifier );
        return _queries.get( identifier );
    }


    public void disposeByIdentifier( String identifier )
    {
        Logger.d( TAG, "disposeByIdentifier( %s )", identifier );

        // The identifier is looked up in both maps, and an unknown identifier does nothing.
        // Reference identifiers are paths and query identifiers are UUIDs, so normally only one
        // map matches.
        DatabaseReferenceController ref = _references.get( identifier );
        if ( ref != null )
        {
            ref.dispose();
            _references.remove( identifier );
        }

        QueryController q = _queries.get( identifier );
        if ( q != null )
        {
            q.dispose();
            _queries.remove( identifier );
        }
    }




    ////////////////////////////////////////////////////////////////////////////////////////////
    ////     REFERENCE STORAGE / RETRIEVAL
    ////////////////////////////////////////////////////////////////////////////////////////////


    public String storeReference( DatabaseReference reference )
    {
        String identifier = "";
        if ( reference == null )
        {
            return identifier;
        }

        // The identifier depends only on the path, so references to the same location share one
        // controller. Storing the same location again returns the existing entry. Disposing that
        // identifier disposes the controller for every holder.
        identifier = generateIdentifierForReference( reference );

        if ( !_references.containsKey( identifier ) )
        {
            DatabaseReferenceController ref = new DatabaseReferenceController( identifier, _extContext, reference );
            _references.put( identifier, ref );
        }

        return identifier;
    }


    public String storeQuery( Query query )
    {
        String identifier = "";
        if ( query == null )
        {
            return identifier;
        }

        // Every query gets a fresh UUID, so identical queries are stored separately. Each entry
        // stays until disposeByIdentifier removes it.
        identifier = UUID.randomUUID().toString();
        QueryController q = new QueryController( identifier, _extContext, query );
        _queries.put( identifier, q );

        return identifier;
    }



    // Builds the identifier from the path of keys up to the root
    private String generateIdentifierForReference( DatabaseReference reference )
    {
        // The root has a null key and becomes "/". Every other key gets a trailing "/" and is
        // prefixed by its parent's identifier. For example, users/abc gives "/" + "users/" +
        // "abc/" = "/users/abc/". Recursion depth equals the path depth.
        String key = reference.getKey();
        if ( reference.getKey() == null )
        {
            key = "/";
        }
        else
        {
            key += "/";
        }

        if ( reference.getParent() != null )
        {
            key = generateIdentifierForReference( reference.getParent() ) + key;
        }
        return key;
    }





    ////////////////////////////////////////////////////////////////////////////////////////////
    ////     VARIABLES
    ////////////////////////////////////////////////////////////////////////////////////////////

    private IExtensionContext _extContext;

    private FirebaseDatabase _database;

    private HashMap<String, DatabaseReferenceController> _references;
    private HashMap<String, QueryController>             _queries;

}
