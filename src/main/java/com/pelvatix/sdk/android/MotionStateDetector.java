package com.pelvatix.sdk.android;

/**
 * Implementations report through MotionStateDetectorListener. onError carries no detail about the
 * failure.
 */
interface MotionStateDetector {

    /**
     * Motion state.
     */
    enum MotionState {
        /** The device seems to be moving. */
        MOVING,
        /** The device does not seem to be moving. */
        NOT_MOVING
    }

    /**
     * Listener of {@link MotionStateDetector}.
     */
    interface MotionStateDetectorListener {

        /**
         * Invoked whenever a change of motion state is detected.
         *
         * @param motionState new (current) state of motion detection.
         */
        void onMotionStateChange(MotionState motionState);

        /**
         * Invoked whenever an error is encountered by a {@link MotionStateDetector}.
         */
        void onError();

    }

    /**
     * Start motion detection.
     */
    void start();

    /**
     * Stop motion detection.
     */
    void stop();

}
