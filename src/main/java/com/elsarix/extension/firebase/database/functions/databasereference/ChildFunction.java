/*
 * Looks up the stored reference named by args[0], builds its child at the path in args[1] with
 * Firebase's child call and registers that child with storeReference. The caller gets back the new
 * identifier, the kind of string the other reference functions here take as args[0]. The empty
 * string is returned when c.v is false or no reference is found.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.google.firebase.database.DatabaseReference;

public class ChildFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            String childIdentifier = "";
            if (c.v)
            {
                String identifier   = args[0].getAsString();
                String childPath    = args[1].getAsString();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                // A null lookup result means the identifier matched nothing, so no child is made
                // and the empty string is kept.
                if (ref != null)
                {
                    DatabaseReference childReference = ref.getReference().child( childPath );
                    childIdentifier = c.controller().storeReference( childReference );
                }
            }

            result = FREObject.newObject( childIdentifier );
        }
        catch (Exception e)
        {
            // An exception, for example from a null argument, makes the method return null instead
            // of a string.
            Errors.handleException( context, e );
        }

        return result;
    }

}
