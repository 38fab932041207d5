// Stand-in for the AIR runtime's Java API (com.adobe.fre): an ActionScript Array.
package com.adobe.fre;

import java.util.HashMap;

public class FREArray extends FREObject
{
    private final FREObject[] elements;

    private FREArray( int length )
    {
        super( "Array", new HashMap<String, FREObject>() );
        elements = new FREObject[ length ];
    }

    /**
     * Unlike AIR's FREArray, these methods declare no checked exceptions.
     */
    public static FREArray newArray( int numElements ) { return new FREArray( numElements ); }

    public long getLength() { return elements.length; }

    public FREObject getObjectAt( long index ) { return elements[ (int) index ]; }

    public void setObjectAt( long index, FREObject value ) { elements[ (int) index ] = value; }
}
