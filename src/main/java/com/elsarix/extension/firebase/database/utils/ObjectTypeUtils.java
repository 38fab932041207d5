/*
 * Decodes typed value descriptors into Java values for the Firebase database, in two parallel
 * forms: one reads org.json objects and the other reads FREObjects from the runtime. A descriptor
 * carries a type name and a value, plus parallel keys and values arrays for containers.
 * valueFromValueWithProperties extracts these parts, and getObjectByType switches on the type,
 * recursing back through valueFromValueWithProperties for each Array element or Object entry. Any
 * of the three numeric type names becomes a Double, and an Object whose entries mark a server
 * timestamp becomes ServerValue.TIMESTAMP.
 */
package com.elsarix.extension.firebase.database.utils;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.elsarix.core.utils.FREUtils;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectTypeUtils
{
    public static final String TAG = ObjectTypeUtils.class.getSimpleName();
    
    
    public static Object valueFromValueWithProperties( JSONObject valueWithProperties ) throws Exception
    {
        Object value = null;
        
        if (valueWithProperties != null)
        {
            // getJSONArray throws when the key is missing, so even a scalar descriptor such as a
            // String must carry keys and values arrays in this JSON form.
            String type = valueWithProperties.getString( "type" );
            JSONArray keys = valueWithProperties.getJSONArray( "keys" );
            JSONArray values = valueWithProperties.getJSONArray( "values" );
            
            // The whole descriptor is passed as the object, and the scalar branches read its
            // "value" field. The FREObject form instead passes the value property itself.
            value = ObjectTypeUtils.getObjectByType( valueWithProperties, type, keys, values );
        }
        
        return value;
    }
    
    
    
    public static Object getObjectByType( JSONObject object, String type, JSONArray keys, JSONArray values ) throws Exception
    {
        Object result;
        
        if (object == null)
        {
            result = null;
        }
        else
        {
            //  NUMBER
            if ("Number".equals( type )
                    || "int".equals( type )
                    || "uint".equals( type ))
            {
                // Number, int and uint all decode as Double, so an int 3 becomes 3.0.
                result = object.getDouble( "value" );
            }
            
            //  BOOLEAN
            else if ("Boolean".equals( type ))
            {
                result = object.getBoolean( "value" );
            }
            
            //  STRING
            else if ("String".equals( type ))
            {
                result = object.getString( "value" );
            }
            
            //  ARRAY
            else if ("Array".equals( type ) && values != null)
            {
                List<Object> array = new ArrayList<Object>();
                JSONObject valueObject = null;
                Object vo = null;
                
                for (int i = 0; i < values.length(); i++)
                {
                    valueObject = values.getJSONObject( i );
                    vo = valueFromValueWithProperties( valueObject );
                    if (vo != null)    array.add( vo );
                }
                
                result = array;
            }
            
            //  OBJECT
            else if ("Object".equals( type )
                     && keys != null
                     && values != null)
            {
                Map<String, Object> map = new HashMap<>();
                
                JSONObject valueObject = null;
                Object v = null;
                
                // Keys and values are paired by index over the length of keys. Extra values are
                // ignored, and an entry that decodes to null is left out. As in an Array, a
                // failing entry throws out of the whole call.
                for (int i = 0; i < keys.length(); i++)
                {
                    // With fewer values than keys, getJSONObject throws at the first missing
                    // index: for example, three keys and two values fail on index 2.
                    valueObject = values.getJSONObject( i );
                    v = valueFromValueWithProperties( valueObject );
                    if (v != null)    map.put( keys.getString( i ), v );
                }
                
                //  check for the special value types
                if (map.containsKey( "_dt_type" ) && map.containsKey( "_dt_value" ))
                {
                    if (map.get( "_dt_type" ).equals( "ServerValue" ) && map.get( "_dt_value" ).equals( "TIMESTAMP" ))
                    {
                        result = ServerValue.TIMESTAMP;
                    }
                    else
                    {
                        result = map;
                    }
                }
                else
                {
                    result = map;
                }
            }
            
            //  OTHER
            else
            {
                throw new Exception( "Invalid Type" );
            }
        }
        
        return result;
    }

    
    
    public static Object valueFromValueWithProperties( FREObject valueWithProperties ) throws Exception
    {
        Object value = null;
        
        if (valueWithProperties != null)
        {
            String type = valueWithProperties.getProperty( "type" ).getAsString();
            String[] keys = FREUtils.GetObjectAsArrayOfStrings( (FREArray) valueWithProperties.getProperty( "keys" ) );
            FREArray values = (FREArray) valueWithProperties.getProperty( "values" );
            
            // Only the "value" property is passed on as the object, so a descriptor whose value
            // property comes back null decodes to null before its type is even checked.
            value = ObjectTypeUtils.getObjectByType( valueWithProperties.getProperty( "value" ), type, keys, values );
        }
        
        return value;
    }
    
    
    public static Object getObjectByType( FREObject object, String type ) throws Exception
    {
        // Containers need keys and values, so this shortcut suits scalar types only.
        return getObjectByType( object, type, null, null);
    }

    
    
    public static Object getObjectByType( FREObject object, String type, String[] keys, FREArray values ) throws Exception
    {
        Object result;
        
        if (object == null)
        {
            result = null;
        }
        else
        {
            //  NUMBER
            if ("Number".equals( type )
                    || "int".equals( type )
                    || "uint".equals( type ))
            {
                result = object.getAsDouble();
            }
            
            //  BOOLEAN
            else if ("Boolean".equals( type ))
            {
                result = object.getAsBool();
            }
            
            //  STRING
            else if ("String".equals( type ))
            {
                result = object.getAsString();
            }
            
            //  ARRAY
            else if ("Array".equals( type ) && values != null)
            {
                List<Object> array = new ArrayList<Object>();
                FREObject valueObject = null;
                Object v = null;
                // An element whose descriptor or value property comes back null decodes to null
                // and is dropped, so later elements shift down: three descriptors with a null
                // middle value give a two-element list.
                for (long i = 0; i < values.getLength(); i++)
                {
                    valueObject = values.getObjectAt( i );
                    v = valueFromValueWithProperties( valueObject );
                    if (v!=null)    array.add( v );
                }
                result = array;
            }
            
            //  OBJECT
            else if ("Object".equals( type )
                    && keys != null
                    && values != null)
            {
                Map<String, Object> map = new HashMap<>();
                FREObject valueObject = null;
                Object v = null;
                // Same index pairing as the JSON form. Nulls are skipped, and a failing entry
                // aborts the call.
                for (int i=0; i<keys.length; i++)
                {
                    valueObject = values.getObjectAt( i );
                    v = valueFromValueWithProperties( valueObject );
                    if (v!=null)    map.put( keys[ i ], v );
                }
                
                //  check for the special value types
                if (map.containsKey( "_dt_type" ) && map.containsKey( "_dt_value" ))
                {
                    // This is the same timestamp marker as the JSON form: an Object with _dt_type
                    // "ServerValue" and _dt_value "TIMESTAMP" becomes Firebase's server-side
                    // timestamp placeholder instead of a map.
                    if (map.get( "_dt_type").equals( "ServerValue" ) && map.get( "_dt_value").equals( "TIMESTAMP" ))
                    {
                        result = ServerValue.TIMESTAMP;
                    }
                    else
                    {
                        result = map;
                    }
                }
                else
                {
                    result = map;
                }
            }
            
            //  OTHER
            else
            {
                // Array and Object also land here through the two-argument overload, which passes
                // null keys and values. Callers of that overload can therefore decode only String,
                // Boolean and the numeric types.
                throw new Exception( "Invalid Type" );
            }
            
        }
        
        return result;
    }
    

    
}
