/*
 * Reads an identifier, an object carrying a type name and a value, and an optional child key. It
 * resolves the identifier to a stored reference or query and builds an endAt query on it through
 * the private helper, which picks the overload by type name and key presence. The resulting Query
 * goes to the controller's storeQuery, and the string identifier it returns goes back to the
 * caller. The source reference or query is left as it was, so queries can be chained by passing a
 * returned identifier back in.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.query;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.controller.QueryController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;
import com.google.firebase.database.Query;

/**
 * Builds an endAt query from a typed value and an optional child key, stores it and returns its
 * identifier, or an empty string when nothing matched.
 */
public class EndAtFunction implements FREFunction
{

    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;
        try
        {
            DatabaseContext ctx = (DatabaseContext) context;
            String queryIdentifier = "";
            
            if (ctx.v)
            {
                String identifier = args[ 0 ].getAsString();
                // The second argument carries a type name alongside the value, e.g. type "int"
                // with value 5 arrives as the Double 5.0.
                String type = args[ 1 ].getProperty( "type" ).getAsString();
                // ObjectTypeUtils.getObjectByType turns the raw value into the Java class that the
                // helper later casts to.
                Object value = ObjectTypeUtils.getObjectByType( args[ 1 ].getProperty( "value" ), type );
                
                String key;
                // A null third argument selects the overloads without a key.
                if (args[ 2 ] == null)
                {
                    key = null;
                }
                else
                {
                    key = args[ 2 ].getAsString();
                }
                
                // References are looked up before queries, so an identifier known to both resolves
                // to the reference.
                DatabaseReferenceController ref = ctx.controller().getReferenceByIdentifier( identifier );
                if (ref != null)
                {
                    // The DatabaseReference serves as the base Query here, since the helper
                    // accepts any Query.
                    Query query = endAt( value, type, key, ref.getReference() );
                    queryIdentifier = ctx.controller().storeQuery( query );
                }
                else
                {
                    QueryController q = ctx.controller().getQueryByIdentifier( identifier );
                    if (q != null)
                    {
                        Query query = endAt( value, type, key, q.getQuery() );
                        queryIdentifier = ctx.controller().storeQuery( query );
                    }
                }
            }
            
            // An empty string tells the caller that nothing matched or c.v was false; null means
            // an exception was raised.
            result = FREObject.newObject( queryIdentifier );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return result;
    }


    /**
     * End at the appropriate specific method 
     * - based on the type of the parameter and if we have a key
     */
    private Query endAt(Object value, String type, String key, Query q)
    {
        // A value whose Java class does not match the type name makes the cast throw. The
        // exception reaches call's catch, and the caller receives null.
        Query query = null;
        // Number, int and uint all use the Double overload because getObjectByType converts them
        // to double. Any other type name leaves the query null.
        if (type.equals( "String" ))
        {
            // Without a key, the bound applies to the ordered value alone.
            if (key == null)
            {
                query = q.endAt( (String) value );
            }
            else
            {
                // With a key, children whose value equals the bound are further limited by key.
                // For example, a bound of "m" with key "k2" keeps children valued "m" only up to
                // key "k2".
                query = q.endAt( (String) value, key );
            }            
        }
        else if (type.equals( "Boolean" ))
        {
            if (key == null)
            {
                query = q.endAt( (Boolean) value );
            }
            else
            {
                query = q.endAt( (Boolean) value, key );
            }            
        }
        else if ("Number".equals( type ) || 
                 "int".equals( type ) || 
                 "uint".equals( type ))
        {
            if (key == null)
            {
                query = q.endAt( (Double) value );
            }
            else
            {
                // For example, type "int" with value 10 and key "k" becomes endAt(10.0, "k").
                query = q.endAt( (Double) value, key );
            }            
        }
        
        return query;
    }
        
    
    
}
