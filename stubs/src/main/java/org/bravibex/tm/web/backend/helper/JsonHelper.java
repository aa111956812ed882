// Stand-in for the host's JSON helper.
package org.bravibex.tm.web.backend.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonHelper {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String serialize(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private JsonHelper() {
	}
}
