/*
 * Exercises the SDK's inbox and region queries against the test backend, whose fixed data holds
 * five messages (1001 to 1005, with 1004 hidden) and bitplaces around Alexanderplatz. Each call
 * reports through a Result; await blocks until it is filled, and the test checks its code (0 for
 * success, -1 for failure) and its value. Status changes are verified through
 * getInboxMessageCount, and distance sorting through a location simulated on Robolectric's
 * location manager.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.pelvatix.sdk.android.datatypes.BeaconBitplace;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.InboxMessageCount;
import com.pelvatix.sdk.android.datatypes.PelvatixMessage;
import com.pelvatix.sdk.android.datatypes.PelvatixMessage.MessageStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Jobs 9-10: the inbox and the pelvatix in a region. */
public class InboxAndRegionTest extends SdkTestCase {

    @Test
    public void inboxMessagesComeFromTheBackend() {
        PelvatixSDK sdk = startSdk();
        Result<ArrayList<PelvatixMessage>> all = new Result<>();
        sdk.getInboxMessages(all);
        assertEquals(0, await(all).code);
        // The plain call lists all five, hidden 1004 included; the OMIT_HIDDEN pages below show
        // that 1004 is the hidden one.
        assertEquals("[1004, 1003, 1002, 1001, 1005]", ids(all.value));

        Result<PelvatixMessage> message = new Result<>();
        sdk.getMessageById(1003, message);
        assertEquals(0, await(message).code);
        assertEquals("Market day", message.value.getTitle());
        assertEquals("market", message.value.getMetadata().get("campaign"));
        // Through a parcel, as in an intent, the message keeps its bitplaces, visibility and metadata.
        Parcel parcel = Parcel.obtain();
        message.value.writeToParcel(parcel, 0);
        // Rewinding to position 0 makes createFromParcel read from the start of what writeToParcel
        // just wrote; without it, reading would begin at the end.
        parcel.setDataPosition(0);
        PelvatixMessage restored = PelvatixMessage.CREATOR.createFromParcel(parcel);
        assertEquals(message.value.getAssociatedBitplaceIds(), restored.getAssociatedBitplaceIds());
        assertEquals(PelvatixMessage.MessageVisibility.Visible, restored.getVisibility());
        assertEquals("market", restored.getMetadata().get("campaign"));

        Result<PelvatixMessage> unknown = new Result<>();
        sdk.getMessageById(4242, unknown);
        assertEquals(-1, await(unknown).code);
    }

    @Test
    public void pagesAreSortedByDateOrDistanceAndHiddenOnesOmitted() {
        PelvatixSDK sdk = startSdk();
        Result<ArrayList<PelvatixMessage>> second = new Result<>();
        // Origin 1 with size 2 skips 1004, the newest, and returns the next two by date.
        sdk.getInboxMessages(1, 2, MessageSortType.DATE, second);
        assertEquals("[1003, 1002]", ids(await(second).value));
        // A size of 0 returns the whole list, here the four visible messages.
        assertEquals("[1003, 1002, 1001, 1005]", ids(page(sdk, 0, 0, MessageSortType.DATE, MessageFilterOptions.OMIT_HIDDEN_MESSAGES)));
        // Without any known location, distance sorting falls back to date.
        assertEquals("[1004, 1003, 1002]", ids(page(sdk, 0, 3, MessageSortType.DISTANCE, MessageFilterOptions.DEFAULT)));

        // At the city gate: the gate's message, the market (1.8 km), the hidden town hall one (2.1 km).
        Location gate = new Location(LocationManager.GPS_PROVIDER);
        gate.setLatitude(52.516275);
        gate.setLongitude(13.377704);
        gate.setTime(System.currentTimeMillis());
        // This fix is the SDK's first known location, so the DISTANCE sort now orders messages by
        // distance instead of by date.
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gate);
        assertEquals("[1005, 1003, 1004]", ids(page(sdk, 0, 3, MessageSortType.DISTANCE, MessageFilterOptions.DEFAULT)));
        // The hidden one is dropped from the page it came in.
        assertEquals("[1005, 1003]", ids(page(sdk, 0, 3, MessageSortType.DISTANCE, MessageFilterOptions.OMIT_HIDDEN_MESSAGES)));
    }

    @Test
    public void statusChangesShowInTheCounts() {
        PelvatixSDK sdk = startSdk();
        // Five messages, of which 1001 and two others start unread.
        assertCount(sdk, 5, 3);

        Result<Long> read = new Result<>();
        sdk.setInboxMessageStatus(1001, MessageStatus.Read, read);
        assertEquals(0, await(read).code);
        assertEquals(Long.valueOf(1001), read.value);
        assertCount(sdk, 5, 2);

        sdk.setInboxMessageStatus(1002, MessageStatus.Deleted, new Result<Long>());
        // The total drops but unread stays at 2, so 1002 was already read.
        assertCount(sdk, 4, 2);

        Result<Void> allRead = new Result<>();
        sdk.markAllInboxMessagesRead(allRead);
        assertEquals(0, await(allRead).code);
        assertCount(sdk, 4, 0);

        Result<Void> cleared = new Result<>();
        sdk.clearInbox(cleared);
        assertEquals(0, await(cleared).code);
        assertCount(sdk, 0, 0);
        assertTrue(page(sdk, 0, 0, MessageSortType.DATE, MessageFilterOptions.DEFAULT).isEmpty());
    }

    @Test
    public void aFailedCountIsReportedAsAnEmptyCount() {
        PelvatixSDK sdk = startSdk();
        // With the backend down, the list call fails with -1, while the count still succeeds with
        // 0 total and 0 unread.
        backend.stop();
        Result<ArrayList<PelvatixMessage>> messages = new Result<>();
        sdk.getInboxMessages(messages);
        assertEquals(-1, await(messages).code);
        assertCount(sdk, 0, 0);
    }

    @Test
    public void pelvatixInRegionComeFromTheBackend() {
        PelvatixSDK sdk = startSdk();
        // Around Alexanderplatz: the square, the TV tower (285 m) and the entrance beacon (191 m);
        // the town hall (496 m) and the market lie outside.
        Result<ArrayList<Bitplace>> region = new Result<>();
        // A 400 m circle with the single type filter {11}: the beacon at 191 m is included, the
        // town hall at 496 m is not.
        sdk.getPelvatixInRegion(52.521918, 13.413215, 400, new long[] {11}, region);
        assertEquals(0, await(region).code);
        List<Bitplace> found = region.value;
        assertEquals(3, found.size());
        assertEquals("Alexanderplatz", found.get(0).getName());
        assertEquals(102, found.get(1).getId());
        assertEquals(201, found.get(2).getId());
        assertTrue(found.get(2) instanceof BeaconBitplace);

        // The region query does not fill the monitoring region, which stays empty since monitoring
        // never started.
        assertTrue(sdk.getCurrentRegionPelvatix().isEmpty());
    }

    private ArrayList<PelvatixMessage> page(PelvatixSDK sdk, int origin, int size, MessageSortType sort, MessageFilterOptions filter) {
        Result<ArrayList<PelvatixMessage>> page = new Result<>();
        sdk.getInboxMessages(origin, size, sort, filter, page);
        assertEquals(0, await(page).code);
        return page.value;
    }

    private void assertCount(PelvatixSDK sdk, int total, int unread) {
        Result<InboxMessageCount> count = new Result<>();
        sdk.getInboxMessageCount(count);
        assertEquals(0, await(count).code);
        assertEquals(total, count.value.getTotalMessageCount());
        assertEquals(unread, count.value.getUnreadMessageCount());
    }

    /**
     * Reduced to ids and formatted by List.toString, e.g. "[1003, 1002]", to compare order in one
     * assertion.
     */
    private static String ids(List<PelvatixMessage> messages) {
        List<Long> ids = new ArrayList<>();
        for (PelvatixMessage message : messages) {
            ids.add(message.getId());
        }
        return ids.toString();
    }
}
