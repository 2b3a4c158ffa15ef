/*
 * Completion adapter for operations that report only a status code; the handler always receives a
 * null result.
 */
package com.pelvatix.sdk.android;

import android.os.Bundle;

final class StatusOnlyResultReceiverToCompletionHandler
  extends ResultReceiverToCompletionHandler
{
  StatusOnlyResultReceiverToCompletionHandler(PelvatixOperationCompletionHandler completionHandler, PelvatixService.Extra resultExtraKey)
  {
    // The given key is ignored and null passed instead, since only the status code matters.
    super(completionHandler, null);
  }
  
  @Override
  final Object extractResult(Bundle bundle, PelvatixService.Extra extra)
  {
    // Returns null whatever the bundle holds, even when a result was put into it.
    return null;
  }
}
