/*
 * Declares a single source of cell-tower attributes as a string map.
 */
package com.pelvatix.sdk.android;

import java.util.Map;

interface CellAttributesProvider {
  public Map<String,String> getCellAttributes();
}
