/*
 * Carries a pushed message's id, foreign id and content, together with the id and foreign id of
 * its bitplace, and can be passed through a Parcel. Identity rests on messageId alone: equals and
 * hashCode ignore every other field. Two pushes with the same messageId but different content are
 * therefore equal, and only one of them is kept in a set.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class PelvatixPushMessage implements Parcelable {

	private long messageId;
	private String messageForeignId;
	private long bitplaceId;
	private String bitplaceForeignId;
	private String content;

	/**
	 * No argument is checked, so the foreign ids and content may be null.
	 */
	public PelvatixPushMessage(
			final long messageId,
			final String messageForeignId,
			final long bitplaceId,
			final String bitplaceForeignId,
			final String content) {
		this.bitplaceForeignId = bitplaceForeignId;
		this.bitplaceId = bitplaceId;
		this.messageForeignId = messageForeignId;
		this.messageId = messageId;
		this.content = content;
	}

	public String getBitplaceForeignId() {
		return this.bitplaceForeignId;
	}

	public long getBitplaceId() {
		return this.bitplaceId;
	}

	public String getMessageForeignId() {
		return this.messageForeignId;
	}

	public long getMessageId() {
		return this.messageId;
	}

	public String getContent() { return this.content; }

	@Override
	public boolean equals(Object o) {
		/*
		 * If we implement equals, we have to implement hashCode. Equals also
		 * allows to use contains method in collections.
		 */
		if(this == o) return true;
		// getClass rather than instanceof, so an instance of a subclass is never equal to a
		// PelvatixPushMessage.
		if(o == null || getClass() != o.getClass()) return false;

		PelvatixPushMessage that = (PelvatixPushMessage) o;

		// Only messageId is compared, which keeps equals in step with hashCode.
		if(messageId != that.messageId) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR-ing its high and low halves. For example,
		// messageId 0x100000001 gives 1 ^ 0x100000001 = 0x100000000, which truncates to 0.
		return (int) (messageId ^ (messageId >>> 32));
	}

	@Override
	public String toString() {
		return "PelvatixPushMessage{" +
				"bitplaceForeignId='" + this.bitplaceForeignId + '\'' +
				", messageId=" + this.messageId +
				", messageForeignId='" + this.messageForeignId + '\'' +
				", bitplaceId=" + this.bitplaceId +
				", content='" + this.content + '\'' +
				'}';
	}

	public static final Parcelable.Creator<PelvatixPushMessage> CREATOR = new Parcelable.Creator<PelvatixPushMessage>() {
		public PelvatixPushMessage createFromParcel(Parcel in) {
			return new PelvatixPushMessage(in);
		}

		public PelvatixPushMessage[] newArray(int size) {
			return new PelvatixPushMessage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel fields are read back positionally, so this order must match the private Parcel
		// constructor exactly.
		dest.writeLong(this.messageId);
		dest.writeString(this.messageForeignId);
		dest.writeLong(this.bitplaceId);
		dest.writeString(this.bitplaceForeignId);
		dest.writeString(this.content);
	}

	private PelvatixPushMessage(Parcel source) {
		this.messageId = source.readLong();
		this.messageForeignId = source.readString();
		this.bitplaceId = source.readLong();
		this.bitplaceForeignId = source.readString();
		this.content = source.readString();
	}
}
