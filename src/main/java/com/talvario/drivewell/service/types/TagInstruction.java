package com.talvario.drivewell.service.types;

/**
 * A write the server asks to make on the tag: Base64 data for a characteristic (UUID string; null
 * for the command characteristic).
 */
public class TagInstruction {
    public final String characteristic;
    public final String data;

    public TagInstruction(String characteristic, String data) {
        this.characteristic = characteristic;
        this.data = data;
    }

    @Override
    public String toString() {
        return "TagInstruction [characteristic=" + characteristic + "]";
    }
}
