/*
 * Reads a boolean from the first argument, passes it to the controller's setPersistenceEnabled and
 * returns the controller's boolean answer. The answer is false when c.v is false.
 */
package com.elsarix.extension.firebase.database.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.utils.Errors;

public class SetPersistenceEnabledFunction implements FREFunction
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
                // There is no null check on args[0], so a missing argument throws, goes to
                // Errors.handleException and yields null instead of false.
                boolean enabled = args[0].getAsBool();
                success = c.controller().setPersistenceEnabled( enabled );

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
