/*
 * Calls purgeOutstandingWrites on the context controller when c.v is true.
 */
package com.elsarix.extension.firebase.database.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.utils.Errors;

public class PurgeOutstandingWritesFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject result = null;

		try
		{
			DatabaseContext c = (DatabaseContext) context;
            if (c.v)
            {
                c.controller().purgeOutstandingWrites();
            }
		}
		catch (Exception e)
		{
			Errors.handleException( context, e );
		}

		// result is never assigned, so the runtime gets null whether or not the purge ran or
		// threw.
		return result;
	}

}
