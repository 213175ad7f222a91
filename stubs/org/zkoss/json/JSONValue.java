/* Stands in for the host framework's JSONValue, which is not had here: hands on to json-simple. */
package org.zkoss.json;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONValue {
	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return null; // json-simple's own array
		}
	};

	/** Parses JSON text, objects as {@link JSONObject}; null for null or malformed text. */
	public static Object parse(String text) {
		try {
			return text == null ? null : new JSONParser().parse(text, CONTAINERS);
		} catch (ParseException e) {
			return null;
		}
	}
}
