package com.pelvatix.sdk.android;

import java.security.InvalidParameterException;

/**
 * A CustomerCredentials object stores pelvatix customer credentials and provides methods for validating them.
 *
 */
public class CustomerCredentials {

  /**
   * Pelvatix customer Id
   */
  private String customerId;

  /**
   * Pelvatix customer Secret
   */
  private String customerSecret;
  
  /**
   * Creates a {@link CustomerCredentials} instance with the specified pelvatix credentials.
   * <p>
   * @param customerId The pelvatix customer ID, i.e. unique identifier to access Pelvatix APIs
   * @param customerSecret The pelvatix customer Secret (password), i.e. unique secret to access Pelvatix APIs
   */
  public CustomerCredentials(String customerId, String customerSecret) {
    // The setters accept null or empty values, and nothing is checked at construction. Validity is
    // checked only by hasValidCredentials or validateOrThrow.
    this.setCustomerId(customerId);
    this.setCustomerSecret(customerSecret);
  }
  
  /**
   * Gets pelvatix Customer ID 
   */
  public String getCustomerId() {
    return customerId;
  }
  
  /**
   * Sets pelvatix Customer ID
   */
  public void setCustomerId(String sdkCustomerId) {
    this.customerId = sdkCustomerId;
  }
  
  /**
   * Gets pelvatix Customer Secret
   */
  public String getCustomerSecret() {
    return customerSecret;
  }

  /**
   * Sets pelvatix Customer Secret
   */
  public void setCustomerSecret(String sdkCustomerSecret) {
    this.customerSecret = sdkCustomerSecret;
  }

  /**
   * Checks if the current credential pair is valid.
   * Being valid simply means that it has been set to something non null and non "".
   * @return true when valid credentials, false otherwise.
   */
  public boolean hasValidCredentials() {
    // Both values must be non-null and non-empty. ("id", "") is invalid, while whitespace such as
    // " " counts as valid.
    return isNonEmpty(this.getCustomerId()) && isNonEmpty(this.getCustomerSecret());
  }
  
  /**
   * Throws an {@link InvalidParameterException} when the credentials are not valid.
   */
  public void validateOrThrow() {
    if (!hasValidCredentials()) {
      // InvalidParameterException is unchecked, so callers are not forced to handle it.
      throw new InvalidParameterException("Pelvatix SDK expects a valid customer ID / customer secret pair");
    }
  }
  
  /**
   * Checks whether the input string is not null or empty.
   * @param input The input {@link String}
   * @return true when input string is not null and not empty
   */
  private static boolean isNonEmpty(String input) {
    // null pointer
    if (input == null) return false;
    // no characters
    if (input.equals("")) return false;
    // everything else is deemed 'non-empty'
    return true;        
  }

}
