/*
 * Resolves the identifier first as a stored reference, then as a stored query, and calls
 * addChildEventListener on whichever controller matches, returning its Boolean. Only the
 * identifier argument is read. The controller owns the listener, so this function keeps no state
 * of its own.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.query;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.controller.QueryController;
import com.elsarix.extension.firebase.database.utils.Errors;

/**
 * Adds the child listener to the reference or query named by the first argument and reports
 * whether the controller added it.
 */
public class AddChildListenerFunction implements FREFunction
{

    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        FREObject result = null;
        try
        {
            DatabaseContext ctx = (DatabaseContext) context;
            // Returned as false when ctx.v is false or the identifier matches neither a reference
            // nor a query.
            boolean success = false;
            
            if (ctx.v)
            {
                String identifier = args[ 0 ].getAsString();
                
                // References take precedence over queries with the same identifier.
                DatabaseReferenceController ref = ctx.controller().getReferenceByIdentifier( identifier );
                if (ref != null)
                {
                    // The query lookup is never tried once a reference matches, even if that
                    // reference reports false.
                    success = ref.addChildEventListener();
                }
                else
                {
                    QueryController q = ctx.controller().getQueryByIdentifier( identifier );
                    if (q != null)
                    {
                        success = q.addChildEventListener();
                    }
                }
            }
            
            result = FREObject.newObject( success );
        }
        catch (Exception e)
        {
            // Unlike the query builders in this package, the exception is reported without the
            // context.
            Errors.handleException( e );
        }
        // Null rather than false when an exception was raised.
        return result;
    }

}
