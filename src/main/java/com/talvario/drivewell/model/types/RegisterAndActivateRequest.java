package com.talvario.drivewell.model.types;

/**
 * Registers and activates an account in one step with an enrollment code.
 */
public class RegisterAndActivateRequest {
    public String email;
    public String username;
    public String enrollmentCode;
    public String groupId;
    public String policyNumber;
    public String policyIndex;

    public RegisterAndActivateRequest(String email, String username, String enrollmentCode,
                                      String groupId, String policyNumber, String policyIndex) {
        this.email = email;
        this.username = username;
        this.enrollmentCode = enrollmentCode;
        this.groupId = groupId;
        this.policyNumber = policyNumber;
        this.policyIndex = policyIndex;
    }
}
