package com.talvario.drivewell.types.groups;

import com.talvario.drivewell.model.AppModel;
import com.talvario.drivewell.types.ResultSegment;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * A family group.  This is used by Groups feature.
 */
public class Group implements Selectable {
    public static Type SERIALIZABLE_TYPE = new TypeToken<Group>() {}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Group>>() {}.getType();

    @SerializedName("id")
    public Integer id;

    @SerializedName("name")
    public String name;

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
        return String.format("{id = %s, name = '%s', _links = %s}", id, name, links);
    }
}
