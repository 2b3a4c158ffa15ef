/*
 * Groups tags by bitplace id in a Bundle whose keys are the ids as strings and whose values are
 * ArrayLists of Tag. fromJSONObject fills it from an object shaped {"<bitplaceid>":[tags]}, the
 * getters read it back, and the whole Bundle is what travels through a Parcel.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagsByPelvatix implements Parcelable {

	private Bundle tagBundle;
	
	public TagsByPelvatix() {
		this.tagBundle = new Bundle(); 
	}
	
	public List<Tag> getTagsForBitplaceId(final long bitplaceId) {
		// The returned list is the stored one, not a copy; an unknown id gives an empty immutable
		// list.
		final List<Tag> tags = this.tagBundle.getParcelableArrayList(String.valueOf(bitplaceId));
		if (tags != null) {
			return tags;
		}
		
		return Collections.emptyList();
	}
	
	public Set<Long> getBitplaceIds() {
		final Set<Long> bitplaceIds = new HashSet<Long>(this.tagBundle.keySet().size());
		for (final String bitplaceIdString : this.tagBundle.keySet()) {
			long bitplaceId = 0;
			try {
				// A key that is not a number is added as 0, so several such keys collapse into one
				// entry.
				bitplaceId = Long.valueOf(bitplaceIdString);
			}
			catch (final NumberFormatException nfe) {
			}
			bitplaceIds.add(bitplaceId);
		}
		return bitplaceIds;
	}

	public void fromJSONObject(final JSONObject json) throws JSONException {

        int namesCount = 0;
        // names() returns null for an empty object, so namesCount stays 0 and nothing is added.
        final JSONArray names = json.names();
        if (names != null) {
            namesCount = names.length();
        }

        /*the format of the json is {"<bitplaceid>":[tags]} */
        for (int ii = 0; ii < namesCount; ++ii) {
            final String key = names.getString(ii);
            // Every value must be an array, else getJSONArray throws; keys already in the Bundle
            // are replaced, so calling this twice merges the two objects.
            final JSONArray tagsJSONArray = json.getJSONArray(key);

            final ArrayList<Tag>tags = Tag.parseTagsFromJSONArray(tagsJSONArray);

            this.tagBundle.putParcelableArrayList(key, tags);

        }
    }

	public static TagsByPelvatix responseFromJSONObject(final JSONObject json) throws JSONException {
		final TagsByPelvatix response = new TagsByPelvatix();
		response.fromJSONObject(json);
		return response;
	}
	
	public void toJSONObject(final JSONObject json) throws JSONException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeBundle(this.tagBundle);
	}
	
	public static final Parcelable.Creator<TagsByPelvatix> CREATOR = new Parcelable.Creator<TagsByPelvatix>() {
		@Override
		public TagsByPelvatix createFromParcel(final Parcel source) {
			return new TagsByPelvatix(source);
		}
		
		@Override
		public TagsByPelvatix[] newArray(final int size) {
			return new TagsByPelvatix[size];
		}
	};
	
	private TagsByPelvatix(final Parcel source) {
		// The class loader lets the Bundle rebuild its Tag lists.
		this.tagBundle = source.readBundle(this.getClass().getClassLoader());
	}
}
