package com.pelvatix.sdk.android;

/**
 * Something that can dispose whatever it has set up.
 */
interface Disposable {

    /**
     * Disposes whatever has been set up.
     */
    void dispose();

}
