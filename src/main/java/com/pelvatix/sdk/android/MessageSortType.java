package com.pelvatix.sdk.android;

/**
 * Sort key for returned messages, either by date or by distance.
 */
public enum MessageSortType {
    /**
     * Messages are sorted by date.
     */
    DATE,

    /**
     * Messages are sorted by distance.
     */
    DISTANCE;
}
