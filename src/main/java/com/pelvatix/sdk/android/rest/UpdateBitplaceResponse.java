/*
 * Parses exactly as CreateBitplaceResponse does and adds no members.
 */
package com.pelvatix.sdk.android.rest;

public class UpdateBitplaceResponse extends CreateBitplaceResponse {

}
