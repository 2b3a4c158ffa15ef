package com.pelvatix.sdk.android;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Adapts {@link android.os.ResultReceiver} to {@link PelvatixOperationCompletionHandler}.
 *
 * @param <T> type of operation result.
 */
abstract class ResultReceiverToCompletionHandler<T> extends ResultReceiver {

    private final PelvatixOperationCompletionHandler<T> completionHandler;
    private final PelvatixService.Extra resultExtraKey;

    private boolean resultPending = false;

    /**
     * Create.
     *
     * @param completionHandler completion handler that should be run after receiving result.
     * @param resultExtraKey    extra in the received result that should contain the result.
     */
    ResultReceiverToCompletionHandler(PelvatixOperationCompletionHandler<T> completionHandler,
                                      PelvatixService.Extra resultExtraKey) {
        // Null handler: onReceiveResult runs on whichever thread delivers the result, in-process
        // send or a binder thread, so the completion handler may run off the main thread.
        super(null);
        this.completionHandler = completionHandler;
        this.resultExtraKey = resultExtraKey;
    }

    /**
     * {@inheritDoc}
     *
     * @see ResultReceiver#onReceiveResult(int, android.os.Bundle)
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        resultPending = false;

        // resultData is whatever the sender passed, possibly null, and extractResult receives it
        // as is. The handler is called with resultCode and result whatever the code is.
        @SuppressWarnings("unchecked")
        T result = (T) extractResult(resultData, this.resultExtraKey);
        completionHandler.onOperationComplete(resultCode, result);
    }

    /**
     * Extracts result. Details depend on actual handler.
     *
     * @param resultData     bundle with result data.
     * @param resultExtraKey key of extra where result should be laying.
     * @return extracted result.
     */
    abstract Object extractResult(Bundle resultData, PelvatixService.Extra resultExtraKey);

}
