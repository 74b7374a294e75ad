package com.chartboost.sdk.Model;

/**
 * Stand-in for Chartboost's error type: why an ad could not be loaded or shown.
 */
public class CBError {
    public enum CBImpressionError { SESSION_NOT_STARTED, NO_AD_FOUND, NO_HOST_ACTIVITY, FIRST_SESSION_INTERSTITIALS_DISABLED }
}
