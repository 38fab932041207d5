/*
 * Calls once on the stored reference named by args[0] and returns its boolean outcome. The answer
 * is false when c.v is false or no reference matches the identifier.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.utils.Errors;

public class OnceFunction implements FREFunction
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
                // args[0] is read outside the inner try, so a null argument reaches the outer
                // handler and the method returns null.
                String identifier   = args[0].getAsString();

                // The lookup and once share this inner catch, so their failures go to the
                // one-argument handleException and the call still returns false.
                try
                {
                    DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                    if (ref != null)
                    {
                        success = ref.once();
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
