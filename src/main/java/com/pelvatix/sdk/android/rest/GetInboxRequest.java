/*
 * Builds a POST to mes/getInbox from options gathered in a nested Builder. The private constructor
 * copies the builder's values once and normalises them: a page count that is null, zero or
 * negative is dropped, and a DISTANCE sort without both coordinates falls back to DATE.
 * generateRequestData writes each option that is still non-null as a string field, so unset
 * options are left out of the body. The filter options never reach the backend; they are handed to
 * the response, which applies them to the parsed messages.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.MessageFilterOptions;
import com.pelvatix.sdk.android.MessageSortType;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInboxRequest extends BackendRequest {
    protected GetInboxResponse correspondingResponse;

    /**
     * All options are final and fixed when build() runs, so later builder changes do not affect a
     * request that has already been built.
     */
    private final Integer paginationStart;
    private final Integer paginationCount;
    private final Boolean showFullMessage;
    private final Double latitude;
    private final Double longitude;
    private final MessageSortType sortType;

    private GetInboxRequest(Builder builder){
        super(builder.getBaseUrlString());
        correspondingResponse = new GetInboxResponse();

        paginationStart = builder.getPaginationStart();
        // Only a positive count is kept; for example, 0 or -5 becomes null and no paginationCount
        // field is sent.
        paginationCount = (builder.getPaginationCount() != null && 0 < builder.getPaginationCount())
                ? builder.getPaginationCount()
                : null;
        showFullMessage = builder.getShowFullMessage();
        
        // Sorting by distance needs both coordinates. If either is null the sort falls back to
        // DATE, while any coordinate that was set is still sent.
        if (builder.getSortType() == MessageSortType.DISTANCE &&
                (builder.getLatitude() == null || builder.getLongitude() == null)) {
            this.sortType = MessageSortType.DATE;
        } else {
            this.sortType = builder.getSortType();
        }
        latitude = builder.getLatitude();
        longitude = builder.getLongitude();

        // Filtering happens when the response parses messages, so the options go to the response
        // and not into the request body.
        correspondingResponse.setFilterOptions(builder.getFilterOptions());
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "mes/getInbox";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject requestData = requestDataWithSessionAccessToken();

        if (paginationStart != null) {
            // Values are sent as strings; for example, paginationStart 20 becomes "20" and
            // showFullMessage true becomes "true".
            requestData.put("paginationStart", String.valueOf(paginationStart));
        }

        if (paginationCount != null) {
            requestData.put("paginationCount", String.valueOf(paginationCount));
        }

        if (showFullMessage != null) {
            requestData.put("showFullMessage", String.valueOf(showFullMessage));
        }

        if (sortType != null) {
            // A sortType set to null through the builder is left out of the body entirely.
            requestData.put("sortType", String.valueOf(sortType));
        }

        if (latitude != null) {
            requestData.put("latitude", String.valueOf(latitude));
        }

        if (longitude != null) {
            requestData.put("longitude", String.valueOf(longitude));
        }

        return requestData;
    }

    @SuppressWarnings("unchecked")
    @Override
    public GetInboxResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

    /**
     * Collects optional inbox settings. Unset fields stay null and are omitted from the request,
     * except sortType, which defaults to DATE, and filterOptions, which defaults to DEFAULT.
     */
    public static class Builder {
        private final String baseUrlString;

        private Integer paginationStart;
        private Integer paginationCount;
        private Boolean showFullMessage;
        private MessageSortType sortType = MessageSortType.DATE;
        private MessageFilterOptions filterOptions  = MessageFilterOptions.DEFAULT;
        private Double latitude;
        private Double longitude;

        public Builder(String baseUrlString){
            this.baseUrlString = baseUrlString;
        }

        public Builder setPaginationStart(Integer paginationStart) {
            this.paginationStart = paginationStart;
            return this;
        }

        public Integer getPaginationStart() {
            return paginationStart;
        }

        public Builder setPaginationCount(Integer paginationCount) {
            this.paginationCount = paginationCount;

            return this;
        }

        public Integer getPaginationCount() {
            return paginationCount;
        }

        public Builder setShowFullMessage(Boolean showFullMessage) {
            this.showFullMessage = showFullMessage;
            return this;
        }

        public Boolean getShowFullMessage() {
            return showFullMessage;
        }

        public MessageSortType getSortType() {
            return sortType;
        }

        public Builder setSortType(MessageSortType sortType) {
            this.sortType = sortType;
            return this;
        }

        public MessageFilterOptions getFilterOptions() {
            return filterOptions;
        }

        /**
         * Null resets the value to DEFAULT, so the response always has a non-null filter to switch
         * on.
         */
        public Builder setFilterOptions(MessageFilterOptions filterOptions) {
            if (filterOptions != null) {
                this.filterOptions = filterOptions;
            } else {
                this.filterOptions = MessageFilterOptions.DEFAULT;
            }

            return this;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Builder setLatitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Double getLongitude() {
            return longitude;
        }

        public Builder setLongitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public String getBaseUrlString() {
            return baseUrlString;
        }

        /**
         * Each call creates a new request, with its own response instance, from the builder's
         * current values.
         */
        public GetInboxRequest build() {
            return new GetInboxRequest(this);
        }
    }
}
