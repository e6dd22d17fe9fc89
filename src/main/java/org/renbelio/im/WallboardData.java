/*
 * A wallboard entry made of an id and an ordered list of key, value and color entries, serialised
 * as {"id", "keyvalues": [...]}.
 */
package org.renbelio.im;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallboardData {

    private String id;
    private List <WallboardKeyValue> listOfKeyValues = null;

    public WallboardData() {
	 listOfKeyValues = new LinkedList<>();
    }
    
    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    /**
     * Entries with a null key or value are dropped without notice. The others keep the order they
     * were added in, and duplicate keys are kept as separate entries.
     */
    public void addKeyValue(String key, String value, int color)  {
	if(key == null || value == null) {
	    return;
	}
	WallboardKeyValue kv = new WallboardKeyValue();
	kv.setKey(key);
	kv.setValue(value);
	kv.setColor(color);
	
	listOfKeyValues.add(kv);
    }
    
	
    /**
     * Each entry is serialised in insertion order; if any put throws, the whole result is null.
     */
    public JSONObject toJSON()
    {
    		try {
    		    JSONObject r = new JSONObject();
    		    r.put("id", getId());
    		    JSONArray rr = new JSONArray();
    		    
    		    Iterator<WallboardKeyValue> i = listOfKeyValues.iterator();
    		    while(i.hasNext()) {
    			WallboardKeyValue kv =  i.next();
    			rr.put( kv.toJSON() ); 
    		    }
    		    r.put("keyvalues", rr );
    		    return r;
    		}
    		catch(Exception ex) {
    			return null;
    		}    	
    }
}
