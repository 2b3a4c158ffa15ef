/*
 * Completion adapter for operations whose result is a list of parcelable objects.
 */
package com.pelvatix.sdk.android;

import android.os.Bundle;

/**
 * Completion adapter whose result is the parcelable ArrayList under the extra's full name, or null
 * if absent.
 */
final class ParcelableListResultReceiverToCompletionHandler
  extends ResultReceiverToCompletionHandler
{
  ParcelableListResultReceiverToCompletionHandler(PelvatixOperationCompletionHandler completionHandler, PelvatixService.Extra resultExtraKey)
  {
    super(completionHandler, resultExtraKey);
  }
  
  @Override
  final Object extractResult(Bundle bundle, PelvatixService.Extra extra)
  {
    // The list is handed over exactly as it is stored in the bundle, so the handler must expect
    // the element class the sender put in.
    return bundle.getParcelableArrayList(extra.fullName());
  }
}
