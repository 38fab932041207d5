/*
 * Looks up the stored reference named by args[0] and returns the key string from its controller's
 * getKey. The empty string comes back when c.v is false or no reference matches the identifier.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;

public class GetKeyFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            String key = "";
            if (c.v)
            {
                String identifier = args[0].getAsString();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                // When the identifier matches nothing, the key stays the empty string instead of
                // an error being raised.
                if (ref != null)
                {
                    key = ref.getKey();
                }
            }

            result = FREObject.newObject( key );
        } catch (Exception e)
        {
            // An exception, including one from a null argument, makes the method return null
            // instead of a string.
            Errors.handleException( context, e );
        }

        return result;
    }

}
