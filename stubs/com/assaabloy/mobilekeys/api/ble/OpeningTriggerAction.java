package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's trigger action (the SDK is served by no registry).
 */
public class OpeningTriggerAction {

    private final Reader reader;
    private final OpeningType openingType;

    private OpeningTriggerAction(Reader reader, OpeningType openingType) {
        this.reader = reader;
        this.openingType = openingType;
    }

    public static OpeningTriggerAction openReader(Reader reader, OpeningType openingType) {
        return new OpeningTriggerAction(reader, openingType);
    }
}
