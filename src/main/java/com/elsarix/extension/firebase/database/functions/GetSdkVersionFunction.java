/*
 * Returns the string from the context controller's getSdkVersion, or the empty string when c.v is
 * false.
 */
package com.elsarix.extension.firebase.database.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.utils.Errors;

public class GetSdkVersionFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;

		try
		{
			DatabaseContext c = (DatabaseContext) context;
            String version = "";
            if (c.v)
            {
                // The version is only requested when c.v is true.
                version = c.controller().getSdkVersion();
            }
			result = FREObject.newObject( version );
		}
		catch (Exception e)
		{
			// After an exception the runtime receives null instead of a string.
			Errors.handleException( context, e );
		}

		return result;
	}

}
