package com.talvario.drivewell.model.types;

public class MapFeedbackResponse extends AppServerResponse {
}
