/*
 * Looks up the stored reference named by args[0], asks Firebase for its parent, registers that
 * parent with the controller and returns the parent's new identifier. The empty string is returned
 * when c.v is false, the identifier matches nothing, or there is no parent.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.google.firebase.database.DatabaseReference;

public class GetParentFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            String parentIdentifier = "";
            if (c.v)
            {
                String identifier = args[0].getAsString();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                if (ref != null)
                {
                    DatabaseReference parentRef = ref.getReference().getParent();
                    // Firebase's getParent returns null for the database root, so asking for the
                    // root's parent yields the empty string and nothing is stored.
                    if (parentRef != null)
                    {
                        parentIdentifier = c.controller().storeReference( parentRef );
                    }
                }
            }

            result = FREObject.newObject( parentIdentifier );
        } catch (Exception e)
        {
            // After an exception the method returns null instead of a string.
            Errors.handleException( context, e );
        }

        return result;
    }

}
