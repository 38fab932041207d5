/*
 * Creates a new child under the stored reference named by args[0] with Firebase's push, registers
 * it with the controller and returns its identifier. The empty string is returned when c.v is
 * false or no reference matches.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.google.firebase.database.DatabaseReference;

public class PushFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            String pushIdentifier = "";
            if (c.v)
            {
                String identifier = args[0].getAsString();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                if (ref != null)
                {
                    // push only builds a reference with a generated key and writes nothing yet;
                    // data reaches that location through a later call such as SetValue on the
                    // returned identifier.
                    DatabaseReference pushRef = ref.getReference().push();
                    pushIdentifier = c.controller().storeReference( pushRef );
                }
            }

            result = FREObject.newObject( pushIdentifier );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
