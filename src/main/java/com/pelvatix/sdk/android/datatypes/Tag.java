/*
 * Holds one tag's ids, name, parent link and extra attributes, filled through chained setters,
 * from a server JSON object or from a Parcel. JSON parsing goes from tagFromJSONObject to
 * fromJSONObject, and parseTagsFromJSONArray repeats that for each array element. Parcel round
 * trips go from writeToParcel to CREATOR to the private Parcel constructor, which must read fields
 * in the order they were written.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag implements Parcelable {

	/**
	 * Keys tried in this order when reading the parent id from JSON; the first one holding a
	 * nonzero value wins.
	 */
	private static final String[] parentIdKeys = new String[] { "parentId", "ParentId", "parentTagId"};
	
	private long id;

	private String name;

	private long typeId;

	private String foreignId;

	private Map<String, Object> extraAttributes;

	private long parentId;

	public Tag() {
	}

	public Tag(final String name) {
		this();
		this.name = name;
	}

	public long getId() {
		return this.id;
	}

	/**
	 * Each setter returns this so calls can be chained, e.g. new Tag().setId(5).setName("x").
	 */
	public Tag setId(final long id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return this.name;
	}

	public Tag setName(final String name) {
		this.name = name;
		return this;
	}

	public long getTypeId() {
		return this.typeId;
	}

	public Tag setTypeId(final long typeId) {
		this.typeId = typeId;
		return this;
	}

	public String getForeignId() {
		return this.foreignId;
	}

	public Tag setForeignId(final String foreignId) {
		this.foreignId = foreignId;
		return this;
	}

	public Tag setParentId(final long parentId) {
		this.parentId = parentId;
		return this;
	}

	/**
	 *
	 * @return Parent id or {@code 0} if this Tag has no parent
	 */
	public long getParentId() {
		return this.parentId;
	}

	public Tag setExtraAttributes(final Map<String, Object> extraAttributes) {
		this.extraAttributes = extraAttributes;
		return this;
	}

	public Map<String, Object> getExtraAttributes() {
		return this.extraAttributes;
	}

    @Override
    public String toString() {
	    // Returns the name alone, so a Tag without a name prints as null.
	    return getName();
    }

	/**
	 * Builds one Tag per name in the same order, with only the name set; an empty array gives an
	 * empty array.
	 */
	public static Tag[] fromTagNames(final String[] tagNames) {
		final Tag[] tags = new Tag[tagNames.length];
		int idx = 0;
		for (final String tagName : tagNames) {
			tags[idx++] = new Tag(tagName);
		}
		return tags;
	}

	public void fromJSONObject(final JSONObject json) throws JSONException {
		// optLong yields 0 for missing or non-numeric keys, so id and typeId stay 0 when absent.
		setId(json.optLong("id"));
		setName(json.optString("name"));
		setTypeId(json.optLong("typeId"));
		setForeignId(json.optString("foreignId"));

		// Parse parentId from one of the supported keys
		for (final String parentIdKey : parentIdKeys) {
			final long parentId;
			// A zero value is treated like a missing key and the next key is tried; e.g.
			// {"parentId":0,"ParentId":7,"parentTagId":9} gives 7. If no key is nonzero, parentId
			// keeps its earlier value.
			if ((parentId = json.optLong(parentIdKey)) != 0) {
				setParentId(parentId);
				break;
			}
		}

		// Parse the extra attributes into a map
		final JSONObject extraAttributesJson;
		// The map is replaced only when an "extraAttributes" object is present; otherwise any map
		// set earlier stays. Values are stored as opt returns them, so nested objects and arrays
		// remain org.json types.
		if ((extraAttributesJson = json.optJSONObject("extraAttributes")) != null) {
			final Map<String, Object> extraAttributes = new HashMap<String, Object>(extraAttributesJson.length());
			final Iterator<String> iterator = extraAttributesJson.keys();
			while (iterator.hasNext()) {
				final String key = iterator.next();
				extraAttributes.put(key, extraAttributesJson.opt(key));
			}
			setExtraAttributes(extraAttributes);
		}
	}

	public void toJSONObject(final JSONObject json) throws JSONException {
		throw new UnsupportedOperationException();
	}

	public static Tag tagFromJSONObject(final JSONObject json) throws JSONException {
		final Tag tag = new Tag();
		tag.fromJSONObject(json);
		return tag;
	}

	public static ArrayList<Tag> parseTagsFromJSONArray(final JSONArray json) throws JSONException {
		final int length = json.length();
		final ArrayList<Tag> tags = new ArrayList<Tag>(length);
		for (int ii = 0; ii < length; ++ii) {
			// getJSONObject throws JSONException when an element is not an object, which aborts
			// the whole list.
			tags.add(tagFromJSONObject(json.getJSONObject(ii)));
		}
		return tags;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The field order here must match the private Parcel constructor below.
		dest.writeLong(this.id);
		dest.writeString(this.name);
		dest.writeLong(this.typeId);
		dest.writeString(this.foreignId);
		dest.writeLong(this.parentId);
	}

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		@Override
		public Tag createFromParcel(final Parcel source) {
			return new Tag(source);
		}

		@Override
		public Tag[] newArray(final int size) {
			return new Tag[size];
		}
	};

	private Tag(final Parcel source) {
		this.id = source.readLong();
		this.name = source.readString();
		this.typeId = source.readLong();
		this.foreignId = source.readString();
		this.parentId = source.readLong();
	}
}
