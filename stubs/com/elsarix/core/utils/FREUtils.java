// Stand-in for the maker's core library (com.elsarix.core): helpers for AIR values.
package com.elsarix.core.utils;

import com.adobe.fre.FREArray;

public class FREUtils
{
    /** The array's strings, or null for no array. */
    public static String[] GetObjectAsArrayOfStrings( FREArray array )
    {
        if ( array == null ) return null;
        String[] strings = new String[ (int) array.getLength() ];
        for ( int i = 0; i < strings.length; i++ )
        {
            strings[ i ] = array.getObjectAt( i ).getAsString();
        }
        return strings;
    }
}
