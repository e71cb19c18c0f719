package com.talvario.drivewell.model.types;

public class RequestPinResponse extends AppServerResponse {
}
