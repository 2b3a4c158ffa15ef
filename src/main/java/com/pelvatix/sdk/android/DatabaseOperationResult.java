/*
 * Two-valued result of a database operation.
 */
package com.pelvatix.sdk.android;

/**
 * An operation outcome can only be SUCCESS or FAILURE.
 */
public enum DatabaseOperationResult {
    SUCCESS,
    FAILURE;
}
