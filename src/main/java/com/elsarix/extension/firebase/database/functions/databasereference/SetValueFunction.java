/*
 * Decodes the value in args[1] with ObjectTypeUtils.valueFromValueWithProperties and writes it
 * through setValue on the stored reference named by args[0], with an optional priority from
 * args[2]. Returns true only when setValue reports success.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;

public class SetValueFunction implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        FREObject result = null;

        try
        {
            DatabaseContext c = (DatabaseContext) context;

            boolean success     = false;
            if (c.v)
            {
                String identifier           = args[0].getAsString();
                FREObject valueWithProperties   = args[1];
                // A null args[2] gives a null priority, which is passed on to setValue as it is.
                String priority             = args[2] == null ? null : args[2].getAsString();

                try
                {
                    // Decoding runs before the lookup, so a value that cannot be decoded fails
                    // even when the identifier is unknown. Either failure goes to the one-argument
                    // handleException, and the call returns false.
                    Object value = ObjectTypeUtils.valueFromValueWithProperties( valueWithProperties );
                    DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                    if (ref != null)
                    {
                        success = ref.setValue( value, priority );
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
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
