/*
 * Passes the identifier in args[0] to the controller's disposeByIdentifier when c.v is true.
 * Nothing is returned, so the runtime receives null in every case.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.utils.Errors;

public class DisposeFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;
            if (c.v)
            {
                // There is no null check here: a null argument throws, and the exception goes to
                // Errors.handleException.
                String identifier = args[0].getAsString();

                c.controller().disposeByIdentifier( identifier );
            }
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
