/*
 * Models an inbox message as a mutable bean that is filled from a server JSON object and passed
 * between Android components as a Parcelable. fromJSONObject reads each top-level key with an opt
 * lookup, so a missing key leaves a default instead of raising an error. It turns connected
 * bitplace ids of mixed JSON types into a set of Longs, uses Visible when the visibility is
 * unknown, and copies metadata into a string map. writeToParcel and the private Parcel constructor
 * must keep one field order. toJSONObject throws UnsupportedOperationException on every call.
 */
package com.pelvatix.sdk.android.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class PelvatixMessage implements Parcelable {

	private static final Logger logger = DiagnosticsManager.getTextLogger(PelvatixMessage.class);

	private long bitplaceId;
	private long id;
	private double latitude;
	private double longitude;
    private Date creationDate;
	/**
	 * Holds the raw JSON string rather than a MessageStatus; MessageStatus.fromJsonValue converts
	 * it when needed.
	 */
	private String status;
	private String type;
	private String content;
	private String title;
	private String body;
	private BitplaceEvent.EventType eventType;
	private String foreignId;
	/**
	 * Null on a message made with the no-argument constructor until fromJSONObject runs; after
	 * that it is a HashSet.
	 */
	private Collection<Long> associatedBitplaceIds;
	private long imageId;

    private MessageVisibility visibility;

    /**
     * Null until set; fromJSONObject always sets it to a map, which is empty when the JSON has no
     * metadata object.
     */
    private Map<String, String> metadata;

	public static enum MessageStatus {
		Unread("unread"),
		Read("read"),
		/**
		 * Its JSON value is "delete", so fromJsonValue("delete") returns Deleted and
		 * fromJsonValue("deleted") returns null.
		 */
		Deleted("delete");

		private String jsonValue;

		private static final Map<String, MessageStatus> statusByJsonValue;

		static {
			statusByJsonValue = new HashMap<String, MessageStatus>(MessageStatus.values().length);
			for (MessageStatus status : MessageStatus.values()) {
				statusByJsonValue.put(status.jsonValue, status);
			}
		}

		private MessageStatus(String jsonValue) {
			this.jsonValue = jsonValue;
		}

		public final String getJsonValue() {
			return this.jsonValue;
		}

		/**
		 * Exact, case-sensitive match; an unknown or null value returns null.
		 */
		public static MessageStatus fromJsonValue(String jsonValue) {
			return statusByJsonValue.get(jsonValue);
		}
	}

    public static enum MessageVisibility {
        Visible("VISIBLE"),
        Hidden("HIDDEN");

        private final String jsonValue;
        private static final Map<String, MessageVisibility> visibilityByJsonValue;

        static {
            visibilityByJsonValue = new HashMap<String, MessageVisibility>(MessageVisibility.values().length);
            for (MessageVisibility v : MessageVisibility.values()) {
                visibilityByJsonValue.put(v.jsonValue, v);
            }
        }

        MessageVisibility(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        public final String getJsonValue() {
            return jsonValue;
        }

        /**
         * Case-sensitive: "VISIBLE" gives Visible, but "visible" gives null, which fromJSONObject
         * replaces with Visible.
         */
        public static MessageVisibility fromJsonValue(String jsonValue) {
            return visibilityByJsonValue.get(jsonValue);
        }
    }

	/**
	 * Every field keeps its Java default until a setter or fromJSONObject assigns it.
	 */
	public PelvatixMessage() {
	}

	/**
	 * Get the identifier that defines this message
	 *
	 * @return id of the message
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * Get a foreign key for the message as defined
	 * in the 3rd party service
	 *
	 * @return foreignId of the message
	 */
	public String getForeignId() {
		return this.foreignId;
	}

	/**
	 * Obtain the latitude of the place where the message
	 * was created.
	 *
	 * @return latitude of the message
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * Obtain the longitude of the place where the message
	 * was created.
	 *
	 * @return longitude of the message
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Date-time when the message was created.
	 *
	 * @return date-time as a {@link java.util.Date}
	 */
	public Date getCreationDate() {
		return this.creationDate;
	}

	/**
	 * Status of the message.
	 *
	 * @return the status as one of the JSON values of {@link MessageStatus}
	 */
	public String getStatus() {
		return this.status;
	}

    public String getType() {
        return this.type;
    }

	/**
	 * Content of the message
	 *
	 * @return the content of the message
	 */
	public String getContent() {
		return this.content;
	}

	/**
	 * Title of the message
	 *
	 * @return the title of the message
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Body of the message
	 * @return the body of the message
	 */
	public String getBody() {
		return this.body;
	}

	/**
	 * Obtains the type of the event linked to the message
	 *
	 * @return one of the predefined types as a {@link com.pelvatix.sdk.android.datatypes.BitplaceEvent.EventType}
	 */
	public BitplaceEvent.EventType getEventType() {
		return this.eventType;
	}

	/**
	 * Obtains the id of the bitplace linked to this message
	 *
	 * @return the id of the bitplace
	 */
	public long getBitplaceId() {
		return this.bitplaceId;
	}

	/**
	 * Obtains a collection of the ids of the connected pelvatix
	 * @return collection of connected bitplace ids
	 */
	public Collection<Long> getAssociatedBitplaceIds() {
		return this.associatedBitplaceIds;
	}

	/**
	 * Obtains the id of the image linked to the message
	 *
	 * @return the id of the image
	 */
	public long getImageId() {
		return this.imageId;
	}

	public void setId(long id) {
		this.id = id;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	public void setStatus(String status) {
		this.status = status;
	}
    public void setType(String type) {  this.type = type; }
	public void setTitle(String title) {
		this.title = title;
	}
    public void setContent(String content) {
		this.content = content;
	}
    public void setBody(String body) {
		this.body = body;
	}
	public void setEventType(BitplaceEvent.EventType eventType) { this.eventType = eventType; }
	public void setForeignId(String foreignId) { this.foreignId = foreignId; }
	public void setBitplaceId(long bitplaceId) { this.bitplaceId = bitplaceId; }

	public void setImageId(long imageId) {
		this.imageId = imageId;
	}

    public MessageVisibility getVisibility() {
        return this.visibility;
    }

    public void setVisibility(MessageVisibility visibility) {
        this.visibility = visibility;
    }

    public Map<String, String> getMetadata() {
        return this.metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

	@Override
    public String toString() {
        return "PelvatixMessage{" +
                "bitplaceId=" + bitplaceId +
                ", id=" + id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", creationDate=" + creationDate +
                ", status='" + status + '\'' +
                ", type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", foreignId='" + foreignId + '\'' +
                ", eventType=" + eventType +
                ", imageId=" + imageId +
                ", visibility=" + visibility +
                ", metadata=" + metadata +
                '}';
    }

	/**
	 * Overwrites fields in place. Keys that are missing leave defaults: 0 for longs, NaN for
	 * optDouble, and an empty string for optString.
	 */
	public void fromJSONObject(final JSONObject messageJSON) throws JSONException {
		this.setId(messageJSON.optLong("messageId"));
		this.setForeignId(messageJSON.optString("foreignId"));
		this.setLatitude(messageJSON.optDouble("latitude"));
		this.setLongitude(messageJSON.optDouble("longitude"));
		// The value is read as milliseconds since the epoch. When it is missing, optLong gives 0,
		// and the date becomes the epoch itself.
		this.setCreationDate(new Date(messageJSON.optLong("messageCreationDate")));
		this.setStatus(messageJSON.optString("messageStatus"));
		this.setContent(messageJSON.optString("messageContent"));
		// The key is "mesType" as written, not "messageType".
		this.setType(messageJSON.optString("mesType"));
		this.setBody(messageJSON.optString("messageBody"));
		this.setTitle(messageJSON.optString("messageTitle"));
		this.setImageId(messageJSON.optLong("imageId"));
		this.setBitplaceId(messageJSON.optLong("bitplaceId"));
		JSONArray connectedPelvatixIdsJson = messageJSON.optJSONArray("connectedPelvatixIds");
		// A missing or non-array value gives n = 0 and leaves an empty set.
		int n = (connectedPelvatixIdsJson == null) ? 0 : connectedPelvatixIdsJson.length();
		// A set, so duplicates collapse: the array [5, "5", 7] yields {5, 7}.
		this.associatedBitplaceIds = new HashSet<Long>(n);
		for(int i = 0; i < n; ++i) {
			Object rawBitplaceId = connectedPelvatixIdsJson.opt(i);
			// A JSON null comes back as JSONObject.NULL rather than Java null; it matches none of
			// the type checks below, so it is dropped at the null test.
			if(rawBitplaceId == null) {
				continue;
			}
			Long bitplaceId = null;
			// Only Long, Integer and numeric String entries are kept. A floating-point entry such
			// as 5.0 matches none of the branches and is skipped without a log entry.
			if(rawBitplaceId instanceof Long) {
				bitplaceId = (Long) rawBitplaceId;
			} else if(rawBitplaceId instanceof Integer) {
				bitplaceId = ((Integer) rawBitplaceId).longValue();
			} else if(rawBitplaceId instanceof String) {
				try {
					bitplaceId = Long.valueOf((String) rawBitplaceId);
				} catch(NumberFormatException e) {
					logger.error("Cannot parse " + rawBitplaceId + " as bitplace ID");
				}
			}
			if(bitplaceId != null) {
				this.associatedBitplaceIds.add(bitplaceId);
			}
		}
		// optString gives an empty string when the key is missing. valueOf("") then throws
		// IllegalArgumentException, which is caught here. The event type therefore stays at its
		// previous value, which is null on a fresh message.
		String eventTypeJson = messageJSON.optString("messageEventType");
		try {
			// valueOf needs the exact Java constant name, so any difference in case also reaches
			// the catch.
			this.setEventType(BitplaceEvent.EventType.valueOf(eventTypeJson));
		} catch(IllegalArgumentException e) {
			logger.error("Ignoring message event type. The event type returned by the server (" + eventTypeJson
					+ ") is not supported by this SDK version", e);
		}
        String visibilityJson = messageJSON.optString("messageVisibility");
        MessageVisibility visibility = MessageVisibility.fromJsonValue(visibilityJson);
        // A missing key gives an empty string, which is not in the map, so the message defaults to
        // Visible.
        if(visibility == null) {
            visibility = MessageVisibility.Visible;
        }
        this.setVisibility(visibility);
        Map<String, String> messageMetadata;
        JSONObject metadataJson = messageJSON.optJSONObject("messageMetadata");
        if(metadataJson != null) {
            messageMetadata = new HashMap<String, String>(metadataJson.length());
            @SuppressWarnings("unchecked")
            Iterator<String> keyIterator = metadataJson.keys();
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                // getString can throw JSONException, which propagates out of this method after
                // earlier fields have already been set.
                String value = metadataJson.getString(key);
                messageMetadata.put(key, value);
            }
        } else {
            messageMetadata = new HashMap<String, String>(0);
        }
        this.setMetadata(messageMetadata);
	}

	/**
	 * Throws UnsupportedOperationException without using obj.
	 */
	public void toJSONObject(final JSONObject obj) throws JSONException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Convenience factory; any JSONException from fromJSONObject reaches the caller, and no partly
	 * filled message is returned.
	 */
	public static PelvatixMessage messageFromJSONObject(final JSONObject messageJSON) throws JSONException {
		PelvatixMessage message = new PelvatixMessage();
		message.fromJSONObject(messageJSON);
		return message;
	}

	public static final Parcelable.Creator<PelvatixMessage> CREATOR = new Parcelable.Creator<PelvatixMessage>() {
		public PelvatixMessage createFromParcel(Parcel in) {
			return new PelvatixMessage(in);
		}

		public PelvatixMessage[] newArray(int size) {
			return new PelvatixMessage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor line for line; adding a field means
		// changing both places.
		dest.writeLong(this.id);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		// writeSerializable accepts null and readSerializable gives null back, so a missing date,
		// event type or visibility survives the round trip.
		dest.writeSerializable(this.creationDate);
		dest.writeString(this.status);
        dest.writeString(this.type);
		dest.writeString(this.content);
		dest.writeString(this.title);
		dest.writeString(this.body);
		dest.writeSerializable(this.eventType);
		dest.writeString(this.foreignId);
		dest.writeLong(this.imageId);	
		dest.writeLong(this.bitplaceId);
		// writeValue tags the value with its kind, including null, so readValue can rebuild a
		// matching object on the other side.
		dest.writeValue(this.associatedBitplaceIds);
		dest.writeSerializable(this.visibility);
		dest.writeValue(this.metadata);
	}

	@SuppressWarnings("unchecked")
	private PelvatixMessage(Parcel source) {
		this.id = source.readLong();
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		this.creationDate = (Date) source.readSerializable();
		this.status = source.readString();
        this.type = source.readString();
		this.content = source.readString();
		this.title = source.readString();
		this.body = source.readString();
		this.eventType = (BitplaceEvent.EventType) source.readSerializable();
		this.foreignId = source.readString();
		this.imageId = source.readLong();
		this.bitplaceId = source.readLong();
		// Unchecked cast: readValue returns whatever kind of object was written at this position.
		this.associatedBitplaceIds = (Collection<Long>) source.readValue(this.getClass().getClassLoader());
		this.visibility = (MessageVisibility) source.readSerializable();
		this.metadata = (Map<String, String>) source.readValue(this.getClass().getClassLoader());
	}
}
