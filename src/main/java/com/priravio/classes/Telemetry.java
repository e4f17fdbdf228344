/*
 * Keeps string name/value pairs in one static map shared by all callers. FetchAllFromServer fills
 * the map from OFRM.network_cmd for a given user, and DumpToServer uploads its entries back.
 */
package com.priravio.classes;

import com.priravio.OFRM;

import java.util.HashMap;
import java.util.Map;

public class Telemetry {
	
	static HashMap<String,String> hmapStr = new HashMap<String,String>();

    /**
     * Returns true only when Double.parseDouble accepts the string; the parsed value is discarded.
     */
    boolean isNumeric(String str)
    {
        try
        {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }
	
    public void Init(){
    	
    }
    
	public static void PutValue(String name, String value)
	{
		hmapStr.put(name, value);
	}

	public static String GetValueStr(String name) 
	{
		if(hmapStr.containsKey(name)){
			return hmapStr.get(name);
		}
		// A name that is not in the map yields an empty string, not null.
		return "";
	}
	
	public static void DumpToServer()
	{
		for(int i=0; i<hmapStr.size(); ++i)
		{
			for(Map.Entry<String, String> entry : hmapStr.entrySet()) {
				String k = entry.getKey();
				String v = entry.getValue();
				OFRM.network_cmd.UploadTelemetryValue("", k, v);
			}
		}
	}
	
	public static void FetchAllFromServer(String user){
		// Clearing the map first means only the two position keys remain after a fetch.
		hmapStr.clear();
		
		PutValue("position_lat", OFRM.network_cmd.DownloadTelemetryValue(user, "position_lat"));
		PutValue("position_lon", OFRM.network_cmd.DownloadTelemetryValue(user, "position_lon"));
	}
	
}
