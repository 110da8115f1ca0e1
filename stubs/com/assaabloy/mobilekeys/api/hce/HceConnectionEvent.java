package com.assaabloy.mobilekeys.api.hce;

/**
 * Stand-in for the Mobile Keys SDK's HCE event (the SDK is served by no registry). No HCE reader talks to this stand-in, so
 * it names no info type.
 */
public class HceConnectionEvent {

    public enum HceConnectionInfoType {
    }
}
