/*
 * Reads three arguments: an identifier, a value that ObjectTypeUtils converts, and a priority that
 * may be null. It hands the value and priority to the stored reference's onDisconnect_setValue and
 * returns that Boolean. Unknown identifiers and a false c.v give false; exceptions go with the
 * context to Errors.handleException and give null.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.disconnect;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;

/**
 * Registers a converted value, with an optional priority, to be written to a stored reference when
 * this client disconnects.
 */
public class SetValueFunction implements FREFunction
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
                // Conversion runs before the lookup, so if it throws, the call returns null even
                // when the identifier is unknown.
                Object value    = ObjectTypeUtils.valueFromValueWithProperties( args[1] );
                // A null third argument means no priority.
                String priority = args[2] == null ? null : args[2].getAsString();

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                if (ref != null)
                {
                    // The priority string is passed through as is, null included.
                    success = ref.onDisconnect_setValue( value, priority );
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
