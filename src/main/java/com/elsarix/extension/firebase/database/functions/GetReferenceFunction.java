/*
 * Takes a path from the first argument, passes it to the context controller's getReference and
 * returns the string identifier that comes back. The empty string is returned when c.v is false.
 */
package com.elsarix.extension.firebase.database.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.utils.Errors;

public class GetReferenceFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;

		try
		{
			DatabaseContext c = (DatabaseContext) context;
			String identifier = "";
			if (c.v)
			{
				// A null first argument is passed on to the controller as null instead of failing
				// here.
				String path = args[0] == null ? null : args[0].getAsString();
				identifier = c.controller().getReference( path );
			}
			result = FREObject.newObject( identifier );
		}
		catch (Exception e)
		{
			// After any exception the method returns null instead of a string.
			Errors.handleException( context, e );
		}

		return result;
	}

}
