package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.TagSummary;

import java.util.List;

/**
 * The service's summaries of the known vehicle tags.
 */
public class TagSummaries {
    public final List<TagSummary> tags;

    public TagSummaries(List<TagSummary> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "TagSummaries{tags=" + tags + "}";
    }
}
