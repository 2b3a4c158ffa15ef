/*
 * Describes a tag type as an id and a name, read from JSON through tagTypeFromJSONObject or
 * parseTagTypesFromJSONArray and passed between components as a Parcelable. idForTagTypeName looks
 * up the id for a name in a list that has already been parsed.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagType implements Parcelable {

	public static final String ID	 	= "id";
	public static final String NAME 	= "name";

	private long id;
	private String name;
	
	/**
	 * Package-private, so outside code gets instances only from JSON parsing or from the Parcel
	 * creator.
	 */
	TagType() {
	}
	
	public long getId() {
		return this.id;
	}
	
	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		// For id 3 and name "Color" this gives {TagType name="Color" id=3}.
		return String.format("{TagType name=\"%s\" id=%d}", getName(), getId());
	}

    public void fromJSONObject(final JSONObject json) throws JSONException {
        // The ID and NAME constants are the JSON key names; a missing id parses as 0.
        this.id = json.optLong(ID);
        this.name = json.optString(NAME);
    }
    
	public void toJSONObject(final JSONObject json) throws JSONException {
		throw new UnsupportedOperationException();
	}

	public static TagType tagTypeFromJSONObject(final JSONObject json) throws JSONException {
		final TagType tagType = new TagType();
		tagType.fromJSONObject(json);
		return tagType;
	}

	public static ArrayList<TagType> parseTagTypesFromJSONArray(final JSONArray json) throws JSONException {
		final int length = json.length();
		final ArrayList<TagType> tagTypes = new ArrayList<TagType>(length);
		for (int ii = 0; ii < length; ++ii) {
			tagTypes.add(tagTypeFromJSONObject(json.getJSONObject(ii)));
		}
		return tagTypes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
	}
	
	public static final Parcelable.Creator<TagType> CREATOR = new Parcelable.Creator<TagType>() {
		@Override
		public TagType createFromParcel(final Parcel source) {
			return new TagType(source);
		}
		
		@Override
		public TagType[] newArray(final int size) {
			return new TagType[size];
		}
	};
	
	private TagType(final Parcel source) {
		this.id = source.readLong();
		this.name = source.readString();
	}

	public static long idForTagTypeName(final String name, final ArrayList<TagType> tagTypes) {
		/* Name comparison is not case-sensitive. */
		TagType tagType = null;
		for (final TagType type : tagTypes) {
			// The first match wins; e.g. "color" matches a type named "Color". When nothing
			// matches, 0 is returned, the same value a type without an id parses to.
			if (type.getName().equalsIgnoreCase(name)) {
				tagType = type;
				break;
			}
		}
		
		return tagType != null ? tagType.getId() : 0;
	}
}
