/*
 * Runs the tag, UA preference and channel preference calls through the backend replacement,
 * checking results by their `toString` forms and ids. Tag lookups are tried by name, by id and by
 * bitplace. Bad tag types are told apart by where they fail: locally, with no value, or at the
 * backend, with an empty list. Channel preferences make a round trip for each selection kind,
 * comparing the backend's stored preference string and the ids read back. They also go through a
 * Parcel, a refused update must leave the stored choice unchanged, and a successful update must
 * drop cached tracking regions from the database.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.pelvatix.sdk.android.datatypes.BitplaceType;
import com.pelvatix.sdk.android.datatypes.CacheTrackingRegion;
import com.pelvatix.sdk.android.datatypes.ChannelPreferences;
import com.pelvatix.sdk.android.datatypes.ChannelPreferences.ChannelSelectionPreference;
import com.pelvatix.sdk.android.datatypes.Tag;
import com.pelvatix.sdk.android.datatypes.TagType;
import com.pelvatix.sdk.android.datatypes.TagsByPelvatix;
import com.pelvatix.sdk.android.datatypes.UAPreferenceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Jobs 6-8: tags, UA preference settings and channel preferences. */
public class TagsAndPreferencesTest extends SdkTestCase {

    @Test
    public void tagsComeFromTheBackend() {
        PelvatixSDK sdk = startSdk();
        Result<ArrayList<TagType>> types = new Result<>();
        sdk.getTagTypes(types);
        assertEquals(0, await(types).code);
        // The backend has two tag types, Category with id 1 and Channel with id 2.
        assertEquals("[{TagType name=\"Category\" id=1}, {TagType name=\"Channel\" id=2}]", types.value.toString());

        // The name is looked up among the tag types, ignoring case.
        Result<ArrayList<Tag>> tags = new Result<>();
        sdk.getTagsByTagType("channel", tags);
        assertEquals(0, await(tags).code);
        // Tags print by name; the second, "offers", has id 22.
        assertEquals("[news, offers, events]", tags.value.toString());
        assertEquals(22, tags.value.get(1).getId());

        Result<long[]> ids = new Result<>();
        // Type 2 is the Channel id listed above.
        sdk.getTagIdsByTags(new String[] {"news", "events"}, 2, ids);
        assertEquals(0, await(ids).code);
        // Sorted on a copy, because the ids may come back in any order.
        long[] sorted = ids.value.clone();
        Arrays.sort(sorted);
        assertEquals("[21, 23]", Arrays.toString(sorted));
        // Type 0 sends no type; the name is found in any type.
        Result<long[]> anyType = new Result<>();
        sdk.getTagIdsByTags(new String[] {"shopping"}, 0, anyType);
        assertEquals("[11]", Arrays.toString(await(anyType).value));

        Result<TagsByPelvatix> byBitplace = new Result<>();
        sdk.getTagsByPelvatix(new long[] {101, 102}, byBitplace);
        assertEquals(0, await(byBitplace).code);
        // `TagsByPelvatix` maps each requested bitplace id to its tags.
        assertEquals("[shopping, transport]", byBitplace.value.getTagsForBitplaceId(101).toString());
        assertEquals("[sights]", byBitplace.value.getTagsForBitplaceId(102).toString());
    }

    @Test
    public void badTagTypesFailLocallyUnknownOnesAtTheBackend() {
        PelvatixSDK sdk = startSdk();
        // An id of 0 or less: the handler is called at once, nothing is sent.
        for (long id : new long[] {0, -3}) {
            Result<ArrayList<Tag>> local = new Result<>();
            // This is the `long` id overload, as opposed to the name lookup above.
            sdk.getTagsByTagType(id, local);
            assertTrue(local.done);
            assertEquals(-1, local.code);
            assertNull(local.value);
        }
        // A name no type has ends the same way after the type list is fetched.
        Result<ArrayList<Tag>> byName = new Result<>();
        sdk.getTagsByTagType("no such type", byName);
        assertEquals(-1, await(byName).code);
        assertNull(byName.value);
        // An id the backend does not know fails there: -1 with the empty list of the response.
        Result<ArrayList<Tag>> unknown = new Result<>();
        sdk.getTagsByTagType(99, unknown);
        assertEquals(-1, await(unknown).code);
        // Unlike the local failures, a backend failure still hands over a value: the response's
        // empty list.
        assertEquals(Collections.emptyList(), unknown.value);
    }

    @Test
    public void uaPreferenceSettingsAreTheCustomers() {
        Result<Void> started = new Result<>();
        // Started as another customer of the backend, so the count of 5 shows the settings follow
        // the customer.
        PelvatixSDK sdk = PelvatixSDK.start(application, "second-customer", "second-secret", "1.0", started);
        assertEquals(0, await(started).code);
        Result<UAPreferenceSettings> settings = new Result<>();
        sdk.getUAPreferenceSettings(settings);
        assertEquals(0, await(settings).code);
        assertEquals(5, settings.value.getMaxChannelCount());
    }

    @Test
    public void channelPreferencesRoundTrip() throws Exception {
        PelvatixSDK sdk = startSdk();
        String uaInstanceId = backend.getRegistrations().get(0).getString("uaInstanceID");
        // Before any preference is set, the selection reads back as UNKNOWN.
        assertEquals(ChannelSelectionPreference.UNKNOWN, fetchPreferences(sdk).getSelectionPreference());

        List<ChannelPreferences> sent = Arrays.asList(
                new ChannelPreferences(ChannelSelectionPreference.SELECTED_CHANNELS, Arrays.asList(21L, 23L)),
                new ChannelPreferences(ChannelSelectionPreference.ALL_CHANNELS, null),
                new ChannelPreferences(ChannelSelectionPreference.CIB_ONLY, null));
        // `stored[i]` is the backend's preference string for `sent.get(i)`.
        String[] stored = {"PREFS_SELECTED_CHANNELS", "PREFS_ALL_CHANNELS", "PREFS_CIB_ONLY"};
        for (int i = 0; i < sent.size(); i++) {
            Result<ChannelPreferences> set = new Result<>();
            sdk.setChannelPreferences(sent.get(i), set);
            assertEquals(0, await(set).code);
            assertEquals(stored[i], backend.getChannelPreferences(uaInstanceId).getString("preferences"));
            ChannelPreferences read = fetchPreferences(sdk);
            assertEquals(sent.get(i).getSelectionPreference(), read.getSelectionPreference());
            // Both sides are copied into ArrayLists so `equals` compares the elements in order,
            // whatever collection types they are.
            assertEquals(new ArrayList<>(sent.get(i).getSelectedChannelIds()), new ArrayList<>(read.getSelectedChannelIds()));
        }
        // The selected channels come back as the backend's tags.
        sdk.setChannelPreferences(sent.get(0), new Result<ChannelPreferences>());
        Collection<Tag> tags = fetchPreferences(sdk).getSelectedChannels();
        assertEquals("[news, events]", tags.toString());
        // Built from tags with no ids, they go through a parcel and give the tags' ids.
        Parcel parcel = Parcel.obtain();
        // The constructor that takes tags; only the parcel round trip shows which ids it yields.
        new ChannelPreferences(ChannelSelectionPreference.SELECTED_CHANNELS, tags, null).writeToParcel(parcel, 0);
        // Rewinds to the start, otherwise `createFromParcel` would read from past the written
        // data.
        parcel.setDataPosition(0);
        assertEquals("[21, 23]", ChannelPreferences.CREATOR.createFromParcel(parcel).getSelectedChannelIds().toString());

        // A channel the backend does not know is refused and the stored choice stays.
        Result<ChannelPreferences> refused = new Result<>();
        // ALL_CHANNELS is stored first, so a refused update can be told apart from the earlier
        // selected-channel choice.
        sdk.setChannelPreferences(new ChannelPreferences(ChannelSelectionPreference.ALL_CHANNELS, null), new Result<ChannelPreferences>());
        sdk.setChannelPreferences(new ChannelPreferences(ChannelSelectionPreference.SELECTED_CHANNELS, Arrays.asList(999L)), refused);
        assertEquals(-1, await(refused).code);
        assertEquals(ChannelSelectionPreference.ALL_CHANNELS, fetchPreferences(sdk).getSelectionPreference());
    }

    @Test
    public void sendingChannelPreferencesClearsCachedTrackingRegions() {
        PelvatixSDK sdk = startSdk();
        PelvatixDatabaseOpenHelper database = PelvatixDatabaseOpenHelper.instance(application);
        // A region is cached at this point for all bitplace types, and is found before the update.
        database.saveTrackingRegion(new CacheTrackingRegion(52.52, 13.41, 1000, 0, null), BitplaceType.ALL_TYPES);
        assertNotNull(database.findTrackingRegion(52.52, 13.41, BitplaceType.ALL_TYPES));

        Result<ChannelPreferences> set = new Result<>();
        sdk.setChannelPreferences(new ChannelPreferences(ChannelSelectionPreference.ALL_CHANNELS, null), set);
        assertEquals(0, await(set).code);
        // After the successful update the same lookup finds nothing.
        assertNull(database.findTrackingRegion(52.52, 13.41, BitplaceType.ALL_TYPES));
    }

    private ChannelPreferences fetchPreferences(PelvatixSDK sdk) {
        Result<ChannelPreferences> read = new Result<>();
        sdk.getChannelPreferences(read);
        assertEquals(0, await(read).code);
        return read.value;
    }
}
