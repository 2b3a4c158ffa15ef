package com.pelvatix.sdk.android;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Specialization of {@link ResultReceiverToCompletionHandler} that extracts result that
 * implements {@link Parcelable}.
 *
 * @param <T> type of object.
 */
class ParcelableResultReceiverToCompletionHandler<T extends Parcelable> extends ResultReceiverToCompletionHandler<T> {

    ParcelableResultReceiverToCompletionHandler(PelvatixOperationCompletionHandler<T> completionHandler,
                                                PelvatixService.Extra resultExtraKey) {
        super(completionHandler, resultExtraKey);
    }

    /**
     * {@inheritDoc}
     *
     * @return result extracted as {@link Parcelable}.
     * @see ResultReceiverToCompletionHandler#extractResult(android.os.Bundle, com.pelvatix.sdk.android.PelvatixService.Extra)
     */
    @SuppressWarnings("unchecked")
    @Override
    final T extractResult(Bundle resultData, PelvatixService.Extra resultExtraKey) {
        // Looks up the extra's fullName. A missing key yields null. The cast is unchecked, so a
        // value of another Parcelable type only fails where the caller uses it as T. resultData
        // must be non-null.
        return (T) resultData.getParcelable(resultExtraKey.fullName());
    }

}
