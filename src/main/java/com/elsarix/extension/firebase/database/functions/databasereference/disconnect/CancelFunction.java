/*
 * Looks up the reference stored under the first argument and passes back the Boolean that its
 * controller's onDisconnect_cancel returns. An unknown identifier, or c.v being false, gives
 * false. An exception anywhere goes to Errors.handleException with the context and gives null.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.disconnect;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;

/**
 * Drops the writes registered to run when this client disconnects, at or below a stored reference.
 */
public class CancelFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            boolean success = false;
            if (c.v)
            {
                String identifier = args[0].getAsString();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                // A missing reference is no error; the call just reports false.
                if (ref != null)
                {
                    success = ref.onDisconnect_cancel();
                }
            }

            result = FREObject.newObject( success );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
