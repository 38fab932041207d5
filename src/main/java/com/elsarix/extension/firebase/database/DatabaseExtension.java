/*
 * AIR's entry point for the extension: each createContext call builds a new DatabaseContext,
 * whatever the context type, and keeps it in the static context field that the context's delayed
 * dispatch retry reads; dispose clears that field.
 */
package com.elsarix.extension.firebase.database;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class DatabaseExtension
        implements FREExtension
{
    public static String ID = "com.elsarix.firebase.Database";


    public DatabaseExtension()
    {
    }


    @Override
    public void initialize()
    {
    }


    @Override
    public FREContext createContext( String contextType )
    {
        context = new DatabaseContext();
        return context;
    }


    @Override
    public void dispose()
    {
        context = null;
    }


    // STATIC REFERENCES TO HANDLE THE SINGLE CONTEXT

    public static DatabaseContext context;

}
