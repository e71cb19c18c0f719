package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A group member's profile with the profile fields the member shares.  This is used by Groups
 * feature.
 */
public class MemberProfile implements Selectable {
    public static Type SERIALIZABLE_TYPE = new TypeToken<MemberProfile>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<MemberProfile>>() {}.getType();

    /**
     * What is loaded about a member; each has its own age after which it is loaded again.
     */
    public enum SynchType {
        PROFILE_FIELDS
    }

    /**
     * The unit of the ages in getDefaultMaxStaleMap.
     */
    public static TimeUnit mStaleUnit = TimeUnit.SECONDS;

    private static final long PROFILE_FIELDS_MAX_STALE = 300;

    public static Map<SynchType, Long> getDefaultMaxStaleMap() {
        Map<SynchType, Long> map = new EnumMap<>(SynchType.class);
        map.put(SynchType.PROFILE_FIELDS, PROFILE_FIELDS_MAX_STALE);
        return map;
    }

    @SerializedName("id")
    public Integer id;

    @SerializedName("username")
    public String username;

    @SerializedName("profile_fields")
    public List<ProfileField> profileFields;

    @SerializedName("_links")
    public Link links;

    public static class Link {
        @SerializedName("self")
        public String self;

        @SerializedName("detail")
        public String detail;

        @Override
        public String toString() {
            return String.format("{ detail = '%s', self = '%s'}", detail, self);
        }
    }

    /**
     * The value of the shared photo_url field, or null.
     */
    public String getPhotoUrl() {
        if (profileFields != null) {
            for (ProfileField field : profileFields) {
                if (ProfileField.DEFAULT_FIELDS_NAMES.photo_url.name().equals(field.field_name)) {
                    return field.field_value;
                }
            }
        }
        return null;
    }

    @Override
    public String getSelfUrl() {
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

    @Override
    public String toJSONString() {
        return AppModel.getStandardGson().toJson(this, this.getClass());
    }

    @Override
    public String toString() {
        return String.format("{id = %s, username = '%s', profile_fields = %s, _links = %s}", id, username, profileFields, links);
    }
}
