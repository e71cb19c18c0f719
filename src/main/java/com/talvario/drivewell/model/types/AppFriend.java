package com.talvario.drivewell.model.types;

public class AppFriend {
    public String name;
    public String email;

    @Override
    public String toString() {
        return "AppFriend{name='" + name + "', email='" + email + "'}";
    }
}
