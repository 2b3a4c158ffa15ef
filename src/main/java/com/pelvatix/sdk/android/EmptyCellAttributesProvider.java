/*
 * CellAttributesProvider that always reports no cell attributes.
 */
package com.pelvatix.sdk.android;

import java.util.Collections;
import java.util.Map;

/**
 * Supplies no cell attributes. The returned empty map is immutable, so callers cannot add to it.
 */
final class EmptyCellAttributesProvider implements CellAttributesProvider {
    @Override
    public Map<String, String> getCellAttributes() {
        // Collections.emptyMap returns one shared instance, so no map is allocated per call.
        return Collections.emptyMap();
    }
}
