/*
 * Holds one named profile field of a user, with its value and access type, as Gson fills it from
 * JSON. It also supplies what the Selectable interface asks for: the numeric id, a URL for the
 * object, and the Gson Type tokens for a single object and for a ResultSegment page. getSelfUrl
 * takes its answer from the "_links" block, and toJSONString writes the object back out with the
 * app's standard Gson.
 */
package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * POJO for the ProfileField object model.
 */
public class ProfileField implements Selectable {
    public static Type SERIALIZABLE_TYPE = new TypeToken<ProfileField>() {}.getType();
    /**
     * The anonymous TypeToken subclass keeps the ResultSegment<ProfileField> type argument, which
     * erasure would otherwise drop, so Gson can build the generic page type.
     */
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<ProfileField>>() {}.getType();
    // known field names
    public static enum DEFAULT_FIELDS_NAMES { email, first_name, last_name, mobile, gender,
            province, photo_url, username, user_state, city, zip, birth_date };
    public static enum ACCESS_TYPE { PRIVATE, PUBLIC, FAMILY };

    public Integer id;
    public Integer user_id;
    public String field_name;
    public String field_value;
    /**
     * Stored as a raw string, so Gson keeps whatever the JSON sends; the ACCESS_TYPE enum is not
     * applied to it here.
     */
    public String access_type;

    /**
     * Maps the JSON key "_links"; it is read only by getSelfUrl and toString.
     */
    @SerializedName("_links")
    Link links;

    public static class Link {
        @SerializedName("detail")
        public String detail;

        public String self;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}", detail, self);
        }
    }




    @Override
    public String getSelfUrl() {
        // The detail link wins over self when both are present; with no links block, or both links
        // null, the result is null.
        if (links != null) {
            if (links.detail != null) {
                return links.detail;
            } else if (links.self != null) {
                return links.self;
            }
        }
        return null;
    }

    @Override
    public int getId() {
        // Unboxes the Integer, so a JSON object without an id throws NullPointerException here.
        return id;
    }


    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    /**
     * Serializes this object with the standard gson.
     * @return serialized of this object as JSON string.
     */
    @Override
    public String toJSONString() {
        return AppModel.getStandardGson().toJson(this, this.getClass());
    }

    @Override
    public String toString() {
        return String.format("{id = %s, user_id = %s, " +
                "field_name = '%s', field_value = '%s', " +
                "access_type = '%s', " +
                "_links = %s}",
                id, user_id,
                field_name, field_value,
                access_type,
                links);
    }


}
