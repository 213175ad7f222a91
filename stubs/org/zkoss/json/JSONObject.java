/* Stands in for the host framework's JSONObject, which is not had here: a json-simple object. */
package org.zkoss.json;

@SuppressWarnings("serial")
public class JSONObject extends org.json.simple.JSONObject {
}
