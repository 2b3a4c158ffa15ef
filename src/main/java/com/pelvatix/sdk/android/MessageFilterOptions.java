package com.pelvatix.sdk.android;

/**
 * Chooses which matched messages are returned. DEFAULT keeps hidden messages and
 * OMIT_HIDDEN_MESSAGES drops them.
 */
public enum MessageFilterOptions {
    /**
     * Include all messages that are matched by the other filter criteria.
     */
    DEFAULT,

    /**
     * Leave out hidden messages.
     */
    OMIT_HIDDEN_MESSAGES;
}
