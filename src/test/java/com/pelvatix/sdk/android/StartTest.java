package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends SdkTestCase {

    @Test
    public void firstStartRegistersTheUserAgent() {
        PelvatixSDK sdk = startSdk();
        assertEquals(1, backend.getRegistrations().size());
        assertNotNull(sdk.getApplicationToken());
    }
}
