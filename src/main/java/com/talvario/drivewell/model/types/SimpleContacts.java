package com.talvario.drivewell.model.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Bus event: the address-book contacts, in name order.
 */
public class SimpleContacts {
    public final List<SimpleContact> contacts = new ArrayList<>();

    public void add(SimpleContact contact) {
        contacts.add(contact);
    }

    @Override
    public String toString() {
        return "SimpleContacts{size=" + contacts.size() + "}";
    }
}
