/*
 * Builds a POST to "bm/getTagsIdsByTags" that asks the backend for the ids of tags given by name,
 * optionally limited to one tag type. Names come from Tag objects or plain strings and are kept in
 * a set, so duplicate names are sent once. generateRequestData joins the names into one string
 * next to the session token. The response object is created with the request and returned on each
 * call to getCorrespondingResponseInstance.
 */
package com.pelvatix.sdk.android.rest;

import com.pelvatix.sdk.android.datatypes.Tag;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTagIdsByTagsRequest extends BackendRequest {

    /**
     * A HashSet keeps no insertion order, so the order of names in the joined string is not fixed.
     */
    private Set<String> tagNames = new HashSet<>();
    private long tagTypeId;

    protected GetTagIdsByTagsResponse correspondingResponse = new GetTagIdsByTagsResponse();

    public GetTagIdsByTagsRequest(String backendBaseUrlString, Tag[] tags) {
        super(backendBaseUrlString);
        setTags(tags);
    }

    public GetTagIdsByTagsRequest(String backendBaseUrlString, Tag[] tags, long tagTypeId) {
        this(backendBaseUrlString, tags);
        this.tagTypeId = tagTypeId;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected String getEndPointPath() {
        return "bm/getTagsIdsByTags";
    }

    @Override
    protected JSONObject generateRequestData() throws JSONException {
        JSONObject requestData = requestDataWithSessionAccessToken();

        // A tagTypeId of 0, the default when the two-argument constructor is used, means no type
        // filter, and the key is left out.
        if (tagTypeId != 0) {
            requestData.put("bitplaceTagTypeId", String.valueOf(tagTypeId));
        }

        StringBuilder tagsStringBuilder = new StringBuilder();
        // Counting down puts the separator only between names, so {"a","b","c"} gives "a; b; c" in
        // set order, one name gives just that name, and an empty set sends "".
        int remaining = tagNames.size();
        for (String tagName : tagNames) {
            tagsStringBuilder.append(tagName);
            remaining--;
            if (remaining > 0) {
                tagsStringBuilder.append("; ");
            }
        }
        requestData.put("bitplaceTags", tagsStringBuilder.toString());

        return requestData;
    }

    @Override
    public GetTagIdsByTagsResponse getCorrespondingResponseInstance() {
        return correspondingResponse;
    }

    public void setTagTypeId(long id) {
        tagTypeId = id;
    }

    /**
     * Declared final because a constructor calls it. It replaces all earlier names, and unlike
     * setTagNames a null array is not accepted, because the for-each throws NullPointerException.
     */
    public final void setTags(Tag[] tags) {
        tagNames.clear();
        for(Tag t : tags) {
            tagNames.add(t.getName());
        }
    }

    /**
     * A null array just leaves the set empty, which sends an empty "bitplaceTags" string.
     */
    public void setTagNames(String[] tags) {
        tagNames.clear();
        if (tags != null) {
            tagNames.addAll(Arrays.asList(tags));
        }
    }

}
