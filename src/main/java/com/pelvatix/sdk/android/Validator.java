package com.pelvatix.sdk.android;

/**
 * Each validate call checks one raw String value.
 */
abstract interface Validator<T>
{
  public abstract String describe();
  
  public abstract boolean isReady();
  
  public abstract boolean validate(String value);
}
