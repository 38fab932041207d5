/*
 * Bridges one call to DatabaseReferenceController.updateChildren. The first argument names a
 * reference held by the context's controller, and ObjectTypeUtils converts the second into a Java
 * value. Errors from conversion, lookup or the update are caught inside, so the caller still gets
 * a Boolean, false.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;

import java.util.Map;

/**
 * Updates the named children of a stored reference with a converted Object value and returns the
 * controller's boolean. A value that is no Object gives false.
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

            boolean success     = false;
            // When c.v is false, no argument is read and false is returned.
            if (c.v)
            {
                String identifier               = args[0].getAsString();
                FREObject valueWithProperties   = args[1];

                // Exceptions here go to Errors.handleException without the context and leave
                // success false. Only a failure in the outer steps makes the result null.
                try
                {
                    Object value = ObjectTypeUtils.valueFromValueWithProperties( valueWithProperties );
                    DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                    if (ref != null && value instanceof Map)
                    {
                        success = ref.updateChildren( (Map<String, Object>) value );
                    }
                }
                catch (Exception e)
                {
                    Errors.handleException( e );
                }
            }

            // Reached on every path through the inner block, including an unknown identifier.
            result = FREObject.newObject( success );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

}
