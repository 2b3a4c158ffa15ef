/*
 * Converts the body's preferences string into a ChannelPreferences object, reading the tagList
 * array only for selected channels. Names are looked up in a fixed static table, and an
 * unrecognised name falls back to UNKNOWN. A JSON error yields UNKNOWN with two empty lists, so
 * the caller always receives an object.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.ChannelPreferences;
import com.pelvatix.sdk.android.datatypes.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchChannelPreferencesResponse extends BackendResponse {
    /**
     * Maps wire names to enum values; it is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, ChannelPreferences.ChannelSelectionPreference> preferenceByName;


    static {
        preferenceByName = new HashMap<>();
        preferenceByName.put("PREFS_UNKNOWN", ChannelPreferences.ChannelSelectionPreference.UNKNOWN);
        preferenceByName.put("PREFS_CIB_ONLY", ChannelPreferences.ChannelSelectionPreference.CIB_ONLY);
        preferenceByName.put("PREFS_SELECTED_CHANNELS", ChannelPreferences.ChannelSelectionPreference.SELECTED_CHANNELS);
        preferenceByName.put("PREFS_ALL_CHANNELS", ChannelPreferences.ChannelSelectionPreference.ALL_CHANNELS);
    }

    public ChannelPreferences getChannelPreferences() {
        try {
            final JSONObject data = getParsedBodyData();

            String preferenceString = data.getString("preferences");

            ChannelPreferences.ChannelSelectionPreference preference = preferenceByName.get(preferenceString);
            // A name absent from the table, for example "PREFS_FOO", becomes UNKNOWN rather than
            // null.
            if (preference == null) {
                preference = ChannelPreferences.ChannelSelectionPreference.UNKNOWN;
            }

            final List tagList;
            // Only SELECTED_CHANNELS reads tagList; for any other value the key is never touched,
            // so its absence causes no error.
            if (preference == ChannelPreferences.ChannelSelectionPreference.SELECTED_CHANNELS) {
                JSONArray jsonTagList = getParsedBodyData().getJSONArray("tagList");
                tagList = Tag.parseTagsFromJSONArray(jsonTagList);
            } else {
                tagList = Collections.emptyList();
            }

            // The content tag list is always empty here; the body is not read for it.
            final List contentTagList = Collections.EMPTY_LIST;
            return new ChannelPreferences(preference, tagList, contentTagList);
        } catch (JSONException e) {
            logJSONParsingError(e);
        }

        return new ChannelPreferences(ChannelPreferences.ChannelSelectionPreference.UNKNOWN, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    }
}
