/*
 * Converts the second argument with ObjectTypeUtils and, when it is a Map, hands it to the stored
 * reference's onDisconnect_updateChildren, returning that Boolean. This has no inner try block,
 * unlike the immediate updateChildren bridge, so a conversion exception reaches the outer catch
 * and the caller gets null instead of false.
 */
package com.elsarix.extension.firebase.database.functions.databasereference.disconnect;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;

import java.util.Map;

/**
 * Registers an update of the named children of a stored reference for when this client
 * disconnects. A value that is no Object gives false.
 */
public class UpdateChildrenFunction implements FREFunction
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
                Object value = ObjectTypeUtils.valueFromValueWithProperties( args[1] );

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                // Any converted value that is not a Map, like an unknown identifier, leaves
                // success false without an exception.
                if (ref != null && value instanceof Map)
                {
                    success = ref.onDisconnect_updateChildren( (Map<String, Object>) value );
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
