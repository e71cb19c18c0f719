package com.talvario.drivewell.types.v2;

import com.google.gson.JsonArray;

/**
 * The data of the personal insights chart, handed as it came to the chart's JavaScript.
 */
public class GetPersonalInsightsResponse {
    public JsonArray events;
    public JsonArray drives;
}
