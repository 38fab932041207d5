/*
 * Calls removeValue on the stored reference named by args[0] and returns the boolean it reports.
 * The answer is false when c.v is false or no reference matches the identifier.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;

public class RemoveValueFunction implements FREFunction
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
                if (ref != null)
                {
                    success = ref.removeValue();
                }

            }

            result = FREObject.newObject( success );
        }
        catch (Exception e)
        {
            // This outer catch uses the one-argument handleException without the context; the
            // method still returns null after an exception.
            Errors.handleException( e );
        }

        return result;
    }

}
