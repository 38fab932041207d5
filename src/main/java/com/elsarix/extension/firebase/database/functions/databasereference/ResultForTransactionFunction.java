/*
 * Hands the caller's answer for one pending transaction step back to the reference's controller.
 * args[0] names the reference, args[1] the transaction and args[2] the data identifier the answer
 * belongs to. args[3] is either null or an object with shouldAbort and resultData properties,
 * which is turned into a TransactionResult. Nothing is returned, so the runtime receives null in
 * every case.
 */
package com.elsarix.extension.firebase.database.functions.databasereference;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.firebase.database.DatabaseContext;
import com.elsarix.extension.firebase.database.controller.DatabaseReferenceController;
import com.elsarix.extension.firebase.database.controller.TransactionResult;
import com.elsarix.extension.firebase.database.controller.TransactionResultData;
import com.elsarix.extension.firebase.database.utils.Errors;
import com.elsarix.extension.firebase.database.utils.ObjectTypeUtils;

public class ResultForTransactionFunction implements FREFunction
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
                String identifier               = args[0].getAsString();
                String transactionIdentifier    = args[1].getAsString();
                String dataIdentifier           = args[2].getAsString();
                TransactionResult transactionResult = null;
                // A null args[3] is passed on as a null TransactionResult instead of a default
                // one.
                if (args[3] != null)
                {
                    transactionResult = new TransactionResult();
                    transactionResult.shouldAbort   = args[3].getProperty( "shouldAbort" ).getAsBool();
                    transactionResult.resultData    = resultDataFromFREObject( args[3].getProperty( "resultData" ) );
                }

                DatabaseReferenceController ref = c.controller().getReferenceByIdentifier( identifier );
                // If the reference identifier matches nothing, the answer is dropped without any
                // error being reported.
                if (ref != null)
                {
                    ref.resultForTransaction( transactionIdentifier, dataIdentifier, transactionResult );
                }
            }

        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }

        return result;
    }

    /**
     * Builds a TransactionResultData from an object that has priority and valueWithProperties
     * properties. The priority stays null when its property is absent, and the value is decoded by
     * ObjectTypeUtils.valueFromValueWithProperties. Any exception is printed and null is returned,
     * so resultData becomes null instead of the whole call failing.
     */
    private TransactionResultData resultDataFromFREObject( FREObject data )
    {
        try
        {
            TransactionResultData   resultData = new TransactionResultData();
            resultData.priority = data.getProperty( "priority" ) == null ? null : data.getProperty( "priority" ).getAsString();
            resultData.value    = ObjectTypeUtils.valueFromValueWithProperties( data.getProperty( "valueWithProperties" ) );
            return resultData;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

}
