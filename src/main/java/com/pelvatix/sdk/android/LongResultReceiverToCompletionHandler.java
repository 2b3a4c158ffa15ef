/*
 * Completion adapter that hands its handler a Long read from the result bundle.
 */
package com.pelvatix.sdk.android;

import android.os.Bundle;

/**
 * Result is the boxed long under the extra's full name; a missing key yields 0.
 */
final class LongResultReceiverToCompletionHandler
  extends ResultReceiverToCompletionHandler
{
  LongResultReceiverToCompletionHandler(PelvatixOperationCompletionHandler completionHandler, PelvatixService.Extra resultExtraKey)
  {
    super(completionHandler, resultExtraKey);
  }
  
  @Override
  final Object extractResult(Bundle bundle, PelvatixService.Extra extra)
  {
    // The value is looked up by fullName(), so the sender must put it under that same full name.
    return Long.valueOf(bundle.getLong(extra.fullName()));
  }
}
