// Stand-in for the Niagara runtime's com.tridium.json.JSONObject: here simply org.json's JSONObject.
package com.tridium.json;

public class JSONObject
  extends org.json.JSONObject
{
  public JSONObject() { }

  public JSONObject(String source) { super(source); }
}
