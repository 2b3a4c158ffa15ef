/*
 * Tests creating, updating and fetching bitplaces and fetching images through PelvatixSDK, each
 * result arriving in a Result that await waits on. They check the backend's ids and data, which
 * cached bitplaces are served without the backend, the failure code -1 for unknown ids, and that
 * an image is written to a file once and then served from the cache at once.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.PelvatixImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BitplaceTest extends SdkTestCase {

    /**
     * Asserts the result code, 0 for success and -1 for failure, and returns the value.
     */
    private Bitplace fetch(PelvatixSDK sdk, long id, int expectedCode) {
        Result<Bitplace> fetched = new Result<>();
        sdk.fetchBitplace(id, fetched);
        assertEquals(expectedCode, await(fetched).code);
        return fetched.value;
    }

    @Test
    public void createdBitplaceGetsTheBackendIdAndItsUpdateIsKept() {
        PelvatixSDK sdk = startSdk();
        Result<Bitplace> created = new Result<>();
        sdk.createBitplace(new Bitplace().setName("Museum").setLatitude(52.5169).setLongitude(13.3977)
                .setRadius(50).setTagIds(new long[] {12}), created);
        // Code 0 means success; the backend gives the new bitplace id 1000.
        assertEquals(0, await(created).code);
        assertEquals(1000, created.value.getId());

        Result<Bitplace> updated = new Result<>();
        sdk.updateBitplace(created.value.setName("Museum island"), updated);
        assertEquals(0, await(updated).code);
        Bitplace fetched = fetch(sdk, 1000, 0);
        assertEquals("Museum island", fetched.getName());
        // The tag ids set before creating survive both the update and the fetch.
        assertArrayEquals(new long[] {12}, fetched.getTagIds());

        // A fetched bitplace is cached: the second fetch needs no backend (no re-registration).
        assertEquals("Alexanderplatz", fetch(sdk, 101, 0).getName());
        // With the sessions dropped, a backend call would need a new registration, so a count
        // still at one shows the fetch was answered from the cache.
        backend.dropSessions();
        Bitplace cached = fetch(sdk, 101, 0);
        assertEquals("Alexanderplatz", cached.getName());
        assertArrayEquals(new long[] {11, 13}, cached.getTagIds());
        assertEquals(1, backend.getRegistrations().size());
    }

    @Test
    public void onlyFreshFullCacheEntriesAreServedAndUnknownIdsFail() {
        PelvatixSDK sdk = startSdk();
        PelvatixDatabaseOpenHelper database = PelvatixDatabaseOpenHelper.instance(application);
        // In seconds, the unit of the insertBitplace timestamp.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        database.insertBitplace(new Bitplace().setId(102).setName("cached").setRetrievedDetailLevel("FULL"), now);
        // Stored 49 hours ago: too old to be served, so the backend's name comes back instead.
        database.insertBitplace(new Bitplace().setId(103).setName("expired").setRetrievedDetailLevel("FULL"),
                now - TimeUnit.HOURS.toSeconds(49));
        // No detail level is set, so the entry is not full and the backend is asked.
        database.insertBitplace(new Bitplace().setId(104).setName("partial"), now);

        assertEquals("cached", fetch(sdk, 102, 0).getName());
        assertEquals("Rotes Rathaus", fetch(sdk, 103, 0).getName());
        assertEquals("Hackescher Markt", fetch(sdk, 104, 0).getName());
        // Unknown id: code -1.
        fetch(sdk, 999, -1);
        Result<Bitplace> updated = new Result<>();
        // Updating an unknown id fails with -1 as well.
        sdk.updateBitplace(new Bitplace().setId(999).setName("nowhere"), updated);
        assertEquals(-1, await(updated).code);
    }

    @Test
    public void fetchedImageIsWrittenToAFileAndThenServedFromTheCache() throws Exception {
        PelvatixSDK sdk = startSdk();
        // Not cached before the first fetch.
        assertFalse(sdk.isImageCached(1));
        Result<PelvatixImage> image = new Result<>();
        sdk.fetchImage(1, image);
        assertEquals(0, await(image).code);

        byte[] expected;
        try (InputStream in = getClass().getResourceAsStream("/com/pelvatix/backend/image-1.png")) {
            expected = in.readAllBytes();
        }
        // The file holds exactly the bytes of the image resource.
        assertArrayEquals(expected, Files.readAllBytes(Paths.get(image.value.getFilePath())));
        assertTrue(sdk.isImageCached(1));
        assertEquals(image.value.getFilePath(), sdk.getCachedImage(1).getFilePath());

        // Cached: answered at once, without the service.
        Result<PelvatixImage> again = new Result<>();
        sdk.fetchImage(1, again);
        // done is checked right after the call, without await, so the callback has already run.
        assertTrue(again.done);
        assertEquals(0, again.code);

        Result<PelvatixImage> unknown = new Result<>();
        sdk.fetchImage(99, unknown);
        // Unknown image: code -1, and nothing is cached for it.
        assertEquals(-1, await(unknown).code);
        assertFalse(sdk.isImageCached(99));
        assertNull(sdk.getCachedImage(99));
    }
}
