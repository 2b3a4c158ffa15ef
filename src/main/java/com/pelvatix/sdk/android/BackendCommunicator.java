package com.pelvatix.sdk.android;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.PelvatixImage;
import com.pelvatix.sdk.android.datatypes.PelvatixMessage;
import com.pelvatix.sdk.android.datatypes.CacheTrackingRegion;
import com.pelvatix.sdk.android.datatypes.ChannelPreferences;
import com.pelvatix.sdk.android.datatypes.InboxMessageCount;
import com.pelvatix.sdk.android.datatypes.Tag;
import com.pelvatix.sdk.android.datatypes.TagType;
import com.pelvatix.sdk.android.datatypes.TagsByPelvatix;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.datatypes.UAPreferenceSettings;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.RegisterUAEvent;
import com.pelvatix.sdk.android.diagnostics.TrackingRegionBackendRetrievalEvent;
import com.pelvatix.sdk.android.diagnostics.TrackingRegionCacheRetrievalEvent;
import com.pelvatix.sdk.android.diagnostics.TrackingReportingEvent;
import com.pelvatix.sdk.android.rest.BackendRequest;
import com.pelvatix.sdk.android.rest.BackendResponse;
import com.pelvatix.sdk.android.rest.BitplaceEventRequest;
import com.pelvatix.sdk.android.rest.BlockingBackendOperation;
import com.pelvatix.sdk.android.rest.ConfirmPushNotificationRequest;
import com.pelvatix.sdk.android.rest.CreateBitplaceRequest;
import com.pelvatix.sdk.android.rest.FetchBitplaceRequest;
import com.pelvatix.sdk.android.rest.FetchPelvatixApplicationTokenRequest;
import com.pelvatix.sdk.android.rest.FetchChannelPreferencesRequest;
import com.pelvatix.sdk.android.rest.FetchImageRequest;
import com.pelvatix.sdk.android.rest.FetchUAPreferenceSettingsRequest;
import com.pelvatix.sdk.android.rest.GetPelvatixInRegionRequest;
import com.pelvatix.sdk.android.rest.GetInboxMessageCountRequest;
import com.pelvatix.sdk.android.rest.GetInboxRequest;
import com.pelvatix.sdk.android.rest.GetMessageRequest;
import com.pelvatix.sdk.android.rest.GetTagIdsByTagsRequest;
import com.pelvatix.sdk.android.rest.GetTagTypesRequest;
import com.pelvatix.sdk.android.rest.GetTagsByPelvatixRequest;
import com.pelvatix.sdk.android.rest.GetTagsByTagTypeRequest;
import com.pelvatix.sdk.android.rest.RegisterUARequest;
import com.pelvatix.sdk.android.rest.RegisterUARequestPlainAuth;
import com.pelvatix.sdk.android.rest.RegisterUAResponse;
import com.pelvatix.sdk.android.rest.SendChannelPreferencesRequest;
import com.pelvatix.sdk.android.rest.SetInboxStatusRequest;
import com.pelvatix.sdk.android.rest.UpdateBitplaceRequest;
import com.pelvatix.sdk.android.rest.UpdateTrackingRegionRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.slf4j.Logger;

class BackendCommunicator {

    /**
     * Interface used by clients of the API
     * to retrieve asynchronous results from calls
     * to BackendCommunicator methods
     */
    static abstract class Callback<T> {

        /**
         * Called when the operation is finished
         * 
         * @param success  whether the operation was successful
         * @param result   the result returned by the operation
         */
        abstract void onResult(boolean success, T result);
    }
    
    /**
     * Handler running on a dedicated background HandlerThread
     */
    static final class BackendHandler extends Handler {
        
        private BackendHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Each call starts a new HandlerThread. One communicator owns one handler, so its
         * operations run one at a time in post order, which reportEvent and postToBackend rely on.
         */
        static BackendHandler create() {
            // Background priority keeps the blocking network work from competing with the UI
            // thread.
            final HandlerThread handlerThread = new HandlerThread("BackendCommunicationHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            // The thread must be started before getLooper(). getLooper() returns null for a thread
            // that is not alive, and otherwise waits until the looper exists.
            handlerThread.start();
            return new BackendHandler(handlerThread.getLooper());
        }  
    }
    
    /**
     * Logger
     */
    private static final Logger logger = DiagnosticsManager.getTextLogger(BackendCommunicator.class);
    
    /**
     * Application context, used
     * for the image files and for Google Play Services
     * 
     * <p>
     * The context is wrapped in a WeakReference to avoid
     * leaking it.
     */
    private WeakReference<Context> contextRef;
    
    /**
     * Store used to get and save the session token
     * and the application token.
     */
    private final PersistentSettings sessionStore;
    
    /**
     * Provider of the advertising ID.
     */
    private final SharedDeviceIdentifierProvider identifierProvider;
    
    /**
     * Store used to get the UA release IDs and to save
     * the UA instance ID.
     */
    private final CredentialProvider uaPreferences;
    
    /**
     * Push settings: whether a GCM registration is required
     * and the stored push registration ID.
     */
    private final GcmRegistrationIdProvider pushSettings;

    /**
     * Base URL that every outgoing request starts from
     */
    private final String baseApiUrl;
    
    /**
     * Handler object used to execute all network operations
     * asynchronously in a background thread
     */
    private final BackendHandler backendHandler;
    
    /**
     * Handler provided by BackendCommunicator's client
     * to send callbacks in the correct thread
     */
    private Handler callbackHandler;
    
    /**
     * Notified when all of the pending backend tasks are completed,
     * so that the SDK can free its resources.
     */
    Disposable idleListener;
    
    /**
     * Database helper.
     */
    private final PelvatixDatabaseOpenHelper databaseHelper;
    
    /**
     * User agent sent with every request.
     */
    private final UserAgent userAgent;
    
    /**
     * Class used to create {@link BlockingBackendOperation} objects
     */
    private final BlockingBackendOperation.Factory operationFactory;
    
    /**
     * Object used for logging of all the diagnostic events.
     */
    private final DiagnosticsManager diagnostics;
    
    /**
     * Keeps track of the number of pending operations. When it drops to zero
     * the idle listener is notified.
     */
    Integer pendingCount = 0;

    /**
     * Guards pendingCount.
     */
    private final Object pendingLock = new Object();

    BackendCommunicator(final Context context, final Disposable idleListener, final Handler callbackHandler, final PersistentSettings sessionStore,
            final SharedDeviceIdentifierProvider identifierProvider, final CredentialProvider preferencesStore, 
            final GcmRegistrationIdProvider pushSettings, final BaseApiUrlProvider baseApiUrlProvider, final PelvatixDatabaseOpenHelper databaseHelper,
            final UserAgent userAgent, final BlockingBackendOperation.Factory operationFactory, final DiagnosticsManager diagnostics) {

        // Only the application context is kept, and only weakly, so an Activity passed in is never
        // held.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.sessionStore = sessionStore;
        this.identifierProvider = identifierProvider;
        this.uaPreferences = preferencesStore;
        this.pushSettings = pushSettings;
        // The base URL of every request is fixed here at construction.
        baseApiUrl = baseApiUrlProvider.getBaseApiUrl();
        this.idleListener = idleListener;
        this.callbackHandler = callbackHandler;
        // Creating a communicator starts its own background thread.
        backendHandler = BackendHandler.create();
        this.databaseHelper = databaseHelper;
        this.userAgent = userAgent;
        this.operationFactory = operationFactory;
        this.diagnostics = diagnostics;
    }

    /**
     * Asynchronously creates a Bitplace in the backend.
     *
     * @param bitplace
     *              the Bitplace object containing the data of the Bitplace
     *              to be created
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     *              
     */
    final void createBitplace(final Bitplace bitplace, final Callback<Bitplace> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                final CreateBitplaceRequest request = new CreateBitplaceRequest(baseApiUrl, bitplace);
                success = executeRequest(request);
                // The response is read before success is checked, but bitplace receives the ID
                // only when the request succeeded. The same object is then handed to the callback.
                final long createdBitplaceId = request.getCorrespondingResponseInstance().getCreatedBitplaceId();

                // Only a successful create is cached, and it is cached with the ID just set.
                if (success) {
                    bitplace.setId(createdBitplaceId);
                    // Cache the created bitplace
                    databaseHelper.saveBitplace(bitplace);
                }

                // Copied into a final local because the anonymous Runnable can only capture final
                // variables. The same pattern is used by every operation below.
                final boolean operationSuccess = success;
                // The callback always runs on callbackHandler's thread, never on the backend
                // thread.
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, bitplace);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously updates a Bitplace in the backend.
     *
     * @param bitplace
     *              the Bitplace object containing the data the Bitplace
     *              is to be updated to
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     *
     */
    final void updateBitplace(final Bitplace bitplace, final Callback<Bitplace> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                final UpdateBitplaceRequest request = new UpdateBitplaceRequest(baseApiUrl, bitplace);
                success = executeRequest(request);

                // The cache is written only after the backend accepted the change, so a failed
                // update leaves the cached copy as it was.
                if (success) {

                    // Cache the update
                    databaseHelper.saveBitplace(bitplace);
                }

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, bitplace);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches a Bitplace, from the cache if present,
     * otherwise from the backend.
     *
     * @param bitplaceId
     *              the ID of the Bitplace that should be fetched
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchBitplace(final long bitplaceId, final Callback<Bitplace> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                // A cached entry is returned as it is, without contacting the backend.
                Bitplace bitplace = databaseHelper.getBitplace(bitplaceId);

                if (bitplace != null) {

                    // Bitplace was found in the cache
                    success = true;
                }
                else {

                    // Fetch bitplace from the backend and save it to the cache
                    FetchBitplaceRequest request = new FetchBitplaceRequest(baseApiUrl, bitplaceId);
                    success = executeRequest(request);

                    // Taken from the response whether or not the request succeeded, but saved to
                    // the cache only on success.
                    bitplace = request.getCorrespondingResponseInstance().getBitplace();
                    if (success) {
                        databaseHelper.saveBitplace(bitplace);
                    }
                }

                final boolean operationSuccess = success;
                final Bitplace operationResult = bitplace;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, operationResult);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the Pelvatix in a region from the backend.
     *
     * @param centerLatitude
     *              the latitude of the center of the region against which
     *              Pelvatix will be checked
     * @param centerLongitude
     *              the longitude of the center of the region against which
     *              Pelvatix will be checked
     * @param radius
     *              the radius of the region against which
     *              Pelvatix will be checked
     * @param bitplaceTypes
     *              bit field of Bitplace types for which the corresponding Pelvatix are to be retrieved
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchPelvatixInRegion(final double centerLatitude, final double centerLongitude, final double radius, final int bitplaceTypes,
            final Callback<ArrayList<Bitplace>> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                final GetPelvatixInRegionRequest request = new GetPelvatixInRegionRequest(baseApiUrl, centerLatitude, centerLongitude, radius, bitplaceTypes);
                success = executeRequest(request);

                // The list is taken from the response even on failure and reaches the callback
                // alongside false. The other fetch methods below behave the same way.
                final ArrayList<Bitplace> returnedPelvatix = request.getCorrespondingResponseInstance().getReturnedPelvatix();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, returnedPelvatix);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches an image from the backend and writes it to an image file.
     *
     * @param imageId
     *              the identifier of the image that should be fetched
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchImage(final long imageId, final Callback<PelvatixImage> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final FetchImageRequest request = new FetchImageRequest(baseApiUrl, imageId);
                success = executeRequest(request);

                // The image is decoded and written only when the request succeeded.
                if (success) {

                    final String base64EncodedImage = request.getCorrespondingResponseInstance().getBase64EncodedImage();
                    final byte[] imageBytes = Base64.decode(base64EncodedImage, Base64.DEFAULT);

                    try {

                        PelvatixImage.writeImageFile(getApplicationContext(), imageBytes, imageId);
                    }
                    catch (IOException exception) {

                        logger.error("IOException thrown when writing image to file: " + exception);
                        // A write failure turns the whole result into failure even though the
                        // backend call succeeded.
                        success = false;
                    }
                }

                final boolean operationSuccess = success;
                // The image object is built from the context and ID in every case, so the callback
                // receives one even on failure. operationSuccess says whether the file was
                // written.
                final PelvatixImage image = new PelvatixImage(getApplicationContext(), imageId);
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, image);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the Tag types from the backend.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchTagTypes(final Callback<ArrayList<TagType>> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final GetTagTypesRequest request = new GetTagTypesRequest(baseApiUrl);
                success = executeRequest(request);

                final ArrayList<TagType> returnedTagTypes = request.getCorrespondingResponseInstance().getReturnedTagTypes();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, returnedTagTypes);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the Tags of a Tag type from the backend.
     *
     * @param tagTypeId
     *              the ID of the Tag type whose Tags we want corresponding
     *              to the input identifier value
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchTagsByTagType(final long tagTypeId, final Callback<ArrayList<Tag>> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final GetTagsByTagTypeRequest request = new GetTagsByTagTypeRequest(baseApiUrl, tagTypeId);
                success = executeRequest(request);

                final ArrayList<Tag> returnedTags = request.getCorrespondingResponseInstance().getReturnedTags();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, returnedTags);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the IDs of the given Tags from the backend.
     *
     * @param tags
     *              names of the Tags, provided so that this method can match entries in the array to
     *              existing Tag IDs in the server
     * @param tagTypeId
     *              the Tag type that the Tags that we are querying belong to, used for Tag creation
     *              in case those Tags don't exist yet in the server
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchTagIdsByTags(final String[] tags, final long tagTypeId, final Callback<long[]> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final GetTagIdsByTagsRequest request = new GetTagIdsByTagsRequest(baseApiUrl, Tag.fromTagNames(tags), tagTypeId);
                success = executeRequest(request);

                final long[] returnedTagIds = request.getCorrespondingResponseInstance().getReturnedTagIds();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, returnedTagIds);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the Tags of the given Pelvatix from the backend.
     *
     * @param bitplaceIds
     *              array of the IDs of the Pelvatix whose Tags we want
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchTagsByPelvatix(final long[] bitplaceIds, final Callback<TagsByPelvatix> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final GetTagsByPelvatixRequest request = new GetTagsByPelvatixRequest(baseApiUrl, bitplaceIds);
                success = executeRequest(request);

                final TagsByPelvatix returnedTagsByPelvatix = request.getCorrespondingResponseInstance().getReturnedTagsByPelvatix();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, returnedTagsByPelvatix);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the UA preference settings from the backend.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchUAPreferenceSettings(final Callback<UAPreferenceSettings> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final FetchUAPreferenceSettingsRequest request = new FetchUAPreferenceSettingsRequest(baseApiUrl);
                success = executeRequest(request);

                final UAPreferenceSettings uaPreferenceSettings = request.getCorrespondingResponseInstance().getUAPreferenceSettings();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, uaPreferenceSettings);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously sends the channel preferences to the backend.
     *
     * @param channelPreferences
     *              ChannelPreferences object with the new preferences.
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void sendChannelPreferences(final ChannelPreferences channelPreferences, final Callback<ChannelPreferences> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final SendChannelPreferencesRequest request = new SendChannelPreferencesRequest(channelPreferences, baseApiUrl);
                success = executeRequest(request);

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        // The callback receives the preferences that were sent, not values read
                        // back from the backend.
                        callback.onResult(operationSuccess, channelPreferences);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the channel preferences from the backend.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchChannelPreferences(final Callback<ChannelPreferences> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                final FetchChannelPreferencesRequest request = new FetchChannelPreferencesRequest(baseApiUrl);
                success = executeRequest(request);

                final ChannelPreferences channelPreferences = request.getCorrespondingResponseInstance().getChannelPreferences();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, channelPreferences);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches a page of the inbox from the backend.
     *
     * @param paginationStart
     *               start index of the requested page result
     * @param paginationSize
     *              the requested page size
     * @param sortType
     *              the requested sort preference
     * @param filterOptions
     *              the requested filter options
     * @param visitLocation
     *              optional location sent along with the request
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchInbox(final int paginationStart, final int paginationSize, final MessageSortType sortType, final MessageFilterOptions filterOptions, final Location visitLocation, final Callback<ArrayList<PelvatixMessage>> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                final GetInboxRequest.Builder builder = new GetInboxRequest.Builder(baseApiUrl)
                        .setPaginationStart(paginationStart).setPaginationCount(paginationSize).setSortType(sortType).setFilterOptions(filterOptions);

                // Coordinates are set only when a location is given; otherwise the request is
                // built without them.
                if (visitLocation != null) {
                    builder.setLatitude(visitLocation.getLatitude()).setLongitude(visitLocation.getLongitude());
                }

                final GetInboxRequest request = builder.build();
                success = executeRequest(request);

                final ArrayList<PelvatixMessage> messages = request.getCorrespondingResponseInstance().getMessages();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, messages);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously sets the status of one inbox message in the backend.
     *
     * @param messageId
     *              the ID of the message
     * @param status
     *              the new status of the message
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    public final void setInboxStatus(final long messageId, final PelvatixMessage.MessageStatus status, final Callback<Long> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                final SetInboxStatusRequest request = SetInboxStatusRequest.requestForOneMessage(baseApiUrl, messageId, status);
                success = executeRequest(request);

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        // The message ID is handed back so the caller can match the result to its
                        // request.
                        callback.onResult(operationSuccess, messageId);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously clears the inbox in the backend.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    public final void clearInbox(final Callback<Void> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                final SetInboxStatusRequest request = SetInboxStatusRequest.clearInboxRequest(baseApiUrl);
                success = executeRequest(request);

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, null);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously marks all the inbox messages as read in the backend.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    public final void markAllInboxRead(final Callback<Void> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;

                final SetInboxStatusRequest request = SetInboxStatusRequest.markAllReadRequest(baseApiUrl);
                success = executeRequest(request);

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, null);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches a message from the backend.
     *
     * @param messageId
     *              the ID of the message that should be fetched.
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchMessage(final long messageId, final Callback<PelvatixMessage> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final GetMessageRequest request = new GetMessageRequest(baseApiUrl, messageId);
                success = executeRequest(request);

                final PelvatixMessage message = request.getCorrespondingResponseInstance().getMessage();

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, message);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the inbox message count from the backend.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    public final void fetchInboxMessageCount(final Callback<InboxMessageCount> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final GetInboxMessageCountRequest request = new GetInboxMessageCountRequest(baseApiUrl);
                InboxMessageCount messageCount;
                success = executeRequest(request);

                // A failed request is reported as success with a count of zero, so callers cannot
                // tell a failure from an empty inbox.
                if (!success) {

                    // Fall back to an empty count and report success
                    messageCount = new InboxMessageCount(0, 0);
                    success = true;
                }
                else {
                    messageCount = request.getCorrespondingResponseInstance().getMessageCount();
                }

                final boolean operationSuccess = success;
                final InboxMessageCount operationResult = messageCount;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, operationResult);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously fetches the application token from the backend and stores it.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void fetchApplicationToken(final Callback<Void> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                final FetchPelvatixApplicationTokenRequest request = new FetchPelvatixApplicationTokenRequest(baseApiUrl);

                success = executeRequest(request);
                if (success) {

                    final String applicationToken = request.getCorrespondingResponseInstance().getPelvatixApplicationToken();
                    // The token is stored through setPelvatixApplicationToken, the same setter
                    // registerUA uses for the application token.
                    sessionStore.setPelvatixApplicationToken(applicationToken);
                }

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, null);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously reports an event to the backend. Events that cannot be
     * reported are saved and sent before the next event.
     *
     * @param event
     *              the event to be reported
     */
    final void reportEvent(final BitplaceEvent event) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                // Starts true, so the new event is sent directly when no stored events exist.
                boolean executedPendingEvents = true;

                // Ensure any events queued while offline are sent first
                for (final PelvatixDatabaseOpenHelper.PendingEvent pendingEvent : databaseHelper.getPendingEvents()) {

                    // Stored events are sent in the order getPendingEvents returns them, all
                    // before the new event.
                    final BitplaceEventRequest pendingRequest = new BitplaceEventRequest(baseApiUrl, pendingEvent.event);
                    boolean executed = executeRequest(pendingRequest);

                    // One diagnostics event is logged for every attempt, whether or not it
                    // succeeded.
                    logBitplaceEvent(pendingRequest, pendingEvent.event);

                    if (!executed) {
                        executedPendingEvents = false;
                        // Stops at the first failure so that later stored events are never sent
                        // ahead of an earlier one. The failed event and those after it stay
                        // stored.
                        break;
                    }

                    // An event is deleted only after it was sent, so a failure keeps it for the
                    // next reportEvent.
                    databaseHelper.deleteEvent(pendingEvent.id);
                }

                boolean executed = false;
                // The event is only sent when no pending event is left before it
                if (executedPendingEvents) {
                    final BitplaceEventRequest request = new BitplaceEventRequest(baseApiUrl, event);
                    executed = executeRequest(request);

                    logBitplaceEvent(request, event);
                }

                if (!executed) {
                    // The new event is stored when it failed, or when it was not tried because a
                    // stored event failed. It then goes out with a later reportEvent, after the
                    // older ones. No callback exists, so the caller never learns the outcome.
                    databaseHelper.saveEvent(event);
                }
            }
        });
    }

    /**
     * Builds one diagnostics event per send attempt from the request data and the event's type and
     * Bitplace ID.
     */
    private void logBitplaceEvent(final BitplaceEventRequest request, final BitplaceEvent event) {

        final TrackingReportingEvent.Builder builder = new TrackingReportingEvent.Builder();
        builder.setDescription(String.format("Reporting %s event for bitplace ID %d", event.getEventType().toString(), event.getBitplaceId()));
        builder.setDataFromRequest(request);

        diagnostics.logEvent(builder.build());
    }

    /**
     * Asynchronously gets the tracking region for a location, from the cache if
     * a suitable one is present, otherwise from the backend.
     *
     * @param location
     *              the {@link android.location.Location} that the calling code knows about
     *              the user's position
     * @param radiusMeters
     *              radius in meters against which the region should be built
     * @param bitplaceTypes
     *              the bitplace types the region should hold
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void updateTrackingRegion(final Location location, final double radiusMeters, final int bitplaceTypes, final Callback<TrackingRegion> callback) {

        postToBackend( new Runnable() {

            @Override
            public final void run() {

                boolean success = false;
                TrackingRegion region;
                UpdateTrackingRegionRequest request;

                final double latitude = location.getLatitude();
                final double longitude = location.getLongitude();

                // Look for a cached region that is valid for the location first
                region = databaseHelper.findTrackingRegion(latitude, longitude, bitplaceTypes);

                // A cached region valid for this point is returned without a backend call.
                if (region != null) {

                    success = true;
                    // The cast relies on findTrackingRegion returning a CacheTrackingRegion.
                    final CacheTrackingRegion cacheRegion = (CacheTrackingRegion) region;
                    final int trackedGeoCount = cacheRegion.getGeoPelvatix().size();
                    final int trackedBeaconCount = cacheRegion.getBeaconPelvatix().size();

                    final TrackingRegionCacheRetrievalEvent.Builder builder = new TrackingRegionCacheRetrievalEvent.Builder();
                    builder.setLocation(location);
                    builder.setCacheTrackingRegion(cacheRegion);
                    builder.setDescription(String.format("Retrieving tracking region from cache " +
                            " got %d geo-bitplace%s and %d beacon bitplace%s", trackedGeoCount, (trackedGeoCount != 1 ? "s" : ""),
                            trackedBeaconCount, (trackedBeaconCount != 1 ? "s" : "")));

                    diagnostics.logEvent(builder.build());
                }
                else {
    		        success = false;
    		        request = new UpdateTrackingRegionRequest(baseApiUrl, latitude, longitude, radiusMeters, bitplaceTypes);
    		        // region is still null from the cache miss. It is replaced only on success, so
    		        // a failed request reaches the callback as false with a null region.
    		        success = executeRequest(request);

                    // The counts are read from the response before success is checked, so the
                    // diagnostics event is logged for failed requests too.
                    final TrackingRegion trackingRegion = request.getCorrespondingResponseInstance().getTrackingRegion();
                    final int trackedGeoCount = trackingRegion.getGeoPelvatix().size();
                    final int trackedBeaconCount = trackingRegion.getBeaconPelvatix().size();

                    final TrackingRegionBackendRetrievalEvent.Builder builder = new TrackingRegionBackendRetrievalEvent.Builder();
                    builder.setLocation(location);
                    builder.setDataFromRequest(request);
                    builder.setDescription(String.format("Fetching tracking region from backend " +
                            "- got %d geo-bitplace%s and %d beacon bitplace%s", trackedGeoCount, (trackedGeoCount != 1 ? "s" : ""),
                            trackedBeaconCount, (trackedBeaconCount != 1 ? "s" : "")));

                    diagnostics.logEvent(builder.build());

                    if (success) {

                        region = request.getCorrespondingResponseInstance().getTrackingRegion();
                        // Only a region the backend returned successfully is cached, stored
                        // together with the bitplace types used for the request.
                        cacheTrackingRegion(region, bitplaceTypes);
                    }
                }

                final boolean operationSuccess = success;
                final TrackingRegion operationResult = region;
                callbackHandler.post( new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, operationResult);
                    }
                });
            }
        });
    }

    /**
     * Adds the given TrackingRegion to the SQLite cache
     *
     * @param region
     *               the tracking region to be cached
     * @param bitplaceTypes
     *              bitplace types stored with the region, that a later
     *              lookup in the cache must match
     */
    final void cacheTrackingRegion(final TrackingRegion region, final int bitplaceTypes) {

        final CacheTrackingRegion cacheRegion = new CacheTrackingRegion(region);
        databaseHelper.saveTrackingRegion(cacheRegion, bitplaceTypes);
    }

    /**
     * Asynchronously confirms a push notification to the backend.
     *
     * @param notificationId
     *              the ID of the notification that should be confirmed;
     *              the stored registration ID is used when null.
     */
    final void confirmPushNotification(final String notificationId) {

        // The fallback ID is read on the caller's thread at call time, not when the request runs.
        final String regId = notificationId != null ? notificationId : getGcmRegistrationId();

        postToBackend(new Runnable(){

            @Override
            public final void run() {

                final ConfirmPushNotificationRequest request = new ConfirmPushNotificationRequest(baseApiUrl, regId);
                // The result is ignored and there is no callback. The only retry is the single
                // re-registration inside executeRequest.
                executeRequest(request);
            }

        });
    }
    
    /**
     * Asynchronously registers the UA instance with the backend.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void registerUAWithCallback(final Callback<Void> callback) {

        postToBackend( new Runnable() {

            @Override
            public final void run() {

                // registerUA is called directly rather than through executeRequest, so this is a
                // single attempt.
                final boolean operationSuccess = registerUA();
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, null);
                    }
                });
            }
        });
    }

    /**
     * Asynchronously registers with GCM and, on success, confirms the
     * registration ID to the backend.
     *
     * @param callback
     *              callback interface to be called when the operation
     *              is complete
     */
    final void registerGcmAndConfirm(final Callback<Void> callback) {

        postToBackend(new Runnable() {

            @Override
            public final void run() {

                // If GCM registration fails, no confirmation is sent and the callback reports
                // false.
                boolean success = registerGcm();
                if (success) {

                    // Read only after registerGcm has run, so it reflects whatever registerGcm
                    // stored.
                    final String registrationId = getGcmRegistrationId();
                    final ConfirmPushNotificationRequest confirmation = new ConfirmPushNotificationRequest(baseApiUrl, registrationId);

                    success = executeRequest(confirmation);
                }

                final boolean operationSuccess = success;
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        callback.onResult(operationSuccess, null);
                    }
                });
            }
        });
    }

    /**
     * Executes a BackendRequest. It makes one single attempt, if the execute call fails due to a UA Instance Error, the client
     * will attempt to re-register the UA instance one single time.
     *
     * @param request
     *              request to be executed in the backend
     */
    private boolean executeRequest(final BackendRequest request) {

        // The session token is read fresh for every request, so a token stored by a recent
        // registerUA is used.
        request.setSessionAccessToken(sessionStore.getSessionAccessToken());
        BlockingBackendOperation operation = operationFactory.makeBlockingBackendOperation(userAgent.getUserAgent(), PelvatixSDK.getBuildNumber(), uaPreferences.getProvidedUAReleaseId());
        BackendResponse response = operation.execute(request);

        // Only a UA instance error triggers re-registration; any other failure returns the first
        // attempt's result.
        if (response.hasUAInstanceError()) {

            // Re-register, retry the operation only when UA is successfully re-registered
            if (!registerUA()) {
                // Without a successful re-registration there is no retry and the request is
                // reported as failed.
                return false;
            }
            else {
                // registerUA stored a new session token, so it must be applied to the same request
                // object again before the retry.
                request.setSessionAccessToken(sessionStore.getSessionAccessToken());

                // The retry uses a new operation. Because operation is reassigned, the final
                // isSuccessful() reflects the retry, not the first attempt. The retry happens at
                // most once, and a UA instance error on it is not handled again.
                operation = operationFactory.makeBlockingBackendOperation(userAgent.getUserAgent(), PelvatixSDK.getBuildNumber(), uaPreferences.getProvidedUAReleaseId());
                operation.execute(request);
            }
        }

        return operation.isSuccessful();
    }

    /**
     * Registers the UA instance with the backend, registering with GCM
     * first when the push settings require it.
     */
    private boolean registerUA() {

        // When the push settings require it, GCM registration must succeed first. The registration
        // ID from getGcmRegistrationId() is sent with the request below.
        if (pushSettings.isGcmRegistrationNeeded()) {

            // Register GCM. We can only proceed if this works
            if (!registerGcm()) {
                return false;
            }
        }

        // All three stored values are read before the request. On success, uaReleaseId and
        // customerId are passed to saveRegisteredCredentials.
        final String uaReleaseId = uaPreferences.getProvidedUAReleaseId();
        final String customerId = uaPreferences.getProvidedCustomerId();
        final String customerSecret = uaPreferences.getProvidedCustomerSecret();

        final BlockingBackendOperation operation;

        // Attempt to perform the registration.
        final String advertisingId;
        try {
            advertisingId = identifierProvider.getDeviceIdentifier();
        } catch (final SharedDeviceIdentifierProvider.IdentifierNotAvailableException idnae) {

            // Cannot perform registration, advertisingID cannot be obtained.
            logger.error("Unable to perform UA registration: advertisingId is not available.", idnae);

            // Returns before any backend call, so no stored ID or token changes.
            return false;
        }

        final RegisterUARequest request =
            new RegisterUARequestPlainAuth(baseApiUrl, uaReleaseId, customerId, customerSecret, getGcmRegistrationId(), advertisingId);
        // The operation is built here directly rather than through executeRequest, so a UA
        // instance error on this request does not trigger another registration.
        operation = operationFactory.makeBlockingBackendOperation(userAgent.getUserAgent(), PelvatixSDK.getBuildNumber(), uaPreferences.getProvidedUAReleaseId());
        operation.execute(request);

        final RegisterUAResponse response = request.getCorrespondingResponseInstance();
        // The log records only whether a session token came back, not the token itself.
        diagnostics.logEvent(new RegisterUAEvent.Builder().setDataFromRequest(request)
                .setDescription("Registering UA with release ID: " + uaReleaseId + ". Got session token: " +
                        (request.getCorrespondingResponseInstance().getSessionAccessToken() != null ? "yes" : "no")).build());

        if (operation.isSuccessful()) {

            // Register successful, update the stored IDs
            final String uaInstanceId = response.getUAInstanceId();
            // Runs only on success. The UA instance ID returned by the backend goes to
            // saveUAInstanceId, and the pair uaReleaseId, customerId goes to
            // saveRegisteredCredentials. A failed registration leaves the stored values unchanged.
            uaPreferences.saveUAInstanceId(uaInstanceId);
            uaPreferences.saveRegisteredCredentials(uaReleaseId, customerId);

            final String sessionToken = response.getSessionAccessToken();
            // Storing the new session token here is what executeRequest relies on for its retry.
            // The application token from the same response replaces the stored value through
            // setPelvatixApplicationToken.
            sessionStore.setSessionAccessToken(sessionToken);
            sessionStore.setPelvatixApplicationToken(response.getPelvatixApplicationToken());
            diagnostics.setUAReleaseID(uaReleaseId);
            diagnostics.setSessionAccessToken(sessionToken);
        }

        return operation.isSuccessful();
    }

    /**
     * Returns the push registration ID stored in the push settings.
     */
    private String getGcmRegistrationId() {

        return pushSettings.getGcmRegistrationId();
    }

    /**
     * Registers with GCM using all the known sender IDs and stores the
     * resulting registration ID.
     */
    private boolean registerGcm() {

        // Check for Google Play Services on the device
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // Without Google Play Services no GCM registration is attempted and false is returned.
        // This also makes registerUA fail when push is required.
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }

        // Get the GCM Sender IDs from the database
        final Set<String> senderIds = databaseHelper.getGcmSenderIds();

        // Always register the SDK's own sender ID
        senderIds.add("YOUR_GCM_SENDER_ID");

        // Convert the set of strings into an array of strings
        String[] senderIdArray = new String[senderIds.size()];
        // The array was sized after the SDK's own sender ID was added, so toArray fills it in
        // place. Because senderIds is a Set, an ID the database already holds appears only once.
        senderIdArray = senderIds.toArray(senderIdArray);

        if (logger.isInfoEnabled()) {

            final StringBuilder builder = new StringBuilder();
            builder.append(String.format("Registering %d GCM sender IDs: ", senderIds.size()));
            final String separator = ", ";
            for (final String id : senderIds) {
                builder.append(id + separator);
            }
    
            // At least one ID is always present, so there is always a trailing separator to trim.
            // With IDs "a" and "b" the text is "Registering 2 GCM sender IDs: a, b, ", and cutting
            // the last 2 characters leaves "...: a, b".
            final int trimIndex = builder.length() - separator.length();
            logger.info(builder.substring(0, trimIndex));
        }

        // Attempt a GCM registration with all the senderIds
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        try {

            logger.debug("Registering with GCM. IDs: " + senderIdArray.toString());
            // A blocking network call on the backend thread. All sender IDs go in one call, which
            // yields one registration token.
            final String gcmToken = gcm.register(senderIdArray);
            logger.debug("Got GCM registration ID: " + gcmToken);

            // Save the GCM Token
            this.pushSettings.saveGcmRegistrationId(gcmToken);
        }
        catch (IOException exception) {

            // Registration failed
            logger.error("Cannot register with GCM servers.", exception);
            // The finally block still closes the GCM instance before false is returned.
            return false;
        } finally {

            // Always close the gcm instance
            gcm.close();
        }

        // Reached only when register returned without an IOException.
        return true;
    }

    static void noop() {}

    /**
     * Posts a Runnable to the Backend Handler. In Order to determine when all of the
     * pending operations have been executed, the pendingCount is incremented here and
     * again posted as a Runnable, since posted Runnables are always executed in order,
     * the one that decrements pendingCount will be the one posted last. This runnable is the
     * one responsible for notifying the client that all the pending operations are done.
     *
     * @param r
     *          The runnable to execute in the Backend Handler.
     */
    private void postToBackend(final Runnable r) {

        // Add 1 to the pending operations.
        synchronized(pendingLock) {
            // Incremented on the caller's thread before anything is posted, so
            // hasPendingOperations() already reports true when this method returns.
            pendingCount += 1;
        }
        backendHandler.post(r);

        // The decrement is posted right after r on the same single-thread looper, so it runs only
        // after r has returned. The count therefore covers r's whole run, including every callback
        // r posts.
        backendHandler.post(new Runnable() {

            @Override
            public final void run() {

                // Always remove one from the pending count
                synchronized(pendingLock) {
                    pendingCount -= 1;
                }

                // The idle check moves to the callback thread. r posted its result callback to the
                // same Handler earlier, and a Handler runs posts in order, so the idle listener is
                // told only after that result was delivered.
                callbackHandler.post(new Runnable() {

                    @Override
                    public final void run() {

                        boolean notifyListener = false;
                        synchronized(pendingLock) {

                            // The count is read again under the lock on the callback thread. If
                            // another operation was posted meanwhile, the count is above zero and
                            // the listener is not notified; that operation's own decrement checks
                            // again later.
                            if (pendingCount == 0) {
                                notifyListener = true;
                            }
                        }

                        if (notifyListener) {
                            idleListener.dispose();
                        }
                    }
                });
            }
        });
    }

    /**
     * Counts operations whose trailing decrement has not run yet, including those still queued and
     * not yet started.
     */
    final boolean hasPendingOperations() {

        // The lock is a separate final object because pendingCount is a boxed Integer that every
        // += or -= replaces, so it could not serve as a stable monitor.
        synchronized(pendingLock) {
            return pendingCount > 0;
        }
    }

    /**
     * Helper method to get the ApplicationContext from the weak
     * reference stored in contextRef.
     * 
     * @return
     *        A valid ApplicationContext reference or null in
     *        case it was collected by Android.
     */
    private Context getApplicationContext() {

        // May be null once the reference is cleared. This is logged, and null is still returned to
        // the caller.
        final Context context = contextRef.get();
        if (context == null) {

            logger.error("Application context weak reference has been found cleared");
        }

        return context;
    }

}
