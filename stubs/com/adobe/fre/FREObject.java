// Stand-in for the AIR runtime's Java API (com.adobe.fre), which the AIR runtime hands to a native
// extension and no registry serves. It holds one ActionScript value: a String, Boolean, int,
// Number, an Object with named properties, or an Array (FREArray).
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

public class FREObject
{
    private final Object value;
    private final Map<String, FREObject> properties;

    FREObject( Object value, Map<String, FREObject> properties )
    {
        this.value = value;
        this.properties = properties;
    }

    public static FREObject newObject( String value ) { return new FREObject( value, null ); }

    public static FREObject newObject( boolean value ) { return new FREObject( value, null ); }

    public static FREObject newObject( int value ) { return new FREObject( value, null ); }

    public static FREObject newObject( double value ) { return new FREObject( value, null ); }

    /** An instance of an ActionScript class, such as "Object", whose properties are then set. */
    public static FREObject newObject( String className, FREObject[] constructorArgs )
    {
        // The constructor arguments are ignored and the class name is only kept for toString,
        // unlike AIR, which runs the ActionScript constructor and throws when the class does not
        // exist.
        return new FREObject( className, new HashMap<String, FREObject>() );
    }

    public String getAsString() { return as( String.class ); }

    public boolean getAsBool() { return as( Boolean.class ); }

    public int getAsInt()
    {
        double number = getAsDouble();
        if ( number != (int) number ) throw new IllegalStateException( "FRETypeMismatchException: not an int" );
        return (int) number;
    }

    public double getAsDouble() { return as( Number.class ).doubleValue(); }

    /** Null for a property that is null or absent. */
    public FREObject getProperty( String name )
    {
        if ( properties == null ) throw new IllegalStateException( "FRETypeMismatchException: not an Object" );
        return properties.get( name );
    }

    public void setProperty( String name, FREObject propertyValue )
    {
        if ( properties == null ) throw new IllegalStateException( "FRETypeMismatchException: not an Object" );
        properties.put( name, propertyValue );
    }

    /** The value, for a host to print. */
    @Override
    public String toString() { return properties == null ? String.valueOf( value ) : "[object " + value + "]"; }

    private <T> T as( Class<T> type )
    {
        if ( properties != null || !type.isInstance( value ) )
        {
            // A mismatch throws IllegalStateException in this stub, whereas AIR throws the checked
            // FRETypeMismatchException.
            throw new IllegalStateException( "FRETypeMismatchException: not a " + type.getSimpleName() );
        }
        return type.cast( value );
    }
}
