package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * An address-book contact with its e-mails and phone numbers.
 */
public class SimpleContact {
    public final String name;
    public final String lookupKey;
    public final List<String> emails;
    public final List<PhoneNumber> phoneNumbers;
    public final String data7;

    public SimpleContact(String name, String lookupKey, List<String> emails, List<PhoneNumber> phoneNumbers, String data7) {
        this.name = name;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phoneNumbers = phoneNumbers;
        this.data7 = data7;
    }

    @Override
    public String toString() {
        return "SimpleContact{name='" + name + "', emails=" + emails + ", phoneNumbers=" + phoneNumbers + "}";
    }
}
