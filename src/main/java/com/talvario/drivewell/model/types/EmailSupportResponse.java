package com.talvario.drivewell.model.types;

public class EmailSupportResponse extends AppServerResponse {
}
