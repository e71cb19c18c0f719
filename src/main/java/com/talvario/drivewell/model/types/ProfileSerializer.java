package com.talvario.drivewell.model.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a Profile as the body of a register or profile update: only the fields the user may
 * set, each one present, null ones as JSON null so that a cleared field is cleared on the server.
 * The photo (ProfilePhotoRequest) and the server's own fields (customer key, handle suffix, trial
 * dates) are left out, so a profile pushed back never overwrites them.
 */
public class ProfileSerializer implements JsonSerializer<Profile> {

    @Override
    public JsonElement serialize(Profile src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        add(json, "email", src.email);
        add(json, "username", src.username);
        add(json, "first_name", src.firstName);
        add(json, "mobile", src.mobile);
        json.add("birth_date", src.birthDate == null ? JsonNull.INSTANCE : context.serialize(src.birthDate));
        add(json, "zip", src.zip);
        add(json, "group_id", src.groupId);
        add(json, "policy_number", src.policyNumber);
        add(json, "policy_index", src.policyIndex);
        add(json, "opaque_user_id", src.opaqueUserId);
        add(json, "reg_token", src.regToken);
        add(json, "primary_vehicle_registration", src.primaryVehicleRegistration);
        add(json, "name_primary", src.namePrimary);
        add(json, "name_secondary", src.nameSecondary);
        add(json, "facebook_token", src.facebookToken);
        return json;
    }

    private static void add(JsonObject json, String name, String value) {
        json.addProperty(name, value);
    }
}
