/*
 * Holds the one event kind that Norratia.track logs.
 */
package com.norratia.android;

/**
 * The kinds of events that Norratia.track reports.
 */
public final class NorratiaAnalytics {
	public enum KC_ANALYTICS_TYPE {
		KC_ANALYTICS_SHARING
	}
}
