/*
 * Lets Gson turn a numeric JSON value into an AppServerErrorCode.
 */
package com.talvario.drivewell.model.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class AppServerErrorCodeDeserializer implements
		JsonDeserializer<AppServerErrorCode> {

	@Override
	public AppServerErrorCode deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) {

		int key = json.getAsInt();
		// A number with no matching constant becomes null instead of failing.
		return AppServerErrorCode.fromKey(key);
	}
}
