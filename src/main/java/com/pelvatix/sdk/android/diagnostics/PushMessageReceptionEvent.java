/*
 * Event recording a received push message; its Builder adds the message to the base fields, and
 * its own serializer writes the event to JSON.
 */
package com.pelvatix.sdk.android.diagnostics;

import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;

public class PushMessageReceptionEvent extends LoggableEvent {

    private PelvatixPushMessage pushMessage;

    @Override
    public String toString() {
        return String.format("%s pushMessage=%s", super.toString(), pushMessage);
    }

    @Override
    public String getType() {
        return PushMessageReceptionEvent.class.getSimpleName();
    }

    public PelvatixPushMessage getPushMessage() {
        return pushMessage;
    }

    /**
     * Final, so no subclass can change which serializer writes this event.
     */
    @Override
    final LoggableEventJSONSerializer createSerializer() {
        return new PushMessageReceptionEventSerializer(this);
    }

    public static class Builder extends LoggableEvent.Builder {

        private PelvatixPushMessage pushMessage;

        public Builder setPushMessage(PelvatixPushMessage pushMessage) {
            this.pushMessage = pushMessage;
            return this;
        }

        /**
         * Takes the subclass type, so the call in build resolves to this overload. Base fields are
         * set first, and a missing name becomes PushMessageReception through getDefaultName.
         */
        protected void setBuildDataInEvent(PushMessageReceptionEvent event) {
            super.setBuildDataInEvent(event);
            event.pushMessage = pushMessage;
        }

        @Override
        protected String getDefaultName() {
            return "PushMessageReception";
        }

        @Override
        public PushMessageReceptionEvent build() {
            PushMessageReceptionEvent event = new PushMessageReceptionEvent();
            setBuildDataInEvent(event);
            return event;
        }
    }
}
