package com.pelvatix.sdk.android;

/**
 * Provider of a shared device identifier.
 */
interface SharedDeviceIdentifierProvider {

    /**
     * Obtains shared identifier.
     *
     * @return shared identifier value, if available.
     *
     * @throws IdentifierNotAvailableException when the identifier is not available.
     */
    String getDeviceIdentifier() throws IdentifierNotAvailableException;

    /**
     * Thrown when device identifier is not available.
     */
    class IdentifierNotAvailableException extends Exception {

        /**
         * Create.
         *
         * @param throwable cause of the identifier not being available.
         */
        IdentifierNotAvailableException(Throwable throwable) {
            // Only the cause is stored. The message becomes the cause's toString, or null when the
            // cause is null.
            super(throwable);
        }

    }

}
