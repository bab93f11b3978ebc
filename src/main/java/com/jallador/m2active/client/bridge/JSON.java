/*
 * Converts between Lua tables and JSON text for scripts through two functions, fromTable and
 * toTable. fromTable walks a table recursively with tableToJson, emitting a JSON array when
 * isArrayTable finds keys 1 to n and an object otherwise, then returns the text. toTable picks
 * JSONObject or JSONArray from the first non-blank character and turns the result into a table
 * with RequestTask.jsonToLua, yielding nil on bad input.
 */
package com.jallador.m2active.client.bridge;

import com.jallador.m2active.client.http.HttpClientModule;
import com.jallador.m2active.client.http.RequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.stdlib.BaseLib;

public class JSON extends ScriptModule {

	private static volatile JSON instance;
	
	@Override
	protected String getModuleName() {
		return "JSON";
	}
	
	
	public static void register() {
		registerClass("JSON", JSON.class);
        defineFunction("fromTable",	new GetJsonFunction());
        defineFunction("toTable", new ParseJsonFunction());

        instance = new JSON();
        finishClassValue(instance);
	}

	/**
	 * True only for a non-empty table whose keys are all numbers of at least 1 and whose key count
	 * equals the largest key; e.g. keys {1,2,3} give count 3 against max 3, true, while {1,3} give
	 * count 2 against max 3, false.
	 */
	private static boolean isArrayTable(LuaTable t){
		Object keys[] = t.keys();
		int count = 0;
		double max = 0;
		
		for(int i=0;i<keys.length;i++){
			if(!(keys[i] instanceof Double)){
				return false; // not an array, with non-numeric key
			}else{
				count++;
				double k = (Double)keys[i];
				
				if(k > max) max = k;	
				
				if(k<1){
					return false; // not an array with negative (or 0) index
				}
			}
		}
		// An empty table fails count>0, so it goes to the object branch and converts to {}.
		return (count==max && count>0);
	}
	
	public static Object tableToJson(LuaTable t) throws JSONException {
		
		if(isArrayTable(t)){
			// array
			JSONArray a = new JSONArray();
			
			// Because the keys are exactly 1 to n, indices 1 to keys.length are read in order
			// instead of iterating the keys, which keeps the JSON array in index order.
			Object keys[] = t.keys();				
			for(int i=0;i<keys.length;i++){
				Object val = t.rawget((double)(i+1));
				
				if(val instanceof LuaTable){
					val = tableToJson((LuaTable)val);
				}
					
				a.put(val);
			}
			
			return a;
			
		}else{
			// object
		
			JSONObject o = new JSONObject();
			Object keys[] = t.keys();
			
			for(int i=0;i<keys.length;i++){
				Object key = keys[i];
				// Keys are turned into text with BaseLib.rawTostring; a key with no string form
				// raises JSONException, which aborts the whole conversion.
				Object key_str = BaseLib.rawTostring(key);
				
				if(!(key_str instanceof String)){
					throw new JSONException("Lua table contains non-string key, unable to convert to JSON");
				}else{
					Object val = t.rawget(key);
					
					if(val instanceof LuaTable){
						val = tableToJson((LuaTable)val);
					}
					
					o.put((String)key_str, val);	
				}
			}
			
			return o;
		}
	}
	
	
	// In lua: 
	//
	//	JSON.fromTable(luaTable)
	//
	// Out lua: 	
	//
	//  jsonString
	//
	private static class GetJsonFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			// Takes exactly one argument, cast to LuaTable; any other count throws
			// IllegalArgumentException.
			if(1!=nargs) {
				throw new IllegalArgumentException("getJSON: Expected lua table");
			}else{	
				LuaTable t = (LuaTable)args.get(0);
				
				String jsonStr = "";
							
				try {
					HttpClientModule.ensureInitialized();
					// If the conversion throws JSONException, the initial empty string is pushed
					// instead of an error.
					jsonStr = tableToJson(t).toString();
				} catch (JSONException e) {}
				
				args.push(jsonStr);		
				return 1;
			} 		
		}
	}
	
	
	// In lua: 
	//
	//	JSON.toTable(jsonString)
	//
	// Out lua: 	
	//
	//  luaTable / nil
	//
	private static class ParseJsonFunction implements JavaFunction {
		@Override
		public int call(LuaCallFrame args, int nargs) {
			if(1!=nargs) {
				throw new IllegalArgumentException("parseJSON: Expected string");
			}else{	
				
				String json = (String)args.get(0);
				
				Object jsonObject = null;
				LuaTable table = null;
				
				try {
					
					// The (?s) flag lets .* span newlines, so multi-line JSON still matches on its
					// leading brace or bracket. Any other text, such as a bare number, is not
					// parsed and yields nil.
					if(json.matches("(?s)^\\s*\\{.*")){
						jsonObject = new JSONObject(json);
					}else if(json.matches("(?s)^\\s*\\[.*")){
						jsonObject = new JSONArray(json);
					}
					
					// The result of jsonToLua is cast to LuaTable; a JSONException from malformed
					// text leaves table null, which is pushed as nil.
					table = jsonObject!=null ? (LuaTable)RequestTask.jsonToLua(jsonObject) : null;
	
				} catch (JSONException e) {
					// will return nil
				}
				
				args.push(table);	
				
				return 1;
			} 		
		}	
		
	}

}
