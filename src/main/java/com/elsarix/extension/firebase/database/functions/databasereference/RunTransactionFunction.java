/*
 * Starts a transaction through runTransaction on the stored reference named by args[0], passing
 * the fireLocalEvents flag from args[1]. Returns the transaction identifier that comes back, the
 * kind of string ResultForTransactionFunction takes as its transaction identifier.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;

public class RunTransactionFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            String transactionIdentifier = "";
            if (c.v)
            {
                String identifier = args[0].getAsString();
                boolean fireLocalEvents = args[1].getAsBool();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                // When the identifier matches nothing, no transaction starts and the empty string
                // is returned.
                if (ref != null)
                {
                    transactionIdentifier = ref.runTransaction( fireLocalEvents );
                }

            }

            result = FREObject.newObject( transactionIdentifier );
        }
        catch (Exception e)
        {
            // After an exception the method returns null instead of a string.
            Errors.handleException( context, e );
        }

        return result;
    }

}
