package com.pelvatix.sdk.android;

/**
 * A PelvatixOperationCompletionHandler gets called when an asynchronous operation has completed, successfully or not.
 * <p>
 * The parameterized type <code>T</code> is the type of the <code>result</code> object.
 *
 */
public interface PelvatixOperationCompletionHandler<T> {

  /**
   * Called upon completion of the asynchronous operation, successfully or not.
   * 
   * @param statusCode The status code of the operation
   *
   * @param result The operation's result, if any
   */
  void onOperationComplete(int statusCode, T result);

}
