/*
 * Turns Firebase keepSynced on or off, using the flag in args[1], for the object named by args[0],
 * which may be a stored reference or a stored query. The reference lookup runs first, and the
 * query lookup runs only when it finds nothing. Returns true only if an object was found and its
 * keepSynced call did not throw.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.controller.QueryController;
import com.elsarix.extension.firebase.database.utils.Errors;

public class KeepSyncedFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            boolean     success     = false;

            if (c.v)
            {
                String identifier   = args[0].getAsString();
                boolean keepSynced  = args[1].getAsBool();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                if (ref != null)
                {
                    // A keepSynced failure is caught here and reported with the one-argument
                    // handleException, so the call returns false instead of null.
                    try
                    {
                        ref.getReference().keepSynced( keepSynced );
                        success = true;
                    }
                    catch (Exception e)
                    {
                        Errors.handleException( e );
                    }
                }
                else
                {
                    // Reached only when the identifier names no reference. If no query matches
                    // either, success stays false.
                    QueryController query = c.controller().getQueryByIdentifier( identifier );
                    if (query != null)
                    {
                        try
                        {
                            query.getQuery().keepSynced( keepSynced );
                            success = true;
                        }
                        catch (Exception e)
                        {
                            Errors.handleException( e );
                        }
                    }
                }

            }

            result = FREObject.newObject( success );
        }
        catch (Exception e)
        {
            // Failures outside the inner blocks, such as a null argument, are routed here and make
            // the method return null.
            Errors.handleException( context, e );
        }

        return result;
    }

}
