package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * This class is used to indicate channel preferences to the SDK.
 * </p>
 */
public class ChannelPreferences implements Parcelable {

    /**
     * UNKNOWN is rejected only by the two-argument constructor. The three-argument one accepts any
     * value.
     */
    public static enum ChannelSelectionPreference {
        UNKNOWN,
        CIB_ONLY,
        SELECTED_CHANNELS,
        ALL_CHANNELS
    }

    private final ChannelSelectionPreference selectionPreference;
    private final Collection<Long> selectedChannelIds;
    private final Collection<Tag> selectedChannels;

    /**
     * <p>
     * Defines channel interests.
     * </p>
     *
     * <p>
     * If the channelPreference is
     * {@link com.pelvatix.sdk.android.datatypes.ChannelPreferences.ChannelSelectionPreference#UNKNOWN},
     * an exception of type {@link IllegalArgumentException} will be thrown.
     * </p>
     *
     * @param channelPreference The preference for the channel interests as a {@link com.pelvatix.sdk.android.datatypes.ChannelPreferences.ChannelSelectionPreference}
     * @param selectedChannelIds a collection of {@link java.lang.Long} values if channelPreference is {@link com.pelvatix.sdk.android.datatypes.ChannelPreferences.ChannelSelectionPreference#SELECTED_CHANNELS}. A null or empty collection otherwise. This collection may be ignored if it is non-empty but the ChannelSelectionPreference is not equal to {@link com.pelvatix.sdk.android.datatypes.ChannelPreferences.ChannelSelectionPreference#SELECTED_CHANNELS}
     */
    public ChannelPreferences(final ChannelSelectionPreference channelPreference, final Collection<Long> selectedChannelIds) {
        if(channelPreference == ChannelSelectionPreference.UNKNOWN) {
            throw new IllegalArgumentException("selectionPreference should not be UNKNOWN");
        }
        this.selectionPreference = channelPreference;
        // Ids are kept only for SELECTED_CHANNELS, and then selectedChannelIds must be non-null
        // for the copy. For other preferences the argument is ignored, even when null.
        this.selectedChannelIds = (channelPreference == ChannelSelectionPreference.SELECTED_CHANNELS)
            ? new ArrayList<Long>(selectedChannelIds)
            : new ArrayList<Long>(0);
        // This constructor never sets Tags, so getSelectedChannels returns an empty collection.
        this.selectedChannels = new ArrayList<Tag>(0);
    }

    /**
     * No UNKNOWN check here. The ids are stored as given, not copied, and may be null.
     * selectedChannels must be non-null because it is copied.
     */
    public ChannelPreferences(final ChannelSelectionPreference channelPreference, final Collection<Tag> selectedChannels, Collection<Long> selectedChannelIds) {
        this.selectionPreference = channelPreference;
        this.selectedChannelIds = selectedChannelIds;
        this.selectedChannels = new ArrayList<Tag>(selectedChannels);
    }

    /**
     * Obtains the preference of channel selection
     *
     * @return a {@link com.pelvatix.sdk.android.datatypes.ChannelPreferences.ChannelSelectionPreference} object indicating this objects' interest
     */
    public ChannelSelectionPreference getSelectionPreference() {
        return this.selectionPreference;
    }

    /**
     * Returns a Collection object with the channel identifiers
     *
     * @return a Collection with the ids of the Channels selected by the user
     * @see com.pelvatix.sdk.android.datatypes.Tag#getId()
     */
    public Collection<Long> getSelectedChannelIds() {
        // without ids, fall back to the ids of the selected Tags
        boolean needsConversion = (this.selectedChannelIds == null)
            || ((this.selectedChannelIds.size() == 0) && (this.selectedChannels.size() != 0));

        // Stored ids win whenever they are non-empty. Example: no ids with Tags of id 7 and 9
        // returns [7, 9]. Null ids with no Tags returns an empty list.
        Collection<Long> result = this.selectedChannelIds;
        if(needsConversion) {
            result = new ArrayList<Long>(this.selectedChannels.size());
            for(Tag tag : this.selectedChannels) {
                result.add(tag.getId());
            }
        }
        return result;
    }

    /**
     * Gets a collection of selected Tags. Please note that this method does not fetch any data from the
     * server and thus the resulting collection is empty for values of this class constructed with the 2 arguments constructor.
     *
     * @return A collection with the Tag objects used to identify channels or an empty collection if the constructor supporting 2 arguments was used
     * @see com.pelvatix.sdk.android.datatypes.Tag
     */
    public Collection<Tag> getSelectedChannels() {
        return this.selectedChannels;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is preference, ids, then Tags. The private Parcel constructor reads them in this
        // same order. Null ids are written as a null list, which reads back empty.
        dest.writeSerializable(this.selectionPreference);
        dest.writeList(this.selectedChannelIds == null ? null : new ArrayList<Long>(this.selectedChannelIds));
        Tag[] channels = new Tag[this.selectedChannels.size()];
        dest.writeParcelableArray(this.selectedChannels.toArray(channels), 0);
    }

    @SuppressWarnings("unchecked")
    private ChannelPreferences(Parcel source) {
        this.selectionPreference = (ChannelSelectionPreference) source.readSerializable();
        ArrayList<Long> tmpSelectedChannelIds = new ArrayList<Long>();
        // The class loader lets the list and the Tag array be rebuilt. After reading, ids are
        // always a non-null list.
        source.readList(tmpSelectedChannelIds, this.getClass().getClassLoader());
        this.selectedChannelIds = new ArrayList<Long>(tmpSelectedChannelIds);
        this.selectedChannels = new ArrayList<Tag>();
        // Null when a null array was written. The guard leaves selectedChannels empty in that
        // case.
        Parcelable[] channelParcels = source.readParcelableArray(this.getClass().getClassLoader());
        if(channelParcels != null && channelParcels.length > 0) {
            // the array is a Parcelable[], so each element is cast on its own
            for(Parcelable channelParcel : channelParcels) {
                this.selectedChannels.add((Tag) channelParcel);
            }
        }
    }

    public static final Parcelable.Creator<ChannelPreferences> CREATOR = new Parcelable.Creator<ChannelPreferences>() {
        public ChannelPreferences createFromParcel(Parcel in) {
            return new ChannelPreferences(in);
        }

        public ChannelPreferences[] newArray(int size) {
            return new ChannelPreferences[size];
        }
    };
}
