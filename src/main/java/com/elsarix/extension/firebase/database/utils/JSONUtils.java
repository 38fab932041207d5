/*
 * Converts Firebase DataSnapshot and MutableData trees, and the plain Map and List values they
 * yield, into org.json objects. Both tree converters recurse child by child. Each node's value
 * goes through toJsonValue, which rebuilds nested Maps as JSONObjects and Lists as JSONArrays and
 * leaves other values as they are.
 */
package com.elsarix.extension.firebase.database.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.MutableData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils
{

    
    public static JSONObject snapshotToJson( DataSnapshot dataSnapshot ) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        // "exists" is always written. Key, priority and value are added only for an existing
        // snapshot, and a null priority leaves no "priority" key because org.json put removes a
        // key given null.
        jsonObject.put( "exists", dataSnapshot.exists() );
        
        if (dataSnapshot.exists())
        {
            jsonObject.put( "key", dataSnapshot.getKey() );
            jsonObject.put( "priority", dataSnapshot.getPriority() );
            jsonObject.put( "value", toJsonValue( dataSnapshot.getValue() ) );
        }
        
        // Children are listed in addition to the full value, so a parent's data appears once
        // inside "value" and again, node by node, under "children".
        if (dataSnapshot.hasChildren())
        {
            JSONArray jsonChildren = new JSONArray();
            for(DataSnapshot childSnapshot : dataSnapshot.getChildren())
            {
                jsonChildren.put( snapshotToJson( childSnapshot ) );
            }
            jsonObject.put( "children", jsonChildren );
        }
        
        return jsonObject;
    }
    
    
    public static JSONObject mutableDataToJson( MutableData mutableData ) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        // Unlike a snapshot, there is no exists flag: key and priority are always put, and value
        // is omitted when it is null.
        jsonObject.put( "key", mutableData.getKey() );
        jsonObject.put( "priority", mutableData.getPriority() );
        if (mutableData.getValue() != null)
        {
            jsonObject.put( "value", toJsonValue( mutableData.getValue() ) );
        }
        
        if (mutableData.hasChildren())
        {
            JSONArray children = new JSONArray();
            
            for (MutableData child : mutableData.getChildren())
            {
                children.put( mutableDataToJson( child ) );
            }
            
            jsonObject.put( "children", children );
        }
        
        return jsonObject;
    }
    
    
    
    public static Object toJsonValue( Object value )
    {
        Object result;
        
        //  Map
        if (value instanceof Map)
        {
            JSONObject object = new JSONObject();
            result = object;
            // The explicit iterator lets each copied entry be removed from the passed map
            // afterwards. A non-String key fails the cast at put; that failure, or any other
            // failure in an entry, is swallowed and the entry is simply left out.
            Iterator it = ((Map) value).entrySet().iterator();
            while (it.hasNext())
            {
                try
                {
                    Map.Entry<String, Object> pair = (Map.Entry) it.next();
                    object.put( pair.getKey(), toJsonValue( pair.getValue() ) );
                    it.remove();
                }
                catch (Exception e)
                {
                }
            }
        }
        
        // List
        else if (value instanceof List)
        {
            JSONArray array = new JSONArray();
            result = array;
            for (Object v : (List) value)
            {
                try
                {
                    // A failing element is skipped rather than written, so the resulting array can
                    // be shorter than the list.
                    array.put( toJsonValue( v ) );
                }
                catch (Exception e)
                {
                }
            }
        }
        
        // Item
        else
        {
            result = value;
        }
        
        return result;
    }
    
    
    
}
