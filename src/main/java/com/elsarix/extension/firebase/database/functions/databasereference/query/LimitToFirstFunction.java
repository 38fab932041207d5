/*
 * Reads an identifier and an integer limit and resolves the identifier to a stored reference, or
 * else to a stored query. It applies limitToFirst to the Query found and stores the result with
 * the controller's storeQuery, returning the identifier it gives. The looked-up reference or query
 * stays as it was, so returned identifiers can be passed in again to build on them.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.query;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.controller.QueryController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.google.firebase.database.Query;

/**
 * Limits a stored reference or query to its first children and returns the identifier under which
 * the resulting query is stored.
 */
public class LimitToFirstFunction implements FREFunction
{

    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;
        try
        {
            DatabaseContext ctx = (DatabaseContext) context;
            // Stays empty when ctx.v is false or the identifier matches nothing, so the caller
            // then receives an empty string.
            String queryIdentifier = "";
            
            if (ctx.v)
            {
                String identifier = args[ 0 ].getAsString();
                // getAsInt reads the ActionScript number as an int. Firebase rejects a limit of
                // zero or less by throwing, which the catch turns into a null result.
                int limit = args[ 1 ].getAsInt();
                
                // References are looked up before queries, so an identifier known to both resolves
                // to the reference.
                DatabaseReferenceController ref = ctx.controller().getReferenceByIdentifier( identifier );
                if (ref != null)
                {
                    // A DatabaseReference is itself a Query, so the limit applies to it directly.
                    Query query = ref.getReference().limitToFirst( limit );
                    queryIdentifier = ctx.controller().storeQuery( query );
                }
                else
                {
                    QueryController q = ctx.controller().getQueryByIdentifier( identifier );
                    if (q != null)
                    {
                        // Firebase throws if the stored query already carries a limit, so only one
                        // limit can be set per chain.
                        Query query = q.getQuery().limitToFirst( limit );
                        queryIdentifier = ctx.controller().storeQuery( query );
                    }
                }
            }
            
            result = FREObject.newObject( queryIdentifier );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        // Null when an exception was raised.
        return result;
    }

}
