package com.assaabloy.mobilekeys.api;

import java.util.Calendar;

/**
 * Stand-in for the Mobile Keys SDK's key (the SDK is served by no registry).
 */
public class MobileKey {

    private final String label;
    private final String cardNumber;
    private final Calendar endDate;

    public MobileKey(String label, String cardNumber, Calendar endDate) {
        this.label = label;
        this.cardNumber = cardNumber;
        this.endDate = endDate;
    }

    public String getLabel() {
        return label;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    @Override
    public String toString() {
        return label + " (" + cardNumber + ")";
    }
}
