package com.assaabloy.mobilekeys.api;

/**
 * Stand-in for the Mobile Keys SDK's application property (the SDK is served by no registry).
 */
public class ApplicationProperty {
}
