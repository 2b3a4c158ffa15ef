package com.pelvatix.sdk.android;

import android.content.Context;
import android.os.Bundle;

import com.pelvatix.sdk.android.broadcast.PelvatixBroadcastHandler;
import com.pelvatix.sdk.android.broadcast.PelvatixPushMessageBroadcastReceiver;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.BitplaceType;
import com.pelvatix.sdk.android.datatypes.PelvatixImage;
import com.pelvatix.sdk.android.datatypes.PelvatixMessage;
import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;
import com.pelvatix.sdk.android.datatypes.ChannelPreferences;
import com.pelvatix.sdk.android.datatypes.InboxMessageCount;
import com.pelvatix.sdk.android.datatypes.Tag;
import com.pelvatix.sdk.android.datatypes.TagType;
import com.pelvatix.sdk.android.datatypes.TagsByPelvatix;
import com.pelvatix.sdk.android.datatypes.UAPreferenceSettings;
import com.pelvatix.sdk.android.datatypes.UpdateRegionBitplace;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.diagnostics.PushMessageReceptionEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Pelvatix SDK main class.</p>
 */
public class PelvatixSDK
{

    /** Enum with operations outcomes*/
    public static enum ResultCode
    {


        /** The operation terminated successfully. */
        RESULT_SUCCESS(0),


        /** The operation terminated with an error. */
        RESULT_FAILURE(-1);



        //-----------------------------------------------------------
        //
        //   METHODS
        //
        //-----------------------------------------------------------


        /**
         * Number associated to the result
         * @return Number associated to the result.
         */
        public final int code()
        {
            // The value is 0 for success and -1 for failure. Completion handlers receive this
            // number, not the enum.
            return code;
        }

        /**
         * Whether the result is a successful one.
         * @return Whether the result is a successful one.
         */
        public final boolean isSuccessful()
        {
            // Enum constants are singletons, so identity comparison is exact.
            return this == RESULT_SUCCESS;
        }


        /**
         * Get the corresponding ResultCode for a given code
         * @param code The code (as in ResultCode.code())
         * @return The corresponding ResultCode, if found
         */
        public static ResultCode fromCode(final int code)
        {
            // This is a HashMap lookup, so an unknown code returns null. With only 0 and -1
            // defined, fromCode(5) gives null.
            return ResultCode.codesByValue.get(code);            
        }


        private ResultCode(final int newCode)
        {

            // This is the only place the code is assigned.
            this.code = newCode;
        }


        //-----------------------------------------------------------
        //
        //   FIELDS
        //
        //-----------------------------------------------------------


        /** Number associated to the result */
        private int code;


        private static final Map<Integer, ResultCode> codesByValue;
        /**
         * Enum static initializers run after all constants are constructed, so values() is
         * complete here. The constructor must not touch codesByValue, which is still null while
         * the constants are built.
         */
        static
        {
            // The map is sized to the number of constants, two here.
            codesByValue = new HashMap<Integer, ResultCode>(values().length);
            for (ResultCode resultCode: values())
            {
                // If two constants ever shared a code, the later one would replace the earlier in
                // the map.
                codesByValue.put(resultCode.code(), resultCode);
            }
        }


    }




    /** Enum with possible session states */
    public static enum SessionState
    {

        /** Session has not been established yet */
        NOT_ESTABLISHED,


        /** Session has been already established */
        ESTABLISHED,


    }





    /** Intent extra key for push messages */
    public static String EXTRA_PUSH_MESSAGE = "EXTRA_PUSH_MESSAGE";





    //-----------------------------------------------------------
    //
    //   METHODS
    //
    //-----------------------------------------------------------


    /**
     * Pelvatix SDK build number
     * @return Pelvatix SDK build number
     */
    public static final long getBuildNumber()
    {
        // The build number is the build date value held by the preference store.
        return PelvatixPreferenceStore.getBuildDate();
    }


    /**
     * Pelvatix SDK functionality entry point
     * @return The singleton
     * @throws IllegalStateException if the SDK has not been started yet
     */
    public static PelvatixSDK getInstance()
    {
        // The singleton exists from class load, so its presence proves nothing. Only the
        // initialized flag, which initialize() sets as its last step, shows that start() has run.
        // Until then every caller gets IllegalStateException.
        if (!PelvatixSDK.instance.initialized)
        {
            throw new IllegalStateException("Pelvatix SDK has not been " +
                                            "initialized yet.  Please call " +
                                            "PelvatixSDK.start() before " +
                                            "accessing its instance.");
        }
        return PelvatixSDK.instance;
    }


    /**
     * <p>Starts Pelvatix SDK service.</p>
     *
     * <p>Instantiates the singleton in order to be used from anywhere.</p>
     *
     * @param ctx
     *        Android context; its application context is kept by the SDK
     *
     * @param customerId
     *        Customer identifier
     *
     * @param customerSecret
     *        Customer secret
     *
     * @param uaReleaseId
     *        UA release identifier
     *
     * @return The initialized PelvatixSDK instance
     */
    public static PelvatixSDK start(final Context ctx,
                                     final String customerId,
                                     final String customerSecret,
                                     final String uaReleaseId)
    {
        // completeSetup() calls the handler without a null check. This overload therefore supplies
        // a no-op handler instead of passing null.
        return PelvatixSDK.start(ctx,
                                  customerId,
                                  customerSecret,
                                  uaReleaseId,
                                  new PelvatixOperationCompletionHandler<Void>() {

            @Override
            public void onOperationComplete(final int resultCode, final Void result)
            {
            }
        });
    }


    /**
     * A private constructor leaves the static instance field as the only instance.
     */
    private PelvatixSDK()
    {
    }


    /**
     * See start(Context, String, String, String)
     *
     * @param completionHandler
     *        Completion handler receiving the result of the setup.
     */
    public static PelvatixSDK start(final Context ctx,
                                     final String customerId,
                                     final String customerSecret,
                                     final String uaReleaseId,
                                     final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        // An empty set makes the next overload skip storing sender ids.
        return PelvatixSDK.start(ctx,
                                  customerId,
                                  customerSecret,
                                  uaReleaseId,
                                  new HashSet<String>(0),
                                  completionHandler);
    }


    /**
     * See start(Context, String, String, String, PelvatixOperationCompletionHandler)
     *
     * @param gcmSenderIds
     *        GCM sender ids to store in the database.
     */
    public static PelvatixSDK start(final Context ctx,
                                     final String customerId,
                                     final String customerSecret,
                                     final String uaReleaseId,
                                     final Set<String> gcmSenderIds,
                                     final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        // Nulls are replaced by empty strings, so the credentials object and the stored release id
        // never hold null.
        String finalCustomerId = customerId;
        String finalCustomerSecret = customerSecret;
        String finalUaReleaseId = uaReleaseId;

        // Do not use NULL strings
        if (finalCustomerId == null)
        {
            finalCustomerId = "";
        }

        if (finalCustomerSecret == null)
        {
            finalCustomerSecret = "";
        }

        if (finalUaReleaseId == null)
        {
            finalUaReleaseId = "";
        }

        // Store the sender Ids in DB
        if (gcmSenderIds != null && gcmSenderIds.size() > 0)
        {
            // Sender ids are stored before initialize() runs, through the database helper obtained
            // from the caller's context. A null or empty set leaves the database untouched.
            PelvatixDatabaseOpenHelper.instance(ctx).saveGcmSenderIds(gcmSenderIds, true);
        }

        // Instantiates the SDK wrapper and restore last SDK Session
        final CustomerCredentials credentials = new CustomerCredentials(finalCustomerId,
                                                                        finalCustomerSecret);
        // This must run before completeSetup() and restoreSession(). Those read sessionStore,
        // uaSettingsStore, gcmStore, credentials and applicationContext, and all of them stay null
        // until initialize() assigns them.
        PelvatixSDK.initialize(ctx,
                                credentials,
                                finalUaReleaseId,
                                false);

        // The setup request is sent before the restore request. The completion handler is reached
        // only through the setup path, not through restoreSession().
        PelvatixSDK.instance.completeSetup(completionHandler);
        PelvatixSDK.instance.restoreSession();

        return PelvatixSDK.instance;
    }


    /**
     * See start(Context, String, String, String, Set, PelvatixOperationCompletionHandler)
     *
     * @param gcmRegistrationId
     *        GCM Registration ID obtained by the caller
     */
    public static PelvatixSDK start(final Context ctx,
                                     final String customerId,
                                     final String customerSecret,
                                     final String uaReleaseId,
                                     final String gcmRegistrationId,
                                     final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        // This follows the same null-to-empty rule as the sender-id overload, extended to the
        // registration id.
        String finalCustomerId = customerId;
        String finalCustomerSecret = customerSecret;
        String finalUaReleaseId = uaReleaseId;
        String finalRegistrationId = gcmRegistrationId;

        // Do not use NULL strings
        if (finalCustomerId == null)
        {
            finalCustomerId = "";
        }

        if (finalCustomerSecret == null)
        {
            finalCustomerSecret = "";
        }

        if (finalUaReleaseId == null)
        {
            finalUaReleaseId = "";
        }

        if (finalRegistrationId == null)
        {
            finalRegistrationId = "";
        }

        // Instantiates the SDK wrapper, flagging that the caller provides the
        // GCM Registration Id
        final CustomerCredentials credentials = new CustomerCredentials(finalCustomerId,
                                                                        finalCustomerSecret);
        // The instance fields must be populated before the registration id comparison below.
        // getGCMRegistrationId() reads gcmStore, which is assigned here. The true flag records
        // that this caller supplies the registration id itself.
        PelvatixSDK.initialize(ctx,
                                credentials,
                                finalUaReleaseId,
                                true);

        // Update the given Registration Id
        if (finalRegistrationId == null)
        {
            finalRegistrationId = "";
        }

        // The id is compared with the one already held by the GCM store. The store is written, and
        // a confirmation request possibly sent, only when the id changed. A repeated start() with
        // the same id sends nothing. A null id was turned into an empty string above, so equals()
        // is never called on null.
        if (!finalRegistrationId.equals(PelvatixSDK.instance.getGCMRegistrationId()))
        {
            PelvatixSDK.instance.setGCMRegistrationId(
                    finalRegistrationId);
        }

        PelvatixSDK.instance.completeSetup(completionHandler);
        PelvatixSDK.instance.restoreSession();

        return PelvatixSDK.instance;
    }


    /**
     * Complete the setup process by registering with UA, fetching the
     * application token or registering with GCM, depending on the current
     * state.
     *
     * @param completionHandler
     *        Completion handler receiving the result of the registration.
     */
    private void completeSetup(final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        // Exactly one branch runs, in this priority: the UA check wins even when the session is
        // not registered, then user registration, then GCM registration. Only the last branch
        // reports to the handler synchronously. The others report through the service, and they
        // never report at all when the context reference has been cleared.
        if (this.isUARegistrationNeeded())
        {
            this.uaRegister(completionHandler);
        }
        else if (!this.sessionStore.isRegistered())
        {
            this.registerUser(completionHandler);
        }
        else if (this.gcmStore.isGcmRegistrationNeeded())
        {
            this.gcmRegister(completionHandler);
        }
        else
        {
            // Nothing is left to do, so success is delivered at once on the calling thread with a
            // null result.
            completionHandler.onOperationComplete(
                    ResultCode.RESULT_SUCCESS.code(),
                    null);
        }
    }


    /**
     * Validates the credentials and asks the service to register with UA.
     */
    private void uaRegister(final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        // With no context, nothing is sent and completionHandler is never called.
        if (!this.hasContext())
        {
            return;
        }

        // This runs before the intent is built. If it throws, no UA registration request is sent
        // and the exception leaves start() through completeSetup().
        this.credentials.validateOrThrow();

        // The result receiver travels inside the intent. The service reports the outcome through
        // it, and it forwards that outcome to completionHandler.
        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.REGISTER_UA).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                              new ResultReceiverToCompletionHandler<Void>(
                                                                      completionHandler,
                                                                      null) {

                                                               @Override
                                                               final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                               {
                                                                   // Void operations carry no payload. The extra passed
                                                                   // to the constructor is null, and no key is read
                                                                   // from resultData.
                                                                   return null;
                                                               }
                                                           }));
    }


    /**
     * Asks the service to fetch the Pelvatix application token.
     */
    private void registerUser(final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.FETCH_PELVATIX_APPLICATION_TOKEN).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                    new ResultReceiverToCompletionHandler<Void>(
                                                                                            completionHandler,
                                                                                            null) {

                                                                     @Override
                                                                     final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                                     {
                                                                         return null;
                                                                     }
                                                                 }));
    }


    /**
     * Asks the service to register the device with GCM.
     */
    private void gcmRegister(final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.REGISTER_WITH_GCM).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                    new ResultReceiverToCompletionHandler<Void>(
                                                                            completionHandler,
                                                                            null) {

                                                     @Override
                                                     final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                     {
                                                         return null;
                                                     }
                                                 }));
    }


    /**
     * Asks the service to restore the last SDK session.
     */
    private void restoreSession()
    {
        final Context context = this.getContext();
        context.startService(MockLocationDetector.createServiceIntent(
                context,
                PelvatixService.Action.RESTORE));
    }


    /**
     * Retrieves current Pelvatix application token used on this
     * session
     *
     * @return Current Pelvatix application token
     */
    public String getApplicationToken()
    {
        // The token is the session store's user id. It is read locally, with no service call.
        return this.sessionStore.getPelvatixApplicationToken();
    }


    /**
     * Retrieves current GCM Registration Id.
     *
     * @return Current GCM Registration Id.  It may be an empty string if it
     *         has been cleared.
     */
    public String getGCMRegistrationId()
    {
        // This is an empty string after clearGCMRegistrationId().
        return this.gcmStore.getGcmRegistrationId();
    }


    /**
     * Stores the GCM registration id and, once registered with UA, asks the
     * service to confirm the GCM notifications with it.
     */
    public void setGCMRegistrationId(final String gcmRegistrationId)
    {
        // The id is handed to the GCM store whether or not UA is registered. Only the confirmation
        // request depends on UA.
        this.gcmStore.saveGcmRegistrationId(gcmRegistrationId);

        // While UA registration is needed, no CONFIRM_GCM_NOTIFICATION request is sent.
        if (!this.isUARegistrationNeeded())
        {
            this.getContext().startService(MockLocationDetector.createServiceIntent(
                    this.getContext(),
                    PelvatixService.Action.CONFIRM_GCM_NOTIFICATION).putExtra(PelvatixService.Extra.GCM_REGISTRATION_ID.fullName(),
                                                                              gcmRegistrationId));
        }
    }


    /**
     * Clears current GCM Registration Id.
     */
    public void clearGCMRegistrationId()
    {
        // Clearing stores an empty string. Once UA is registered, it also sends that empty id to
        // the service for confirmation, and getGCMRegistrationId() returns it afterwards.
        this.setGCMRegistrationId("");
    }


    /**
     * Default GCM Sender Id.
     * @return Default Google Cloud Messaging (GCM) Sender Id
     */
    public static String getGCMSenderId()
    {
        return PelvatixSDK.DEFAULT_GCM_SENDER_ID;
    }


    /**
     * Initialize this wrapper with the basic preferences and credentials.
     */
    private static void initialize(final Context androidContext,
                                   final CustomerCredentials credentials,
                                   final String uaReleaseId,
                                   final boolean userProvidesGcmRegistrationId)
    {
        // Make sure we don't hold references to the Activity context
        final Context applicationContext = androidContext.getApplicationContext();

        // All three locals refer to the same store object, seen through different types.
        final PelvatixPreferenceStore store = PelvatixPreferenceStore.getInstance(applicationContext);
        final PersistentSettings persistentStore = store;
        final CredentialProvider settingsStore = store;

        // Assign the stores to the class fields.
        PelvatixSDK.instance.preferenceStore = store;
        // sessionStore, uaSettingsStore, gcmStore and preferenceStore are one object. A value
        // written through any of these fields is the same state the others read.
        PelvatixSDK.instance.sessionStore = persistentStore;
        PelvatixSDK.instance.uaSettingsStore = settingsStore;
        PelvatixSDK.instance.gcmStore = store;
        // Credentials, release id and the registration-id flag are persisted before the
        // diagnostics manager reads its values from the same store below.
        PelvatixSDK.instance.preferenceStore.saveProvidedCredentials(credentials,
                                                                        uaReleaseId);
        PelvatixSDK.instance.preferenceStore.setUserProvidesGcmRegistrationId(userProvidesGcmRegistrationId);

        PelvatixSDK.instance.credentials = credentials;
        // Only a weak reference is kept, so the SDK does not keep the context alive. Once it is
        // cleared, getContext() returns null and the guarded operations return without sending
        // anything.
        PelvatixSDK.instance.applicationContext = new WeakReference<Context>(applicationContext);

        // Make sure that the diagnostics has the latest settings
        final DiagnosticsManager diagnosticsManager = DiagnosticsManager.instance(
                applicationContext);
        // This is the same value that getBuildNumber() reports.
        diagnosticsManager.setSDKBuildNumber(PelvatixPreferenceStore.getBuildDate());
        diagnosticsManager.setSessionAccessToken(persistentStore.getSessionAccessToken());
        diagnosticsManager.setUAReleaseID(settingsStore.getProvidedUAReleaseId());
        PelvatixSDK.instance.diagnosticsManager = diagnosticsManager;

        // Log messages received by the SDK; the handler is registered by the first start() of the
        // process only, so a repeated start() does not log every push once more.
        final PelvatixSDK sdk = PelvatixSDK.instance;
        if (!sdk.initialized)
        PelvatixPushMessageBroadcastReceiver.registerWithHandler(androidContext,
                                                                  new PelvatixBroadcastHandler<PelvatixPushMessage>() {

            @Override
            public void onReceivedBroadcast(final PelvatixPushMessage pushMessage)
            {
                final PushMessageReceptionEvent.Builder builder;
                builder = new PushMessageReceptionEvent.Builder().setPushMessage(
                        pushMessage);
                // Java string concatenation turns a null content into the text "Received push:
                // null". A null content therefore never throws here.
                builder.setDescription("Received push: " + pushMessage.getContent());
                // diagnosticsManager is read when a broadcast arrives. It was assigned above,
                // before the handler was registered.
                sdk.diagnosticsManager.logEvent(builder.build());
            }
        });

        // This is set only after the stores, credentials, context reference and diagnostics
        // manager have been assigned. So getInstance() never hands out an instance whose fields
        // are still null.
        PelvatixSDK.instance.initialized = true;
    }

    /**
     * Checks if UA registration is needed.
     * @return Whether nothing is registered yet or the provided credentials changed
     */
    private boolean isUARegistrationNeeded()
    {
        return this.uaSettingsStore.isUARegistrationNeeded();
    }





    /**
     * Creates a new Bitplace with the given information.
     *
     * @param bitplace
     *        Bitplace being created
     *
     * @param completionHandler
     *        An object to handle the operation completion
     */
    public void createBitplace(final Bitplace bitplace,
                               final PelvatixOperationCompletionHandler<Bitplace> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.CREATE_BITPLACE).putExtra(PelvatixService.Extra.BITPLACE.fullName(),
                                                                  bitplace).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                     new ParcelableResultReceiverToCompletionHandler<Bitplace>(
                                                                                             completionHandler,
                                                                                             PelvatixService.Extra.BITPLACE)));
    }


    /**
     * Updates the Bitplace with the given information.
     *
     * @param bitplace
     *        Bitplace being updated
     *
     * @param completionHandler
     *        An object to handle the operation completion
     */
    public void updateBitplace(final Bitplace bitplace,
                               final PelvatixOperationCompletionHandler<Bitplace> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.UPDATE_BITPLACE).putExtra(PelvatixService.Extra.BITPLACE.fullName(),
                                                                  bitplace).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                     new ParcelableResultReceiverToCompletionHandler<Bitplace>(
                                                                                             completionHandler,
                                                                                             PelvatixService.Extra.BITPLACE)));
    }


    /**
     * Fetches the Bitplace with the given id.
     *
     * @param bitplaceId
     *        unique id
     *
     * @param completionHandler
     *        An object to handle the operation completion
     */
    public void fetchBitplace(final long bitplaceId,
                              final PelvatixOperationCompletionHandler<Bitplace> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.FETCH_BITPLACE).putExtra(PelvatixService.Extra.BITPLACE_ID.fullName(),
                                                                 bitplaceId).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                      new ParcelableResultReceiverToCompletionHandler<Bitplace>(
                                                                                              completionHandler,
                                                                                              PelvatixService.Extra.BITPLACE)));
    }

    /**
     * Fetches the image with the given id.  A cached image is handed to the
     * completion handler immediately.
     */
    public void fetchImage(final long imageId,
                           final PelvatixOperationCompletionHandler<PelvatixImage> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        // If the image is cached, returned it immediately
        if (this.isImageCached(imageId))
        {
            completionHandler.onOperationComplete(
                    ResultCode.RESULT_SUCCESS.code(),
                    this.getCachedImage(imageId));
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.FETCH_IMAGE).putExtra(PelvatixService.Extra.IMAGE_ID.fullName(),
                                                              imageId).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                new ParcelableResultReceiverToCompletionHandler<PelvatixImage>(
                                                                                        completionHandler,
                                                                                        PelvatixService.Extra.IMAGE)));
    }

    /**
     * Asks if the Image file already exists.
     * @param imageId
     *        Unique identifier for the image
     *
     * @return Whether the Pelvatix image content is cached locally
     *
     * @see #getCachedImage(long)
     */
    public boolean isImageCached(final long imageId)
    {
        // A new PelvatixImage is built on every call, and nothing is held in memory. The answer
        // comes from the file check each time.
        final PelvatixImage image = new PelvatixImage(this.getContext(),
                                                        imageId);
        return image.fileExists();
    }

    /**
     * Retrieves a PelvatixImage in case its file exists, or null if not.
     *
     * @param imageId
     *        Unique identifier for the image
     *
     * @return The cached image, or null
     *
     * @see #isImageCached(long)
     */
    public PelvatixImage getCachedImage(final long imageId)
    {
        // A null return means the file did not exist at the moment of this call.
        final PelvatixImage image = new PelvatixImage(this.getContext(),
                                                        imageId);
        if (image.fileExists())
        {
            return image;
        }
        else
        {
            return null;
        }
    }


    /**
     * Retrieves the list of tag types.
     *
     * @param completionHandler
     *        An object to handle the operation completion
     */
    public void getTagTypes(final PelvatixOperationCompletionHandler<ArrayList<TagType>> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.GET_TAG_TYPES).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                               new ResultReceiverToCompletionHandler<ArrayList<TagType>>(
                                                                       completionHandler,
                                                                       PelvatixService.Extra.TAG_TYPES) {

                                                                @Override
                                                                final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                                {
                                                                    // List results are read with getParcelableArrayList
                                                                    // under the extra's full name. That is the reason
                                                                    // for the anonymous subclass with its own
                                                                    // extractResult.
                                                                    return resultData.getParcelableArrayList(
                                                                            extra.fullName());
                                                                }
                                                            }));
    }


    /**
     * Retrieves the list of tags of a tag type.
     *
     * @param tagTypeId
     *        ID of the tag type
     *
     * @param completionHandler
     *        An object to handle the operation completion
     */
    public void getTagsByTagType(final long tagTypeId,
                                 final PelvatixOperationCompletionHandler<ArrayList<Tag>> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        // Ids of zero or less fail locally with RESULT_FAILURE and a null result, and no service
        // request is made. The name-based overload also ends here when its lookup yields such an
        // id.
        if (tagTypeId <= 0)
        {
            completionHandler.onOperationComplete(
                    ResultCode.RESULT_FAILURE.code(),
                    null);
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.GET_TAGS_BY_TAG_TYPE).putExtra(PelvatixService.Extra.TAG_TYPE_ID.fullName(),
                                                                       tagTypeId).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                           new ResultReceiverToCompletionHandler<ArrayList<Tag>>(
                                                                                                   completionHandler,
                                                                                                   PelvatixService.Extra.TAGS) {

                                                                    @Override
                                                                    final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                                    {
                                                                        return resultData.getParcelableArrayList(
                                                                                extra.fullName());
                                                                    }
                                                                }));
    }


    /**
     * Retrieves the list of tags of a tag type given by name.  The tag types
     * are fetched first to look up the tag type id.
     *
     * @param tagTypeName
     *        The tag type name
     *
     * @param completionHandler
     *        An object to handle the operation completion
     */
    public void getTagsByTagType(final String tagTypeName, final PelvatixOperationCompletionHandler<ArrayList<Tag>> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }
        // Fetch all tag types and get tags of the one which name is requested
        this.getTagTypes(new PelvatixOperationCompletionHandler<ArrayList<TagType>>() {

            @Override
            public void onOperationComplete(final int resultCode, final ArrayList<TagType> results)
            {
                final long tagTypeId = TagType.idForTagTypeName(tagTypeName,
                                                                results);
                // The anonymous handler needs the qualified this to reach the enclosing SDK
                // instance.
                PelvatixSDK.this.getTagsByTagType(tagTypeId,
                                                   completionHandler);
            }
        });
    }


    /**
     * Retrieves the tag ids for the given tag names of a tag type.
     *
     * @param tagNames
     *        The list of tag names
     *
     * @param tagTypeId
     *        The tag type id to which tag names belong
     *
     * @param completionHandler
     *        An object to handle the operation completion
     */
    public void getTagIdsByTags(final String[] tagNames, final long tagTypeId, final PelvatixOperationCompletionHandler<long[]> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.GET_TAG_IDS_BY_TAGS).putExtra(PelvatixService.Extra.TAG_NAMES.fullName(),
                                                                      tagNames).putExtra(PelvatixService.Extra.TAG_TYPE_ID.fullName(),
                                                                                     tagTypeId).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                                         new ResultReceiverToCompletionHandler<long[]>(
                                                                                                                 completionHandler,
                                                                                                                 PelvatixService.Extra.TAG_IDS) {

                                                                  @Override
                                                                  final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                                  {
                                                                      // The ids come back as a primitive long array, read
                                                                      // under the TAG_IDS extra name.
                                                                      return resultData.getLongArray(
                                                                              extra.fullName());
                                                                  }
                                                              }));
    }


    /**
     * Retrieves the tags of the given pelvatix, grouped by bitplace.
     *
     * @param bitplaceIDs
     *        The bitplace ids which tags are supposed to be retrieved
     *
     * @param completionHandler
     *        An object to handle the operation completion.
     */
    public void getTagsByPelvatix(final long[] bitplaceIDs, final PelvatixOperationCompletionHandler<TagsByPelvatix> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.GET_TAGS_BY_PELVATIX).putExtra(PelvatixService.Extra.BITPLACE_IDS.fullName(),
                                                                       bitplaceIDs).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                             new ParcelableResultReceiverToCompletionHandler<TagsByPelvatix>(
                                                                                                     completionHandler,
                                                                                                     PelvatixService.Extra.TAGS_BY_PELVATIX)));
    }


    /**
     * Retrieves the current UA preference settings.
     *
     * @param completionHandler
     *        An object to handle the operation completion.
     */
    public void getUAPreferenceSettings(final PelvatixOperationCompletionHandler<UAPreferenceSettings> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.FETCH_UA_PREFERENCE_SETTINGS).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                              new ParcelableResultReceiverToCompletionHandler<UAPreferenceSettings>(
                                                                                      completionHandler,
                                                                                      PelvatixService.Extra.UA_PREFERENCE_SETTINGS)));
    }


    /**
     * Sends the given channel preferences.
     *
     * @param channelPreferences
     *        Updated channel preferences
     *
     * @param completionHandler
     *        An object to handle the operation completion.
     */
    public void setChannelPreferences(final ChannelPreferences channelPreferences, final PelvatixOperationCompletionHandler<ChannelPreferences> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.SEND_CHANNEL_PREFERENCES).putExtra(PelvatixService.Extra.CHANNEL_PREFERENCES.fullName(),
                                                                          channelPreferences).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                                       new ParcelableResultReceiverToCompletionHandler<ChannelPreferences>(
                                                                                                               completionHandler,
                                                                                                               PelvatixService.Extra.CHANNEL_PREFERENCES)));
    }


    /**
     * Retrieves the current channel preferences.
     *
     * @param completionHandler
     *        An object to handle the operation completion.
     */
    public void getChannelPreferences(final PelvatixOperationCompletionHandler<ChannelPreferences> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.FETCH_CHANNEL_PREFERENCES).putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                           new ParcelableResultReceiverToCompletionHandler<ChannelPreferences>(
                                                                                   completionHandler,
                                                                                   PelvatixService.Extra.CHANNEL_PREFERENCES)));
        }


    /**
     * Retrieves the messages from the user's in-box, sorted by date.
     *
     * @param resultHandler
     *        An object to handle the operation completion.
     *
     * @see #getInboxMessages(int, int, MessageSortType,
     *          PelvatixOperationCompletionHandler)
     */
    public void getInboxMessages(final PelvatixOperationCompletionHandler<ArrayList<PelvatixMessage>> resultHandler)
    {
        // Origin 0 and size 0 are passed on unchanged. This class gives them no local meaning.
        this.getInboxMessages(
                0,
                0,
                MessageSortType.DATE,
                resultHandler);
    }


    /**
     * Retrieves the messages from the user's in-box with the default filter
     * options.
     *
     * @param pageOrigin
     *        Starting message offset.
     *
     * @param pageSize
     *        Number of messages to retrieve.
     *
     * @param sortType
     *        The sort type of the messages.
     *
     * @param resultHandler
     *        An object to handle the operation completion.
     *
     * @see #getInboxMessages(int, int, MessageSortType,
     *          MessageFilterOptions, PelvatixOperationCompletionHandler)
     */
    public void getInboxMessages(final int pageOrigin,
                                 final int pageSize,
                                 final MessageSortType sortType,
                                 final PelvatixOperationCompletionHandler<ArrayList<PelvatixMessage>> resultHandler)
    {
        // The three-argument form always applies MessageFilterOptions.DEFAULT.
        this.getInboxMessages(
                pageOrigin,
                pageSize,
                sortType,
                MessageFilterOptions.DEFAULT,
                resultHandler);
    }

    /**
     * Retrieves the messages from the user's in-box.
     *
     * @param pageOrigin
     *        Starting message offset.
     *
     * @param pageSize
     *        Number of messages to retrieve.
     *
     * @param sortType
     *        The sort type of the messages.
     *
     * @param filterOptions
     *        Options to filter the messages.
     *
     * @param resultHandler
     *        An object to handle the operation completion.
     */
    public void getInboxMessages(final int pageOrigin,
                                 final int pageSize,
                                 final MessageSortType sortType,
                                 final MessageFilterOptions filterOptions,
                                 final PelvatixOperationCompletionHandler<ArrayList<PelvatixMessage>> resultHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        // Paging, sort and filter values go to the service as intent extras without local
        // validation.
        this.getContext().startService(MockLocationDetector.createServiceIntent(this.getContext(),
                                                                        PelvatixService.Action.GET_INBOX_MESSAGES)
                .putExtra(PelvatixService.Extra.PAGE_ORIGIN.fullName(), pageOrigin)
                .putExtra(PelvatixService.Extra.PAGE_SIZE.fullName(), pageSize)
                .putExtra(PelvatixService.Extra.SORT_TYPE.fullName(), sortType)
                .putExtra(PelvatixService.Extra.FILTER_OPTIONS.fullName(), filterOptions)
                .putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                          new ResultReceiverToCompletionHandler<ArrayList<PelvatixMessage>>(resultHandler,
                                                                                            PelvatixService.Extra.MESSAGES) {

                              @Override
                              final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                              {
                                  return resultData.getParcelableArrayList(extra.fullName());
                              }
                          }));
    }


    /**
     * Retrieves a message by its Id.
     *
     * @param messageId
     *        Unique identifier for the message of interest.
     *
     * @param resultHandler
     *        An object to handle the operation completion.
     */
    public void getMessageById(final long messageId,
                               final PelvatixOperationCompletionHandler<PelvatixMessage> resultHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(this.getContext(),
                                                                        PelvatixService.Action.GET_MESSAGE)
                .putExtra(PelvatixService.Extra.MESSAGE_ID.fullName(), messageId)
                .putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                          new ParcelableResultReceiverToCompletionHandler<PelvatixMessage>(resultHandler,
                                                                                            PelvatixService.Extra.MESSAGE)));
    }

    /**
     * Retrieves the in-box message counts of the current user.
     * 
     * @param resultHandler
     *        An object to handle the operation completion.
     */
    public void getInboxMessageCount(final PelvatixOperationCompletionHandler<InboxMessageCount> resultHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(this.getContext(),
                                                                        PelvatixService.Action.GET_INBOX_MESSAGE_COUNT)
                .putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                          new ParcelableResultReceiverToCompletionHandler<InboxMessageCount>(resultHandler,
                                                                                            PelvatixService.Extra.INBOX_MESSAGE_COUNT)));
    }

    /**
     * Sets the status for a message in the user's in-box.
     * 
     * @param messageId
     *        The identifier for the message.
     * 
     * @param messageStatus
     *        The new message status to set.
     * 
     * @param completionHandler
     *        An object to handle the operation completion (Contains the ID
     *        of the modified message).
     */
    public void setInboxMessageStatus(final long messageId,
                                      final PelvatixMessage.MessageStatus messageStatus,
                                      final PelvatixOperationCompletionHandler<Long> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(this.getContext(),
                                                                        PelvatixService.Action.SET_INBOX_MESSAGE_STATUS)
                                                                        .putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                  new ResultReceiverToCompletionHandler<Long>(completionHandler,
                                                                                                                              PelvatixService.Extra.MESSAGE_ID) {

                                                                                      @Override
                                                                                      final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                                                      {
                                                                                          // Bundle.getLong returns 0 when the key is absent. A
                                                                                          // reply without a MESSAGE_ID therefore reaches the
                                                                                          // handler as 0L.
                                                                                          return resultData.getLong(extra.fullName());
                                                                                      }
                                                                                  })
                                                                        .putExtra(PelvatixService.Extra.MESSAGE_ID.fullName(),
                                                                                  messageId)
                                                                        .putExtra(PelvatixService.Extra.MESSAGE_STATUS.fullName(),
                                                                                  messageStatus));
    }

    /**
     * Clears all messages from the user's current in-box.
     * 
     * @param completionHandler
     *        An object to handle the operation completion.
     */
    public void clearInbox(final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(this.getContext(),
                                                                        PelvatixService.Action.CLEAR_INBOX)
                                                                        .putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                  new ResultReceiverToCompletionHandler<Void>(completionHandler,
                                                                                                                              null) {

                                                                                      @Override
                                                                                      final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                                                      {
                                                                                          return null;
                                                                                      }
                                                                                  }));
    }

    /**
     * Sets the status of all messages in the current in-box to read.
     * 
     * @param completionHandler
     *        An object to handle the operation completion.
     */
    public void markAllInboxMessagesRead(final PelvatixOperationCompletionHandler<Void> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        this.getContext().startService(MockLocationDetector.createServiceIntent(this.getContext(),
                                                                        PelvatixService.Action.MARK_ALL_MESSAGES_READ)
                                                                        .putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                  new ResultReceiverToCompletionHandler<Void>(completionHandler,
                                                                                                                              null) {

                                                                                      @Override
                                                                                      final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                                                      {
                                                                                          return null;
                                                                                      }
                                                                                  }));
    }





    /**
     * Invalidates the current tracking region.
     */
    public void invalidateCurrentTrackingRegion()
    {
        if (!this.hasContext())
        {
            return;
        }

        // Invalidate region
        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.INVALIDATE_TRACKING_REGION));
    }


    /**
     * Same as {@link #startMonitoringPelvatix}.
     *
     * @see #stopMonitoringPelvatix
     */
    public void startLocationTracking()
    {
        // This is an alias and behaves exactly like startMonitoringPelvatix().
        this.startMonitoringPelvatix();
    }


    /**
     * Starts location tracking on the device.
     *
     * Bitplace monitoring may be stopped using {@link #stopMonitoringPelvatix}.
     *
     * @see #stopMonitoringPelvatix
     */
    public void startMonitoringPelvatix()
    {
        if (!this.hasContext())
        {
            return;
        }

        // This is a fire-and-forget request, with no result receiver and no completion handler.
        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.START_LOCATION_TRACKING));
    }

    /**
     * Same as {@link #stopMonitoringPelvatix}.
     *
     * @see #startLocationTracking
     */
    public void stopLocationTracking()
    {
        // This is an alias and behaves exactly like stopMonitoringPelvatix().
        this.stopMonitoringPelvatix();
    }


    /**
     * Stops location tracking on the device.
     *
     * Bitplace monitoring may be started using
     * {@link #startMonitoringPelvatix}.
     *
     * @see #startMonitoringPelvatix
     */
    public void stopMonitoringPelvatix()
    {
        if (!this.hasContext())
        {
            return;
        }

        // This is a fire-and-forget request, with no result receiver and no completion handler.
        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(),
                PelvatixService.Action.STOP_LOCATION_TRACKING));
    }


    /**
     * Stores the location tracking preferences locally.
     *
     * @param monitoringPreferences
     *        Monitoring Preferences to store.
     */
    public void setMonitoringPreferences(final MonitoringPreferences monitoringPreferences)
    {
        // This only writes the local store and sends no service request.
        this.preferenceStore.saveMonitoringPreferences(monitoringPreferences);
    }


    /**
     * Returns the stored location tracking preferences.
     *
     * @return Current Monitoring Preferences instance
     */
    public MonitoringPreferences getMonitoringPreferences()
    {
        return this.preferenceStore.getPreferences();
    }


    /**
     * Returns the status of location tracking on the device.
     *
     * @return Whether location tracking is active
     *
     * @see #isPelvatixMonitoringActive()
     */
    public boolean isLocationTrackingActive()
    {
        return this.isPelvatixMonitoringActive();


    }


    /**
     * Returns the status of bitplace monitoring process on the device.
     *
     * Bitplace tracking may be started using {@link #startMonitoringPelvatix} or
     * stopped using {@link #stopMonitoringPelvatix}.
     *
     * @return Whether location tracking is active
     *
     * @see #isLocationTrackingActive()
     */
    public boolean isPelvatixMonitoringActive()
    {
        // This reads the persisted flag from the store and does not query the service.
        return this.preferenceStore.isLocationTrackingActive();
    }


    /**
     * Gets the current session state.
     *
     * @return The current session state, which can be one of
     *         SessionState.NOT_ESTABLISHED and SessionState.ESTABLISHED.
     */
    public SessionState getSessionState()
    {
        // A true isUARegistrationNeeded() maps to NOT_ESTABLISHED and a false one to ESTABLISHED.
        return this.preferenceStore.isUARegistrationNeeded() ? SessionState.NOT_ESTABLISHED : SessionState.ESTABLISHED;
    }




    /**
     * Retrieves the list of the current region's pelvatix.
     *
     * @return Currently always an empty list.
     */
    public List<UpdateRegionBitplace> getCurrentRegionPelvatix()
    {
        // The returned list is immutable. Adding to it throws UnsupportedOperationException.
        return Collections.emptyList();
    }




    /**
     * Asynchronous operation which fetches Pelvatix of all types that lie
     * within a given circular region parameterized by center and radius.
     * Results are delivered to completion handler.
     *
     * @param latitude
     *        Latitude of the region's center
     *
     * @param longitude
     *        Longitude of the region's center
     *
     * @param radius
     *        Circular region's radius
     *
     * @param tagIds
     *        Tag ids; not included in the request
     *
     * @param completionHandler
     *        An object to handle the operation completion
     */
    public void getPelvatixInRegion(final double latitude,
                                     final double longitude,
                                     final double radius,
                                     final long[] tagIds,
                                     final PelvatixOperationCompletionHandler<ArrayList<Bitplace>> completionHandler)
    {
        if (!this.hasContext())
        {
            return;
        }

        // The type filter is fixed to all bitplace types. Callers cannot narrow it through this
        // method.
        final int bitplaceTypes = BitplaceType.ALL_TYPES;

        this.getContext().startService(MockLocationDetector.createServiceIntent(this.getContext(),
                                                                        PelvatixService.Action.FETCH_PELVATIX_IN_REGION)
                                                                        .putExtra(PelvatixService.Extra.LATITUDE.fullName(), latitude)
                                                                        .putExtra(PelvatixService.Extra.LONGITUDE.fullName(), longitude)
                                                                        .putExtra(PelvatixService.Extra.RADIUS.fullName(), radius)
                                                                        .putExtra(PelvatixService.Extra.BITPLACE_TYPES.fullName(), bitplaceTypes)
                                                                        .putExtra(PelvatixService.Extra.RESULT_RECEIVER.fullName(),
                                                                                  new ResultReceiverToCompletionHandler<ArrayList<Bitplace>>(completionHandler,
                                                                                                                                          PelvatixService.Extra.PELVATIX) {

                                                @Override
                                                final Object extractResult(final Bundle resultData, final PelvatixService.Extra extra)
                                                {
                                                    return resultData.getParcelableArrayList(extra.fullName());
                                                }
                                            }));
    }


    /**
     * Enables UI notifications for incoming push messages.
     *
     * @param notificationIcon
     *        Resource id of the notification icon
     *
     * @param notificationOnClickAction
     *        Action performed when the notification is clicked
     *
     * @param notificationTitle
     *        Resource id of the notification title
     *
     * @param notificationText
     *        Resource id of the notification text
     *
     * @see #disableUINotificationsOnPushMessage()
     */
    public void enableUINotificationsOnPushMessage(final int notificationIcon,
                                                   final String notificationOnClickAction,
                                                   final int notificationTitle,
                                                   final int notificationText)
    {
        // Enable the option to trigger notifications
        final PelvatixPreferenceStore.PushNotificationSettings settings = new PelvatixPreferenceStore.PushNotificationSettings();
        // All five fields are written together. Enabling always replaces icon, action, title and
        // text as one saved object.
        settings.enabled = true;
        settings.notificationIcon = notificationIcon;
        settings.onClickActivityAction = notificationOnClickAction;
        settings.notificationTitle = notificationTitle;
        settings.notificationText = notificationText;
        preferenceStore.savePushNotificationSettings(settings);
    }


    /**
     * Returns how many push messages have been received.
     *
     * @return Push Messages received so far.
     */
    public int getReceivedPushMessagesCount()
    {
        // The count is read from the local store.
        return preferenceStore.getPushMessagesCounter();
    }


    /**
     * Disables UI notifications for incoming push messages.
     *
     * @see #enableUINotificationsOnPushMessage(int, String, int, int)
     */
    public void disableUINotificationsOnPushMessage()
    {
        // Disable the option to trigger notifications
        preferenceStore.savePushNotificationSettings(
                new PelvatixPreferenceStore.PushNotificationSettings());
    }


    /**
     * Asks the service to reset the SDK notifications.
     */
    public void resetSDKNotifications()
    {
        // This is a fire-and-forget request, with no completion handler.
        this.getContext().startService(MockLocationDetector.createServiceIntent(
                this.getContext(), PelvatixService.Action.RESET_NOTIFICATIONS));
    }


    /**
     * Every guarded operation calls this first and returns silently when the context is gone. In
     * that case its completion handler is never invoked.
     */
    private boolean hasContext()
    {
        return this.getContext() != null;
    }


    /**
     * Retrieves the context bounded to this SDK instance.
     *
     * @return Context bounded to this SDK instance, or null if it has been
     *         cleared.
     */
    private Context getContext()
    {
        // This may be null once the weak reference is cleared. An error is logged on every such
        // call, and callers decide what to do with the null.
        final Context context = this.applicationContext.get();

        if (context == null)
        {
            DiagnosticsManager.getTextLogger(this.getClass()).error(
                    "Application context weak reference has been found cleared");
        }
        return context;
    }


    /** Default GCM Sender Id */
    private static final String DEFAULT_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";




    //-----------------------------------------------------------
    //
    //   FIELDS
    //
    //-----------------------------------------------------------

    /**
     * Singleton instance of this class
     */
    private final static PelvatixSDK instance = new PelvatixSDK();


    /**
     * Reference to the context bounded to this SDK instance.
     */
    private WeakReference<Context> applicationContext;


    /** Whether the SDK has been initialized */
    private boolean initialized = false;


    /** Setting store for Session related settings. */
    private PersistentSettings sessionStore;


    /** Settings for Pelvatix monitoring. */
    private PelvatixPreferenceStore preferenceStore;


    /** Settings for User Agent functionality. */
    private CredentialProvider uaSettingsStore;


    /** Store for GCM Services related settings */
    private GcmRegistrationIdProvider gcmStore;


    /** Customer's credentials to which Pelvatix SDK instance is bounded. */
    private CustomerCredentials credentials;


    /** SDK's diagnostics manager */
    DiagnosticsManager diagnosticsManager;


}
