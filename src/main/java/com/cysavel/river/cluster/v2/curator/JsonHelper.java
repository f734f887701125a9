/*
 * Builds a new Jackson ObjectMapper on each call with Guava and java.time support, so collections
 * such as ImmutableList and values such as Instant round-trip, with dates written as ISO-8601
 * strings.
 */
package com.cysavel.river.cluster.v2.curator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JsonHelper {

	public static ObjectMapper getJsonMapper() {
		ObjectMapper jsonMapper = new ObjectMapper();
		jsonMapper.registerModule(new GuavaModule());
		jsonMapper.registerModule(new JavaTimeModule()); 
		jsonMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		return jsonMapper;
	}
}
