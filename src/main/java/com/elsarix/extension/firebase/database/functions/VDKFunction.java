/*
 * Reads a key string and an integer id from the two arguments and passes them, with the context's
 * activity, to VDK.v. The boolean outcome is stored in the context's v field, which every other
 * function here checks before doing its work.
 */
package com.elsarix.extension.firebase.database.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.VDK;
import com.elsarix.extension.firebase.database.DatabaseContext;

public class VDKFunction implements FREFunction
{
	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		FREObject 	result = null;
		Boolean		success = false;
		
		try
		{
			// Any failure while reading the arguments or inside VDK.v is swallowed here, so
			// success stays false.
			try
			{
				String	key	            = args[0].getAsString();
				int		extensionId	    = args[1].getAsInt();
			
				success = VDK.v( context.getActivity(), key, extensionId );
			}
			catch (Exception e) 
			{
				
			}
	
			result = FREObject.newObject( success.booleanValue() );
		}
		catch (Exception e) { }
		finally
		{
			DatabaseContext c = (DatabaseContext) context;
            c.v = success;
		}
		
		return result;
	}
	
}
