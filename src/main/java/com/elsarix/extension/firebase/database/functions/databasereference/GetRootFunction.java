/*
 * Looks up the stored reference named by args[0], takes its Firebase root reference, registers
 * that root with the controller and returns the root's new identifier. The empty string is
 * returned when c.v is false or the identifier matches nothing.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.google.firebase.database.DatabaseReference;

public class GetRootFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            String rootIdentifier = "";
            if (c.v)
            {
                String identifier = args[0].getAsString();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                if (ref != null)
                {
                    // Unlike getParent, getRoot gives a reference even when called on the root
                    // itself, so no null check is needed before storing.
                    DatabaseReference rootRef = ref.getReference().getRoot();
                    rootIdentifier = c.controller().storeReference( rootRef );
                }
            }

            result = FREObject.newObject( rootIdentifier );
        } catch (Exception e)
        {
            // After an exception the method returns null instead of a string.
            Errors.handleException( context, e );
        }

        return result;
    }

}
