/*
 * Runs in the background and acts on intents sent to it, reporting results through ResultReceivers
 * and local broadcasts. An intent whose action carries the Action prefix is run by the matching
 * Action constant, which usually reads its inputs from the extras, calls BackendCommunicator and
 * answers later through the caller's ResultReceiver. Any other intent is offered to the registered
 * IntentHandlers, which here means only the monitoring coordinator. onCreate builds the
 * collaborators in a fixed order and restarts location tracking if the persisted flag says it was
 * on. The backend and database helper share one idle listener, which asks IdleStopHandler to check
 * five seconds later whether the service can stop itself.
 */
package com.pelvatix.sdk.android;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvatix.sdk.android.BackendCommunicator.Callback;
import com.pelvatix.sdk.android.datatypes.BitplaceEvent;
import com.pelvatix.sdk.android.datatypes.Bitplace;
import com.pelvatix.sdk.android.datatypes.PelvatixImage;
import com.pelvatix.sdk.android.datatypes.PelvatixMessage;
import com.pelvatix.sdk.android.datatypes.PelvatixPushMessage;
import com.pelvatix.sdk.android.datatypes.ChannelPreferences;
import com.pelvatix.sdk.android.datatypes.InboxMessageCount;
import com.pelvatix.sdk.android.datatypes.TagsByPelvatix;
import com.pelvatix.sdk.android.datatypes.TrackingRegion;
import com.pelvatix.sdk.android.datatypes.UAPreferenceSettings;
import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.pelvatix.sdk.android.rest.BlockingBackendOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Implements the three monitor callback interfaces itself, so onCreate passes this service to the
 * coordinator builder as the events listener, the state listener and the region fetcher.
 */
public class PelvatixService extends Service
    implements PelvatixMonitor.BitplaceEventsListener,
    PelvatixMonitor.MonitorStateListener, PelvatixMonitor.TrackingRegionFetcher{
    
    private static final Logger logger = DiagnosticsManager.getTextLogger(PelvatixService.class);

    /**
     * Receives intents that match no Action. onStartCommand offers each intent to every handler in
     * order and does not stop after the first one that accepts it. onCreate adds only the monitor.
     */
    private final List<IntentHandler> intentHandlers = new ArrayList<IntentHandler>(1);

    /**
     * preferencesReader, preferences and userAgentSettings all point to the same
     * PelvatixPreferenceStore instance from onCreate, each seen through a different type.
     */
    private PersistentSettings preferencesReader;

    private PelvatixPreferenceStore preferences;

    private CredentialProvider userAgentSettings;

    private DiagnosticsManager diagnostics;

    /**
     * Created in onCreate on the main looper. It must exist before idleListener can fire, because
     * the listener reads this field each time it is called.
     */
    private IdleStopHandler stopHandler;

    /**
     * Handed to both the backend and the database helper. Each call to dispose restarts the
     * five-second idle check instead of stopping the service directly.
     */
    private final Disposable idleListener = new Disposable() {

        @Override
        public void dispose() {
            stopHandler.scheduleStop();
        }
    };

    /**
     * Together with backend and databaseHelper, this is reached from the Action commands through
     * their service argument. All three are set only in onCreate.
     */
    MonitoringCoordinator monitor;

    BackendCommunicator backend;

    PelvatixDatabaseOpenHelper databaseHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("Creating Pelvatix Service");
        /** Instantiate subordinate collaborators of this service. */
        preferences = PelvatixPreferenceStore.getInstance(getApplicationContext());
        preferencesReader = preferences;
        userAgentSettings = preferences;

        // Bound to the main looper, so the idle check runs on the main thread whichever thread
        // schedules it.
        stopHandler = new IdleStopHandler(Looper.getMainLooper());
        // Diagnostics get the build date, UA release id and session token as they are at creation
        // time. Nothing in this class pushes later changes to them.
        diagnostics = DiagnosticsManager.instance(this.getApplicationContext());
        diagnostics.setSDKBuildNumber(PelvatixPreferenceStore.getBuildDate());
        diagnostics.setUAReleaseID(userAgentSettings.getProvidedUAReleaseId());
        diagnostics.setSessionAccessToken(preferencesReader.getSessionAccessToken());

        // The same preference store fills five of the backend's constructor parameters. The
        // no-argument Handler binds to the looper of the thread that runs onCreate, which for a
        // Service is the main thread.
        backend = new BackendCommunicator(
                this.getApplication(),
                idleListener,
                new Handler(),
                preferences,
                preferences,
                preferences,
                preferences,
                preferences,
                PelvatixDatabaseOpenHelper.instance(getApplicationContext()),
                new UserAgent(getApplicationContext()),
                new BlockingBackendOperation.Factory(),
                diagnostics);


        databaseHelper = PelvatixDatabaseOpenHelper.instance(getApplicationContext());
        // Registered here and removed in onDestroy, so after destruction the helper no longer
        // triggers idle checks on this service.
        databaseHelper.addListener(idleListener);


        // The service passes itself four times: as events listener, state listener, tracking region
        // fetcher and the Service. The monitor is built only after backend exists, because
        // fetchTrackingRegion calls it.
        monitor = new ServiceCoordinatorBuilder(
                this,
                this,
                preferences,
                this,
                databaseHelper,
                this,
                diagnostics).build();

        // Because the monitor is the only registered handler, every intent without an Action
        // prefix is judged by it alone.
        intentHandlers.add(monitor); // Monitoring intent handler.
        logger.debug("Checking for persisted state to restore");

        /**
         * If location tracking was active according to the persisted state,
         * it is restarted here.
         */
        if(preferences.isLocationTrackingActive() && !isMonitoring()) {
            // The flag is persisted, so when the system recreates the service after a sticky
            // restart or the RESTORE alarm, tracking resumes without a new START_LOCATION_TRACKING
            // intent. The isMonitoring check keeps a running monitor from being started twice.
            logger.debug("Re-enabling location tracking");
            startLocationTracking();
        }
    }

    /* Intents are dispatched one at a time. An intent is either executed as an Action
       or offered to the registered intent handlers. */
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it recreates a sticky service after killing its
        // process. By then onCreate has already restored tracking, so all that is left is to stay
        // sticky.
        if(intent == null) {
            logger.info("Null intent received.");
            return START_STICKY;
        }

        String intentAction = intent.getAction();

        // Search for matching Action command.
        // If none are found, proceed with offering the intent to registered handlers.
        Action action = Action.fromIntentAction(intentAction);

        logger.info("Received intent: " + IntentLogger.describeIntent(intent));

        // A matching Action takes full charge of the intent, and the intent handlers never see it.
        if(action != null) {
            action.execute(this, intent.getExtras());
        } else {
            // Every handler is asked, even after one returns true. The warning is logged only when
            // none of them accepted the intent.
            boolean wasHandled = false;
            for (IntentHandler handler : intentHandlers) {
                if (handler.handleIntent(intent)) {
                    wasHandled = true;
                    logger.info("Intent was handled by " + handler);
                }
            }
            if (!wasHandled) {
                logger.warn("Intent was not handled: " + IntentLogger.describeIntent(intent));
                logger.warn("Monitoring has registered intent handlers: " + monitor.describeMonitors());
            }
        }
        // START_STICKY makes the system recreate the service after it is killed, and onCreate then
        // restores tracking from the persisted flag.
        return START_STICKY;
    }

    /* Registers and activates the location tracking service. */
    private void startLocationTracking() {
        // The flag is set after monitoring starts. While it is true, IdleStopHandler refuses to
        // stop the service, so tracking keeps the process alive.
        monitor.startMonitoring();
        preferences.setLocationTrackingActive(true);


        Handler handler = new Handler(Looper.getMainLooper());

        // Purge the database 65 seconds later if tracking is still active.
        handler.postDelayed(new Runnable() {
            public void run() {
                // The flag is read again when the runnable fires. If STOP_LOCATION_TRACKING
                // cleared it within those 65 seconds, the purge is skipped. Each call to
                // startLocationTracking schedules its own purge.
                if(PelvatixService.this.preferences.isLocationTrackingActive()) {
                    PelvatixService.this.databaseHelper.purgeDatabase();
                }
            }
        }, TimeUnit.SECONDS.toMillis(65));
    }

    /* Checks if there is an ongoing monitoring process. */
    private boolean isMonitoring() {
        // Only STOPPED counts as not monitoring. Every other state returns true.
        PelvatixMonitor.MonitoringState state = monitor.getMonitoringState();
        if (state != PelvatixMonitor.MonitoringState.STOPPED) {
            return true;
        }
        return false;
    }

    @Override
    public void onMonitoringStopped(PelvatixMonitor monitor) {
        // Clearing the persisted flag keeps onCreate from restarting tracking and removes one of
        // the three conditions that keep the service alive. The idle check then runs five seconds
        // later.
        preferences.setLocationTrackingActive(false);
        stopHandler.scheduleStop();
    }

    /* Service lifecycle callback method. */
    @Override
    public void onDestroy() {
        logger.info("Self-destroying Pelvatix service");
        if(backend != null) {
            BackendCommunicator.noop();
        }
        // Unregisters the listener added in onCreate.
        databaseHelper.removeListener(idleListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported. Clients talk to the service only through start intents, extras
        // and ResultReceivers.
        return null;
    }

    /**
     * Fetches a tracking region surrounding the specified location
     * and broadcasts the updated region on success.
     * @param location  Center of the region.
     * @param radius    Radius of the region.
     * @param callback  Result receiver notified of the fetch result.
     */
    @Override
    public void fetchTrackingRegion(
            final Location location,
            final double radius,
            final int bitplaceTypes,
            final PelvatixMonitor.TrackingRegionFetcher.TrackingRegionFetchResultReceiver callback) {


        // The backend answers asynchronously. bitplaceTypes is passed through unchanged, and the
        // callback decides whether the monitor's receiver gets a region or a failure notice.
        backend.updateTrackingRegion(location, radius, bitplaceTypes, new Callback() {
            @Override
            void onResult(boolean success, Object result) {
                TrackingRegion region = (TrackingRegion) result;
                // On success the monitor's receiver is told first, then in-process listeners get
                // TRACKING_REGION_UPDATED with SUCCESS and the region. On failure only the
                // receiver is told and nothing is broadcast.
                if (success) {
                    callback.onTrackingRegionFetched(region);

                    Intent intent = new Intent(BroadcastAction.TRACKING_REGION_UPDATED.fullName());
                    intent.putExtra(Extra.SUCCESS.fullName(), success);

                    if (success) {
                        intent.putExtra(Extra.TRACKING_REGION.fullName(), region);
                    }
                    broadcastIntent(intent);
                } else {
                    callback.onTrackingRegionFetchFailed();
                }
            }
        });
    }

    /*
     * BitplaceEventsListener implementation.
     */
    @Override
    public void onBitplaceEvent(PelvatixMonitor monitor, BitplaceEvent event, Location location) {
        logger.info("Triggered BitplaceEvent: " + event);
        // The event goes to the backend and is also broadcast locally under
        // BITPLACE_EVENT_NOTIFICATION with the event in the BITPLACE_EVENT extra.
        // REPORT_BITPLACE_EVENT does the same backend call without the broadcast.
        backend.reportEvent(event);

        Intent bitplaceEventIntent = new Intent(BroadcastAction.BITPLACE_EVENT_NOTIFICATION.fullName())
                .putExtra(Extra.BITPLACE_EVENT.fullName(), event);

        broadcastIntent(bitplaceEventIntent);
    }

    /**
     *  Confirms a push notification with the backend.
     *  @param pushNotificationId The push notification ID.
     */
    private void confirmGcmNotification(String pushNotificationId){
        // While UA registration is still needed, the confirmation is dropped rather than queued.
        // The id is passed on as given, and GCM_MESSAGE_AVAILABLE passes null.
        if(!userAgentSettings.isUARegistrationNeeded()) {
            backend.confirmPushNotification(pushNotificationId);
        }
    }

    /**
     * Holds the messages shown in the single combined notification. The list grows with each shown
     * push and is emptied only by RESET_NOTIFICATIONS, which the notification's delete intent
     * sends.
     */
    private List<PelvatixPushMessage> pushMessages = new ArrayList<>();

    private void showPushNotification(final PelvatixPushMessage pushMessage) {
        PelvatixPreferenceStore.PushNotificationSettings pushSettings = preferences.getPushNotificationSettings();
        // With notifications disabled the message is not added to pushMessages either, so it never
        // shows up in a later notification's count or lines.
        if(!pushSettings.enabled) {
            if (logger.isInfoEnabled()) {
                logger.info("UI notifications are disabled");
            }
            return;
        }

        // The message is added before the notification is built, so the count includes it. Three
        // pushes without a dismissal give setNumber(3) and three inbox lines.
        pushMessages.add(pushMessage);
        // pushSettings.notificationText is a format resource whose first placeholder takes the
        // message content. For example, "New: %s" with content "Sale" gives "New: Sale".
        String text = String.format(getString(pushSettings.notificationText), pushMessage.getContent());

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext())
                .setSmallIcon(pushSettings.notificationIcon)
                .setContentTitle(getString(pushSettings.notificationTitle))
                .setContentText(text)
                .setAutoCancel(true)
                .setNumber(pushMessages.size());

        // Dismissing the notification starts this service with RESET_NOTIFICATIONS.
        // fromIntentAction maps that action to the constant, which clears pushMessages so the next
        // count starts at 1.
        Intent deleteIntent = new Intent(Action.RESET_NOTIFICATIONS.fullName());
        deleteIntent.setClass(getApplicationContext(), PelvatixService.class);

        PendingIntent deleteActionIntent = PendingIntent.getService(getApplicationContext(), 0, deleteIntent, 0);
        builder.setDeleteIntent(deleteActionIntent);

        // The activity to open is chosen only by this action string from the settings, so it is
        // resolved implicitly when the notification is tapped.
        String actionName = pushSettings.onClickActivityAction;

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        Intent viewIntent = new Intent(actionName);
        stackBuilder.addNextIntent(viewIntent);
        // The extra carries the newest push message only. Older messages in the combined
        // notification are not attached to the tap intent.
        viewIntent.putExtra(PelvatixSDK.EXTRA_PUSH_MESSAGE, pushMessage);

        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the existing
        // PendingIntent's extras, so a tap delivers the latest message.
        PendingIntent launchActivityIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(launchActivityIntent);

        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();

        // One inbox line per collected message, in arrival order.
        for(PelvatixPushMessage msg : pushMessages) {
            inboxStyle.addLine(msg.getContent());
        }

        builder.setStyle(inboxStyle);

        // Posting to the main looper means the notification is published on the main thread even
        // when this method runs on a backend callback thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                NotificationManager nm = getNotificationManager();
                // The id is the same on every call, so each new push replaces the previous
                // notification instead of adding another one.
                nm.notify(72832, builder.build());
            }
        });
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void broadcastIntent(Intent intent) {
        logger.info("Broadcasting intent: " + intent);
        // LocalBroadcastManager delivers only to receivers in this app's process, not to other
        // apps.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /* Enum constants with a namespaced full name. */
    public interface NamespacedEnum {
        /**
         * Returns the namespaced string used as the actual intent action or extra key.
         */
        public String fullName();
    }

    /**
     * Actions of the intents this service broadcasts locally. For example, TRACKING_REGION_UPDATED
     * becomes "com.pelvatix.sdk.android.intent.action.TRACKING_REGION_UPDATED".
     */
    public enum BroadcastAction implements NamespacedEnum {
        TRACKING_REGION_UPDATED, BITPLACE_EVENT_NOTIFICATION, PUSH_MESSAGE_RECEIVED;

        @Override
        public final String fullName() {
            return "com.pelvatix.sdk.android.intent.action." + name();
        }
    }

    /**
     * Bundle keys for extras. Callers must put values under fullName(), such as
     * "com.pelvatix.sdk.android.intent.extra.LATITUDE", because the commands read only those keys.
     */
    public enum Extra implements NamespacedEnum {
        /* Bitplace object. */
        BITPLACE,
        BITPLACE_ID,
        BITPLACE_IDS,

        /* Bitplace image object returning from the fetch image call. */
        IMAGE,
        IMAGE_ID,
        /* List of Bitplace objects returning from the fetch in region call. */
        PELVATIX,

        TRACKING_REGION,

        TAG_TYPES, TAGS, TAGS_BY_PELVATIX,
        TAG_IDS, TAG_NAMES, TAG_TYPE_ID,

        BITPLACE_EVENT,
        /**
         * Read by FETCH_PELVATIX_IN_REGION. Missing entries come back from the Bundle getters as
         * 0.0 or 0, not as errors.
         */
        LATITUDE, LONGITUDE, RADIUS, BITPLACE_TYPES,

        /**
         * PAGE_ORIGIN, PAGE_SIZE, SORT_TYPE and FILTER_OPTIONS are the paging and query inputs of
         * GET_INBOX_MESSAGES.
         */
        PAGE_ORIGIN, PAGE_SIZE, SORT_TYPE, FILTER_OPTIONS, MESSAGE_ID, MESSAGE_STATUS, MESSAGES,
        MESSAGE, INBOX_MESSAGE_COUNT,

        /* Indicates a received push message. */
        PUSH_MESSAGE, GCM_REGISTRATION_ID,

        /**
         * Keys for the parcelables sent and received by the UA preference and channel preference
         * commands.
         */
        UA_PREFERENCE_SETTINGS, CHANNEL_PREFERENCES,

        /* True if the operation was successful, otherwise false. */
        SUCCESS,

        /* Extra used for obtaining a ResultReceiver to which the result of the operation is delivered. */
        RESULT_RECEIVER;

        @Override
        public final String fullName() {
            return "com.pelvatix.sdk.android.intent.extra." + name();
        }
    }

    /**
     * Each constant wraps the ActionCommand that onStartCommand runs for the action
     * "com.pelvatix.sdk.android.intent.action." plus the constant's name. Most commands read the
     * extras bundle directly, so it must not be null. The reply commands also take a
     * ResultReceiver from RESULT_RECEIVER and call send on it without a null check. In those
     * commands the backend call returns at once, and the receiver later gets RESULT_SUCCESS or
     * RESULT_FAILURE, usually with a Bundle keyed by the matching Extra.
     */
    public enum Action implements NamespacedEnum, ActionCommand {

        REGISTER_UA(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                // The receiver is captured before the asynchronous backend call, because the
                // callback needs it when it runs later. The reply carries only the result code.
                final ResultReceiver callback = getResultReceiver(extras);
                service.backend.registerUAWithCallback(new Callback() {
                    @Override
                    void onResult(boolean success, Object result) {
                        callback.send(toResultCode(success), null);
                    }
                });
            }
        }),

        /**
         * Same pattern as REGISTER_UA: one backend call and a reply that carries only the result
         * code.
         */
        FETCH_PELVATIX_APPLICATION_TOKEN(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchApplicationToken(new Callback() {
                    @Override
                    void onResult(boolean success, Object result) {
                        callback.send(toResultCode(success), null);
                    }
                });
            }
        }),

        /**
         * The single backend call covers both GCM registration and its confirmation, and only the
         * combined outcome comes back as the result code.
         */
        REGISTER_WITH_GCM(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.registerGcmAndConfirm(new Callback() {
                    @Override
                    void onResult(boolean success, Object result) {
                        callback.send(toResultCode(success), null);
                    }
                });
            }
        }),

        /**
         * Takes the Bitplace from the BITPLACE extra and replies with the Bitplace the backend
         * returns, under the same key, on success and failure alike.
         */
        CREATE_BITPLACE(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                Bitplace bitplace = extras.getParcelable(Extra.BITPLACE.fullName());
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.createBitplace(
                        bitplace,
                        new Callback() {
                            @Override
                            void onResult(boolean success, Object result) {
                                Bitplace bitplace = (Bitplace) result;
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelable(Extra.BITPLACE.fullName(), bitplace);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        /**
         * Same shape as CREATE_BITPLACE, with the backend's update call.
         */
        UPDATE_BITPLACE(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                Bitplace bitplace = extras.getParcelable(Extra.BITPLACE.fullName());
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.updateBitplace(
                        bitplace,
                        new Callback() {
                            @Override
                            void onResult(boolean success, Object result) {
                                Bitplace bitplace = (Bitplace) result;
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelable(Extra.BITPLACE.fullName(), bitplace);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        FETCH_BITPLACE(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                // A missing BITPLACE_ID reads as 0L and is still sent to the backend.
                long bitplaceId = extras.getLong(Extra.BITPLACE_ID.fullName());
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchBitplace(bitplaceId, new Callback() {
                    @Override
                    void onResult(boolean success, Object result) {
                        Bitplace bitplace = (Bitplace) result;
                        Bundle resultBundle = new Bundle();
                        resultBundle.putParcelable(Extra.BITPLACE.fullName(), bitplace);
                        callback.send(Action.toResultCode(success), resultBundle);
                    }
                });
            }
        }),

        /**
         * Queries the bitplaces within RADIUS of the given latitude and longitude, filtered by
         * BITPLACE_TYPES. The returned list comes back under the PELVATIX key.
         */
        FETCH_PELVATIX_IN_REGION(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                double latitude = extras.getDouble(Extra.LATITUDE.fullName());
                double longitude = extras.getDouble(Extra.LONGITUDE.fullName());
                double radius = extras.getDouble(Extra.RADIUS.fullName());
                int placeTypes = extras.getInt(Extra.BITPLACE_TYPES.fullName());

                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchPelvatixInRegion(
                        latitude,
                        longitude,
                        radius,
                        placeTypes,
                        new Callback() {
                            @Override
                            void onResult(boolean success, Object result) {
                                ArrayList<Bitplace> pelvatix = (ArrayList<Bitplace>) result;
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelableArrayList(Extra.PELVATIX.fullName(), pelvatix);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        FETCH_IMAGE(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                // A missing IMAGE_ID reads as 0L. The reply puts the fetched PelvatixImage under
                // IMAGE.
                long imageId = extras.getLong(Extra.IMAGE_ID.fullName());
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchImage(
                        imageId,
                        new Callback() {
                            @Override
                            void onResult(boolean success, Object result) {
                                PelvatixImage image = (PelvatixImage) result;
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelable(Extra.IMAGE.fullName(), image);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        /**
         * Takes no inputs besides the receiver. The untyped list from the backend is put under
         * TAG_TYPES as a parcelable list.
         */
        GET_TAG_TYPES(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {

                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchTagTypes(
                        new Callback() {
                            @Override
                            void onResult(boolean success, Object result) {
                                ArrayList tagTypes = (ArrayList) result;
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelableArrayList(Extra.TAG_TYPES.fullName(), tagTypes);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        GET_TAGS_BY_TAG_TYPE(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                // A missing TAG_TYPE_ID reads as 0L. The reply carries the tags under TAGS.
                long tagTypeId = extras.getLong(Extra.TAG_TYPE_ID.fullName());

                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchTagsByTagType(
                        tagTypeId,
                        new Callback() {
                            @Override
                            void onResult(boolean success, Object result) {
                                ArrayList tags = (ArrayList) result;
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelableArrayList(Extra.TAGS.fullName(), tags);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        /**
         * Looks up ids for the TAG_NAMES within one TAG_TYPE_ID. The typed Callback<long[]> lets
         * the array go under TAG_IDS without a cast.
         */
        GET_TAG_IDS_BY_TAGS(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                String[] tagNames = extras.getStringArray(Extra.TAG_NAMES.fullName());

                long tagTypeId = extras.getLong(Extra.TAG_TYPE_ID.fullName());

                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchTagIdsByTags(
                        tagNames,
                        tagTypeId,
                        new Callback<long[]>() {
                            @Override
                            void onResult(boolean success, long[] result) {
                                Bundle resultBundle = new Bundle();
                                resultBundle.putLongArray(Extra.TAG_IDS.fullName(), result);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        GET_TAGS_BY_PELVATIX(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                // The BITPLACE_IDS array is passed as given. The reply wraps the whole answer in a
                // single TagsByPelvatix parcelable.
                long[] bitplaceIds = extras.getLongArray(Extra.BITPLACE_IDS.fullName());

                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchTagsByPelvatix(
                        bitplaceIds,
                        new Callback() {
                            @Override
                            void onResult(boolean success, Object result) {
                                TagsByPelvatix tagsByPelvatix = (TagsByPelvatix) result;
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelable(Extra.TAGS_BY_PELVATIX.fullName(), tagsByPelvatix);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        /**
         * Replies with the UAPreferenceSettings the backend returns, under UA_PREFERENCE_SETTINGS.
         */
        FETCH_UA_PREFERENCE_SETTINGS(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchUAPreferenceSettings(
                        new Callback() {
                            @Override
                            void onResult(boolean success, Object result) {
                                UAPreferenceSettings settings = (UAPreferenceSettings) result;
                                Bundle resultBundle = new Bundle();
                                resultBundle.putParcelable(Extra.UA_PREFERENCE_SETTINGS.fullName(), settings);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        SEND_CHANNEL_PREFERENCES(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                // The local name preferences hides the service's field of the same name. Inside
                // this command it means the ChannelPreferences extra.
                ChannelPreferences preferences = extras.getParcelable(Extra.CHANNEL_PREFERENCES.fullName());
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.sendChannelPreferences(preferences, new Callback() {
                    @Override
                    void onResult(boolean success, Object result) {
                        ChannelPreferences preferences = (ChannelPreferences) result;
                        Bundle resultBundle = new Bundle();
                        resultBundle.putParcelable(Extra.CHANNEL_PREFERENCES.fullName(), preferences);
                        callback.send(Action.toResultCode(success), resultBundle);

                        // Clear tracking regions and invalidate the current tracking region.
                        service.databaseHelper.clearTrackingRegions();
                        // The clearing and invalidation run after the reply, whether or not the
                        // send succeeded. The null check allows for a monitor that has not been
                        // built.
                        if (service.monitor != null) {
                            service.monitor.invalidateTrackingRegion();
                        }
                    }
                });
            }
        }),

        FETCH_CHANNEL_PREFERENCES(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                // Replies with the ChannelPreferences the backend returns, under the same
                // CHANNEL_PREFERENCES key that SEND_CHANNEL_PREFERENCES uses.
                service.backend.fetchChannelPreferences(new Callback() {
                    @Override
                    void onResult(boolean success, Object result) {
                        ChannelPreferences preferences = (ChannelPreferences) result;
                        Bundle resultBundle = new Bundle();
                        resultBundle.putParcelable(Extra.CHANNEL_PREFERENCES.fullName(), preferences);
                        callback.send(Action.toResultCode(success), resultBundle);
                    }
                });
            }
        }),


        /**
         * Fetches a page of inbox messages.
         */
        GET_INBOX_MESSAGES(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                // Missing paging values read as 0. SORT_TYPE and FILTER_OPTIONS are null when
                // absent, because getSerializable returns null for a missing key.
                final int pageOrigin = extras.getInt(Extra.PAGE_ORIGIN.fullName());
                final int pageSize = extras.getInt(Extra.PAGE_SIZE.fullName());

                final MessageSortType sortType = (MessageSortType) extras.getSerializable(Extra.SORT_TYPE.fullName());
                final MessageFilterOptions filterOptions = (MessageFilterOptions) extras.getSerializable(Extra.FILTER_OPTIONS.fullName());

                // The location lookup and the backend call are started from an AsyncTask worker
                // thread, not from the main thread that runs onStartCommand.
                AsyncTask<Void, Void, Void> messagesTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Location location = null;

                        // Only DISTANCE sorting needs a location. Any other sort type, or a null
                        // one, sends a null location.
                        if (sortType == MessageSortType.DISTANCE) {
                            if (service.monitor != null) {
                                location = service.monitor.getLastKnownLocation();
                            }

                            // The monitor's location is preferred. If there is none,
                            // FusedLocationHelper is asked, and if that also gives null, the inbox
                            // is still fetched with a null location.
                            if (location == null) {
                                /* Fall back to any last known location. */
                                FusedLocationHelper helper = new FusedLocationHelper(service.getApplicationContext());
                                location = helper.getLastLocation();
                            }
                        }

                        service.backend.fetchInbox(
                                pageOrigin,
                                pageSize,
                                sortType,
                                filterOptions,
                                location,
                                new Callback() {
                                    @Override
                                    void onResult(boolean success, Object result) {
                                        ArrayList<PelvatixMessage> messages = (ArrayList<PelvatixMessage>) result;
                                        Bundle resultBundle = new Bundle();
                                        resultBundle.putParcelableArrayList(Extra.MESSAGES.fullName(), messages);
                                        callback.send(Action.toResultCode(success), resultBundle);
                                    }
                                });

                        return null;
                    }
                };
                // execute() with no executor runs the task on AsyncTask's default background
                // executor.
                messagesTask.execute();
            }
        }),

        SET_INBOX_MESSAGE_STATUS(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                // A missing MESSAGE_ID reads as 0L. The reply echoes the Long id that the backend
                // callback returns, not the requested one.
                final long messageId = extras.getLong(Extra.MESSAGE_ID.fullName());
                final PelvatixMessage.MessageStatus status = (PelvatixMessage.MessageStatus) extras.getSerializable(Extra.MESSAGE_STATUS.fullName());
                service.backend.setInboxStatus(
                        messageId,
                        status,
                        new Callback<Long>() {
                            @Override
                            public void onResult(boolean success, Long result) {
                                Bundle resultBundle = new Bundle();
                                resultBundle.putLong(Extra.MESSAGE_ID.fullName(), result);
                                callback.send(Action.toResultCode(success), resultBundle);
                            }
                        });
            }
        }),

        CLEAR_INBOX(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                // Replies with only the result code and no Bundle.
                service.backend.clearInbox(new Callback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        callback.send(Action.toResultCode(success), null);
                    }
                });
            }
        }),

        MARK_ALL_MESSAGES_READ(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                // Same shape as CLEAR_INBOX: only the result code comes back.
                service.backend.markAllInboxRead(new Callback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        callback.send(Action.toResultCode(success), null);
                    }
                });
            }
        }),

        GET_MESSAGE(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                // A missing MESSAGE_ID reads as 0L. The fetched message comes back under MESSAGE.
                long messageId = extras.getLong(Extra.MESSAGE_ID.fullName());
                final ResultReceiver callback = getResultReceiver(extras);

                service.backend.fetchMessage(messageId, new Callback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        PelvatixMessage message = (PelvatixMessage) result;
                        Bundle resultBundle = new Bundle();
                        resultBundle.putParcelable(Extra.MESSAGE.fullName(), message);
                        callback.send(Action.toResultCode(success), resultBundle);
                    }
                });
            }
        }),

        GET_INBOX_MESSAGE_COUNT(new ActionCommand() {
            @Override
            public void execute(final PelvatixService service, Bundle extras) {
                final ResultReceiver callback = getResultReceiver(extras);

                // Replies with the InboxMessageCount parcelable under INBOX_MESSAGE_COUNT.
                service.backend.fetchInboxMessageCount(new Callback() {
                    @Override
                    public void onResult(boolean success, Object result) {
                        InboxMessageCount count = (InboxMessageCount) result;
                        Bundle resultBundle = new Bundle();
                        resultBundle.putParcelable(Extra.INBOX_MESSAGE_COUNT.fullName(), count);
                        callback.send(Action.toResultCode(success), resultBundle);
                    }
                });
            }
        }),

        /**
         * Reports a bitplace event to the backend.
         */
        REPORT_BITPLACE_EVENT(new ActionCommand() {
            @Override
            public void execute(PelvatixService service, Bundle extras) {
                // Fire-and-forget. No ResultReceiver is read and nothing is broadcast.
                BitplaceEvent event = extras.getParcelable(Extra.BITPLACE_EVENT.fullName());
                service.backend.reportEvent(event);
            }
        }),

        CONFIRM_GCM_NOTIFICATION(new ActionCommand() {
            @Override
            public void execute(PelvatixService service, Bundle extras) {
                logger.trace("service:" + service + " intentExtras:" + extras);
                String pushNotificationId = null;
                if(extras != null){
                    // The notification id is read from the GCM_REGISTRATION_ID key. With null
                    // extras it stays null and confirmGcmNotification is still called.
                    pushNotificationId = extras.getString(PelvatixService.Extra.GCM_REGISTRATION_ID.fullName());
                }
                service.confirmGcmNotification(pushNotificationId);
            }
        }),

        START_LOCATION_TRACKING(new ActionCommand() {
            @Override
            public void execute(PelvatixService service, Bundle extras) {
                // Unlike onCreate, this command does not check isMonitoring first. Each intent
                // starts monitoring again and schedules another 65-second purge check.
                service.startLocationTracking();
            }
        }),

        STOP_LOCATION_TRACKING(new ActionCommand() {
            @Override
            public void execute(PelvatixService service, Bundle extras) {
                // Stop monitoring location.
                if(!service.isMonitoring()) {
                    // Monitoring is already stopped; only the persisted state is reset.
                    service.preferences.setLocationTrackingActive(false);
                } else {
                    // In this branch the flag is not reset here. onMonitoringStopped is the method
                    // in this class that clears it.
                    service.monitor.stopMonitoring();
                }
                // The stop check runs five seconds later and stops the service only if the flag is
                // false and neither the backend nor the database has pending work.
                service.stopHandler.scheduleStop();
                // If there are any pending notifications, cancel them.
                service.getNotificationManager().cancelAll();
            }
        }),

        /**
         * Indicates that the current tracking region must be regenerated.
         */
        INVALIDATE_TRACKING_REGION(new ActionCommand() {
            @Override
            public void execute(PelvatixService service, Bundle extras) {
                // The null check allows for a monitor that has not been built.
                if(service.monitor != null) {
                    service.monitor.invalidateTrackingRegion();
                }
            }
        }),

        GCM_MESSAGE_AVAILABLE(new ActionCommand() {
            @Override
            public void execute(PelvatixService service, Bundle extras) {
                /* Count the push message, confirm it, broadcast it and show it as a notification. */
                PelvatixPushMessage pushMessage = extras.getParcelable(PelvatixService.Extra.PUSH_MESSAGE.fullName());

                // The counter goes up even when UI notifications are disabled. Only
                // showPushNotification checks that setting.
                service.preferences.incrementPushMessagesCounter();
                // The confirmation is sent with a null id, and only when UA registration is not
                // needed. The broadcast and the notification follow regardless.
                service.confirmGcmNotification(null);

                Intent intent = new Intent(PelvatixService.BroadcastAction.PUSH_MESSAGE_RECEIVED.fullName())
                        .putExtra(PelvatixService.Extra.PUSH_MESSAGE.fullName(), pushMessage);
                service.broadcastIntent(intent);

                service.showPushNotification(pushMessage);
            }
        }),

        /**
         * Sent by the alarm from onTaskRemoved. Starting the service is enough, because onCreate
         * restores tracking from the persisted flag, so the command itself does nothing.
         */
        RESTORE(new ActionCommand() {
              @Override
              public void execute(PelvatixService service, Bundle extras) {
              }
        }),

        RESET_NOTIFICATIONS(new ActionCommand() {
            @Override
            public void execute(PelvatixService service, Bundle extras) {
                // Runs when the user dismisses the combined notification, so the next push starts
                // a new list with a count of 1.
                service.pushMessages.clear();
            }
        });

        private Action(ActionCommand action) {
            // Each constant stores its command, and the enum's own execute delegates to it.
            this.command = action;
        }
        // For internal dispatch use
        private ActionCommand command;


        // Implements NamespacedEnum.
        @Override
        public final String fullName() {
            // fromIntentAction strips this same prefix, so the two literals must stay equal or no
            // action will ever match.
            return "com.pelvatix.sdk.android.intent.action." + name();
        }

        static Action fromIntentAction(String action) {
            // A null action, or one outside this namespace, returns null. onStartCommand then
            // offers the intent to the intent handlers.
            if(action == null) {
                return null;
            }

            if(!action.startsWith("com.pelvatix.sdk.android.intent.action.")) {
                return null;
            }

            String actionName = action.substring("com.pelvatix.sdk.android.intent.action.".length());

            // A name that carries the prefix but matches no constant makes valueOf throw
            // IllegalArgumentException instead of returning null, so such an intent never reaches
            // the intent handlers. For example, "com.pelvatix.sdk.android.intent.action.RESTORE"
            // becomes "RESTORE" and then Action.RESTORE.
            return Action.valueOf(actionName);
        }

        static ResultReceiver getResultReceiver(Bundle extras) {
            // Dereferences extras, so every command that calls it needs a non-null bundle.
            return extras.getParcelable(Extra.RESULT_RECEIVER.fullName());
        }

        /**
         * Maps the backend's boolean outcome to the SDK result codes sent through the
         * ResultReceiver.
         */
        static int toResultCode(boolean success) {
            final int code;
            if(success) {
                code = PelvatixSDK.ResultCode.RESULT_SUCCESS.code();
            } else {
                code = PelvatixSDK.ResultCode.RESULT_FAILURE.code();
            }
            return code;
        }



        /**
         * Lets onStartCommand call execute on the enum value without knowing which command is
         * wrapped inside it.
         */
        @Override
        public void execute(PelvatixService service, Bundle extras) {
            command.execute(service, extras);
        }
    };

    /**
     * One asynchronous or immediate operation, run with the service and the intent's extras.
     * Replies, if any, go through the caller's ResultReceiver.
     */
    interface ActionCommand {
        public void execute(PelvatixService service, Bundle extras);
    }


    /**
     * An inner class, so it can reach the service's backend, preferences and database helper when
     * deciding whether to stop.
     */
    final class IdleStopHandler extends Handler {

        /**
         * Set to the enclosing service in the constructor.
         */
        private PelvatixService service;

        // Delay before checking whether the service is idle and can be stopped.

        private long stopDelayMillis = TimeUnit.SECONDS.toMillis(5);

        IdleStopHandler(Looper looper) {
            super(looper);
            this.service = PelvatixService.this;
        }

        /**
         * Removing the pending message first makes repeated calls collapse into one check. Calls
         * at 0 s and 3 s give a single check at 8 s.
         */
        final void scheduleStop() {
            removeMessages(IDLE_MESSAGE);
            sendMessageDelayed(obtainMessage(IDLE_MESSAGE), stopDelayMillis);
        }

        /**
         * The what value that tags the idle check. handleMessage acts on no other value.
         */
        private final int IDLE_MESSAGE = 160;

        /**
         * Runs on the main looper five seconds after the latest scheduleStop call.
         */
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case IDLE_MESSAGE:
                    boolean backendBusy = service.backend.hasPendingOperations();
                    boolean trackingLocation = service.preferences.isLocationTrackingActive();
                    boolean databasePending = service.databaseHelper.hasPendingOperations();

                    logger.debug("BackendCommunicationProcessor isBusy: = " + backendBusy
                            + " is tracking location: " + trackingLocation
                            + " DB helper has pending operations: " + databasePending);
                    // If any condition holds, nothing is rescheduled. The next check happens only
                    // when something calls scheduleStop again, such as idleListener or
                    // onMonitoringStopped.
                    if (backendBusy || trackingLocation || databasePending) {
                        return;
                    }
                    // stopSelf() with no start id stops the service no matter how many start
                    // requests came in, and onDestroy follows.
                    service.stopSelf();
                    return;
            }
        }
    }


    @Override
    public void onTaskRemoved(Intent info) {
        // Android calls this when the user removes the app's task, and the service answers by
        // arranging its own restart through a RESTORE intent.
        logger.warn("PelvatixService.onTaskRemoved() --> scheduling restoration of PelvatixService");
        Context applicationContext = this.getApplicationContext();
        Intent restartServiceIntent = MockLocationDetector.createServiceIntent(applicationContext, Action.RESTORE);

        // Request code 1 keeps this PendingIntent apart from the request-code-0 delete intent.
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 2000 ms after now on the elapsed-time clock. ELAPSED_REALTIME does not
        // wake the device, so a sleeping device delivers it only after waking.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, restartServicePendingIntent);
    }

}
