/*
 * Keeps the SDK's persistent settings in one private SharedPreferences file. These cover provided
 * and registered credentials, tokens, the base API URL, the GCM registration ID with the app
 * version it was saved under, monitoring preferences, push notification settings and a push
 * message counter. One lazily created instance holds the application context through a weak
 * reference, and every read and write goes through getSharedPreferences. When that reference has
 * been cleared, most writes are dropped and most reads return defaults, with string reads
 * returning the empty string. Registration state comes from comparing the last provided values
 * with the last registered ones, and that comparison also gates changes to the base URL.
 */
package com.pelvatix.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;

/**
 * Every provider interface here is backed by the same preferences file, so a value written through
 * one is visible through the others.
 */
class PelvatixPreferenceStore implements MonitoringPreferences.PreferencesProvider, PersistentSettings,
        SharedDeviceIdentifierProvider, BaseApiUrlProvider, CredentialProvider, GcmRegistrationIdProvider
{
    private static final Logger logger = DiagnosticsManager.getTextLogger(PelvatixPreferenceStore.class);

    /**
     * synchronized, so concurrent first calls create a single instance. The context passed after
     * the first call is not used.
     */
    static synchronized PelvatixPreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PelvatixPreferenceStore(context);
        }

        return instance;
    }

    private PelvatixPreferenceStore(Context context) {

        // The application context is kept rather than the caller's, and only weakly. It is stored
        // in a static field, so the static helpers read it too.
        contextReference = new WeakReference<Context>(context.getApplicationContext());
    }

    static final long getBuildDate() {
        // Each of the four values is zero-padded to two digits, and the eight-digit string is
        // parsed as a long.
        String formattedDate = String.format("%02d%02d%02d%02d", 15, 8, 27, 1);
        return Long.valueOf(formattedDate);
    }

    //region credential provider implementation
    public final void saveProvidedCredentials(CustomerCredentials providedCredentials, String uaReleaseId) {
        // These are the last values supplied by the caller, and isUARegistrationNeeded compares them
        // with the registered ones. They are saved as three separate commits, not as one write.
        saveString(BP_LAST_PROVIDED_CUSTOMER_ID, providedCredentials.getCustomerId());
        saveString(BP_LAST_PROVIDED_CUSTOMER_SECRET, providedCredentials.getCustomerSecret());
        saveString(BP_LAST_PROVIDED_UA_RELEASE_ID, uaReleaseId);
    }

    /**
     * Writes instanceId under BP_UA_INSTANCE_ID.
     */
    @Override
    public final void saveUAInstanceId(String instanceId) {
        saveString(BP_UA_INSTANCE_ID, instanceId);
    }

    /**
     * Records what was registered. Once these values equal the provided ones,
     * isUARegistrationNeeded returns false.
     */
    @Override
    public final void saveRegisteredCredentials(String uaReleaseId, String customerId) {
        saveString(BP_LAST_REGISTERED_UA_RELEASE_ID, uaReleaseId);
        saveString(LAST_REGISTERED_CUSTOMER_ID, customerId);
    }

    @Override
    public final String getProvidedCustomerId() {
        return getString(BP_LAST_PROVIDED_CUSTOMER_ID);
    }

    @Override
    public final String getProvidedCustomerSecret() {
        return getString(BP_LAST_PROVIDED_CUSTOMER_SECRET);
    }

    @Override
    public final String getProvidedUAReleaseId() {
        return getString(BP_LAST_PROVIDED_UA_RELEASE_ID);
    }

    // True when nothing has been registered yet or the provided credentials differ from the registered ones
    @Override
    public final boolean isUARegistrationNeeded() {
        // Example: with registered r1/c1 and provided r2/c1 this returns true; after
        // saveRegisteredCredentials(r2, c1) it returns false. The secret takes no part in the
        // test.
        return (
                getString(BP_LAST_REGISTERED_UA_RELEASE_ID).equals("") ||
                        getString(LAST_REGISTERED_CUSTOMER_ID).equals("") ||
                        !getString(BP_LAST_REGISTERED_UA_RELEASE_ID).equals(getString(BP_LAST_PROVIDED_UA_RELEASE_ID)) ||
                        !getString(LAST_REGISTERED_CUSTOMER_ID).equals(getString(BP_LAST_PROVIDED_CUSTOMER_ID))
        );
    }
    //endregion

    //region session access token provider implementation
    @Override
    public final String getSessionAccessToken() {
        // Empty string when no token was stored.
        return getString(BP_SESSION_ACCESS_TOKEN);
    }

    @Override
    public final void setSessionAccessToken(String newToken) {
        // Overwrites any previous token. Saving an empty string makes getSessionAccessToken return
        // empty, as if none had been stored.
        saveString(BP_SESSION_ACCESS_TOKEN, newToken);
    }
    //endregion

    //region application token provider implementation
    @Override
    public final boolean isRegistered() {
        // Registered means the stored application token is non-empty, so
        // setPelvatixApplicationToken("") makes this false.
        return !getString(BP_PELVATIX_APPLICATION_TOKEN).equals("");
    }

    @Override
    public final String getPelvatixApplicationToken() {
        return getString(BP_PELVATIX_APPLICATION_TOKEN);
    }

    @Override
    public final void setPelvatixApplicationToken(String token) {
        saveString(BP_PELVATIX_APPLICATION_TOKEN, token);
    }
    //endregion

    //region location tracking active setter & getter
    final void setLocationTrackingActive(boolean active) {
        // The write is dropped silently when the context is gone, and isLocationTrackingActive
        // then reports false.
        SharedPreferences prefs = this.getSharedPreferences();

        if (prefs != null) {
            prefs.edit().putBoolean(BP_IS_LOCATION_TRACKING_ACTIVE, active).commit();
        }
    }

    final boolean isLocationTrackingActive() {
        SharedPreferences prefs = this.getSharedPreferences();

        if (prefs != null) {
            return prefs.getBoolean(BP_IS_LOCATION_TRACKING_ACTIVE, false);
        }

        return false;
    }
    //endregion

    //region private members
    private static PelvatixPreferenceStore instance;
    /**
     * Static, so it is set by the single constructor call and read by the static getContext and
     * getAppVersionCode.
     */
    private static WeakReference<Context> contextReference;

    /**
     * These constants are the stored preference keys, so renaming a value loses what devices
     * already saved under the old key.
     */
    private static final String LAST_REGISTERED_CUSTOMER_ID = "LAST_REGISTERED_CUSTOMER_ID";

    private static final String BP_IS_LOCATION_TRACKING_ACTIVE = "BP_IS_LOCATION_TRACKING_ACTIVE";
    private static final String BP_UA_INSTANCE_ID = "BP_UA_INSTANCE_ID";
    private static final String BP_SESSION_ACCESS_TOKEN = "BP_SESSION_ACCESS_TOKEN";
    private static final String BP_PELVATIX_APPLICATION_TOKEN = "BP_PELVATIX_APPLICATION_TOKEN";
    private static final String BP_LAST_PROVIDED_CUSTOMER_ID = "BP_LAST_PROVIDED_CUSTOMER_ID";
    private static final String BP_LAST_PROVIDED_CUSTOMER_SECRET = "BP_LAST_PROVIDED_CUSTOMER_SECRET";
    private static final String BP_LAST_PROVIDED_UA_RELEASE_ID = "BP_LAST_PROVIDED_UA_RELEASE_ID";
    private static final String BP_LAST_REGISTERED_UA_RELEASE_ID = "BP_LAST_REGISTERED_UA_RELEASE_ID";
    private static final String UI_NOTIFICATION_PUSH_MESSAGE_ENABLED_KEY = "UI_NOTIFICATION_PUSH_MESSAGE_ENABLED_KEY";
    private static final String UI_NOTIFICATION_PUSH_MESSAGE_ICON_KEY = "UI_NOTIFICATION_PUSH_MESSAGE_ICON_KEY";
    private static final String UI_NOTIFICATION_PUSH_MESSAGE_ON_CLICK_ACTION_KEY = "UI_NOTIFICATION_PUSH_MESSAGE_ON_CLICK_ACTION_KEY";
    private static final String UI_NOTIFICATION_PUSH_MESSAGE_TITLE_KEY = "UI_NOTIFICATION_PUSH_MESSAGE_TITLE_KEY";
    private static final String UI_NOTIFICATION_PUSH_MESSAGE_TEXT_KEY = "UI_NOTIFICATION_PUSH_MESSAGE_TEXT_KEY";
    /**
     * Name of the preferences file that holds every key in this class.
     */
    private static final String BP_SHARED_PREFERENCES = "BP_SHARED_PREFERENCES";
    private static final String BP_RECEIVED_PUSH_MESSAGES_COUNTER = "BP_RECEIVED_PUSH_MESSAGES_COUNTER";

    /**
     * A string representing preference name containing the registration ID for GCM.
     */
    private static final String GCM_REGISTRATION_ID = "GCM_REGISTRATION_ID";
    /**
     * A integer representing preference name containing the app version with which GCM registration ID was created.
     */
    private static final String GCM_REGISTERED_APP_VERSION = "GCM_REGISTERED_APP_VERSION";
    /**
     * A boolean representing preference name containing info whether the user provides GCM registration ID.
     */
    private static final String USER_PROVIDES_GCM_REGISTRATION_ID = "USER_PROVIDES_GCM_REGISTRATION_ID";

    /**
     * Keys for the seven int values written together by saveMonitoringPreferences.
     */
    private static final String MONITORING_PREFERENCES_MONITORING_MODE = "MONITORING_PREFERENCES_MONITORING_MODE";
    private static final String MONITORING_PREFERENCES_MONITORING_METHOD = "MONITORING_PREFERENCES_MONITORING_METHOD";
    private static final String MONITORING_PREFERENCES_MOCK_LOCATIONS_POLICY = "MONITORING_PREFERENCES_MOCK_LOCATIONS_POLICY";
    private static final String MONITORING_PREFERENCES_ACTIVITY_DETECTION_UPDATE_INTERVAL_SECONDS = "MONITORING_PREFERENCES_ACTIVITY_DETECTION_UPDATE_INTERVAL_SECONDS";
    private static final String MONITORING_PREFERENCES_PERIOD_BETWEEN_BEACON_SCANS_MILLIS = "MONITORING_PREFERENCES_PERIOD_BETWEEN_BEACON_SCANS_MILLIS";
    private static final String MONITORING_PREFERENCES_BEACON_SCAN_LENGTH = "MONITORING_PREFERENCES_BEACON_SCAN_LENGTH";
    private static final String MONITORING_PREFERENCES_SEND_CELL_INFO_ON_BITPLACE_EVENTS = "MONITORING_PREFERENCES_SEND_CELL_INFO_ON_BITPLACE_EVENTS";

    private static final String BASE_API_URL = "BASE_API_URL";
    //endregion

    private void saveString(String key, String value) {
        // A null prefs means the context was cleared. The value is then not saved, and no error
        // reaches the caller beyond the log line from getContext.
        SharedPreferences prefs = this.getSharedPreferences();

        if (prefs != null) {
            // commit writes synchronously and returns only after the value is stored.
            prefs.edit().putString(key, value).commit();
        }
    }

    private String getString(String key) {
        SharedPreferences prefs = this.getSharedPreferences();

        if (prefs != null) {
            // Missing keys read as the empty string, so callers can call equals on the result
            // without a null check.
            return prefs.getString(key, "");
        }

        return "";
    }

    private static Context getContext() {
        Context context;

        // Returning null here lets every caller treat a collected context as no storage being
        // available.
        if ((context = PelvatixPreferenceStore.contextReference.get()) == null) {
            logger.error("Application context weak reference has been found cleared when trying to access shared preferences");
            return null;
        }

        return context;
    }

    private SharedPreferences getSharedPreferences() {
        Context context;

        if ((context = PelvatixPreferenceStore.getContext()) == null) {
            return null;
        }

        // The file is looked up on each access, so no SharedPreferences object is kept in this
        // class.
        return context.getSharedPreferences(BP_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    //region GCM registration ID
    @Override
    public final boolean isGcmRegistrationNeeded() {
        SharedPreferences prefs = this.getSharedPreferences();
        // When the app supplies its own ID, this store never asks for registration.
        boolean userProvidesRegistrationId = prefs != null ? prefs.getBoolean(USER_PROVIDES_GCM_REGISTRATION_ID, false) : false;

        if (userProvidesRegistrationId) {
            return false;
        }

        // An absent version, or no preferences, reads as -1 and so counts as expired. A stored 12
        // with a current version code of 13 also counts as expired.
        boolean isRegistrationExpired = (getAppVersionCode() != ((prefs = this.getSharedPreferences()) != null ? prefs.getInt(GCM_REGISTERED_APP_VERSION, -1) : -1));

        // Otherwise, registration is needed only when no ID is stored, which reads as the empty
        // string.
        if (isRegistrationExpired || this.getString(GCM_REGISTRATION_ID) == null || this.getString(GCM_REGISTRATION_ID).equals("")) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean saveGcmRegistrationId(String registrationId) {
        // null is stored as the empty string, so both mean no ID in later comparisons.
        String newRegistrationId = registrationId != null ? registrationId : "";

        // Saving the same ID again returns false and leaves the stored version code as it was;
        // only a change returns true.
        if (!newRegistrationId.equals(this.getString(GCM_REGISTRATION_ID))) {
            this.saveString(GCM_REGISTRATION_ID, newRegistrationId);
            // An empty ID keeps no version, so isGcmRegistrationNeeded will report that registration
            // is needed.
            if ("".equals(newRegistrationId)) {
                SharedPreferences prefs = this.getSharedPreferences();
                if (prefs != null) {
                    // Removing the key makes it read back as -1, which isGcmRegistrationNeeded
                    // treats as expired.
                    prefs.edit().remove(GCM_REGISTERED_APP_VERSION).commit();
                }
            } else {
                SharedPreferences prefs = this.getSharedPreferences();
                if (prefs != null) {
                    // The version code is stored alongside the ID, so installing a build with a
                    // different version code makes isGcmRegistrationNeeded return true.
                    int appVersionCode = getAppVersionCode();
                    prefs.edit().putInt(GCM_REGISTERED_APP_VERSION, appVersionCode).commit();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final String getGcmRegistrationId() {
        // Empty string when no ID is stored.
        return this.getString(GCM_REGISTRATION_ID);
    }
    //endregion

    //region base API URL provider implementation
    @Override
    public final boolean setBaseApiUrl(String baseApiUrl) {
        // The URL is stored only while isUARegistrationNeeded holds, that is, while nothing is
        // registered or the provided credentials differ. Otherwise the stored URL is kept and
        // false is returned.
        if (!this.isUARegistrationNeeded()) {
            return false;
        }

        // Example: once credentials are registered and the provided ones match, a new URL is
        // refused. Providing a different customer ID first makes it accepted.
        this.saveString(BASE_API_URL, baseApiUrl);
        return true;
    }

    @Override
    public final boolean restoreDefaultBaseApiUrl() {
        // Same gating as setBaseApiUrl, writing the default base URL.
        return this.setBaseApiUrl("https://api.backend.example/");
    }

    @Override
    public final String getBaseApiUrl() {
        SharedPreferences prefs = this.getSharedPreferences();
        String defaultUrl = "https://api.backend.example/";
        if (prefs != null) {
            // The default is returned both when the context is gone and when no URL was ever
            // stored.
            defaultUrl = prefs.getString(BASE_API_URL, "https://api.backend.example/");
        }
        return defaultUrl;
    }
    //endregion

    //region hold data for GCM token & app version which was used to create registration ID implementation
    final void setUserProvidesGcmRegistrationId(boolean userProvidesGcmRegistrationId) {
        SharedPreferences prefs = this.getSharedPreferences();
        if (prefs != null) {
            // Only written here. While it is true, isGcmRegistrationNeeded returns false whatever
            // ID or version is stored.
            prefs.edit().putBoolean(USER_PROVIDES_GCM_REGISTRATION_ID, userProvidesGcmRegistrationId).commit();
        }
    }
    //endregion

    //region SharedDeviceIdentifierProvider implementation

    @Override
    public final String getDeviceIdentifier() throws SharedDeviceIdentifierProvider.IdentifierNotAvailableException {
        Context context;

        // A cleared context is reported as an unavailable identifier, with a NullPointerException
        // as its cause.
        if ((context = getContext()) == null) {
            throw new SharedDeviceIdentifierProvider.IdentifierNotAvailableException(new NullPointerException("Application context not available"));
        }

        try {
            // Play services states that getAdvertisingIdInfo must not be called on the main
            // thread, so callers need a background thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.getId();
        } catch (Exception e) {
            // Unchecked exceptions are rethrown wrapped in a new RuntimeException; every checked
            // one becomes IdentifierNotAvailableException.
            if (e instanceof RuntimeException) {
                throw new RuntimeException(e);
            } else {
                throw new SharedDeviceIdentifierProvider.IdentifierNotAvailableException(e);
            }
        }
    }
    //endregion

    //region data to store MonitoringPreferences object implementation
    final void saveMonitoringPreferences(MonitoringPreferences monitoringPreferences) {
        SharedPreferences prefs = this.getSharedPreferences();
        if (prefs != null) {
            // One editor and one commit, so all seven values are written together.
            prefs.edit().
                    putInt(MONITORING_PREFERENCES_MONITORING_MODE, monitoringPreferences.getMonitoringMode()).
                    putInt(MONITORING_PREFERENCES_MONITORING_METHOD, monitoringPreferences.getGeoPelvatixMonitoringMethod()).
                    putInt(MONITORING_PREFERENCES_MOCK_LOCATIONS_POLICY, monitoringPreferences.getMockLocationsPolicy()).
                    putInt(MONITORING_PREFERENCES_ACTIVITY_DETECTION_UPDATE_INTERVAL_SECONDS, monitoringPreferences.getActivityDetectionUpdateIntervalSeconds()).
                    putInt(MONITORING_PREFERENCES_PERIOD_BETWEEN_BEACON_SCANS_MILLIS, monitoringPreferences.getPeriodBetweenBeaconScansMillis()).
                    putInt(MONITORING_PREFERENCES_BEACON_SCAN_LENGTH, monitoringPreferences.getBeaconScanLengthMillis()).
                    putInt(MONITORING_PREFERENCES_SEND_CELL_INFO_ON_BITPLACE_EVENTS, monitoringPreferences.getSendCellInfoOnBitplaceEvents()).
                    commit();
        }
    }

    @Override
    public final MonitoringPreferences getPreferences() {
        // The builder's own getters supply the defaults, so any key never saved keeps the builder
        // default.
        MonitoringPreferences.Builder monitoringPreferencesBuilder = new MonitoringPreferences.Builder();

        SharedPreferences prefs = this.getSharedPreferences();
        if (prefs == null) {
            // Without preferences, every field is the builder default.
            return monitoringPreferencesBuilder.build();
        }

        monitoringPreferencesBuilder.
                setMonitoringMode(prefs.getInt(MONITORING_PREFERENCES_MONITORING_MODE, monitoringPreferencesBuilder.getMonitoringMode())).
                setGeoPelvatixMonitoringMethod(prefs.getInt(MONITORING_PREFERENCES_MONITORING_METHOD, monitoringPreferencesBuilder.getGeoPelvatixMonitoringMethod())).
                setMockLocationsPolicy(prefs.getInt(MONITORING_PREFERENCES_MOCK_LOCATIONS_POLICY, monitoringPreferencesBuilder.getMockLocationsPolicy())).
                setActivityDetectionUpdateIntervalSeconds(prefs.getInt(MONITORING_PREFERENCES_ACTIVITY_DETECTION_UPDATE_INTERVAL_SECONDS, monitoringPreferencesBuilder.getActivityDetectionUpdateIntervalSeconds())).
                setPeriodBetweenBeaconScansMillis(prefs.getInt(MONITORING_PREFERENCES_PERIOD_BETWEEN_BEACON_SCANS_MILLIS, monitoringPreferencesBuilder.getPeriodBetweenBeaconScansMillis())).
                setBeaconScanLengthMillis(prefs.getInt(MONITORING_PREFERENCES_BEACON_SCAN_LENGTH, monitoringPreferencesBuilder.getBeaconScanLengthMillis())).
                setSendCellInfoOnBitplaceEvents(prefs.getInt(MONITORING_PREFERENCES_SEND_CELL_INFO_ON_BITPLACE_EVENTS, monitoringPreferencesBuilder.getSendCellInfoOnBitplaceEvents()));

        return monitoringPreferencesBuilder.build();
    }
    //endregion

    //region UI notification settings
    static final class PushNotificationSettings {
        /**
         * These initial values match the defaults getPushNotificationSettings uses for missing
         * keys.
         */
        boolean enabled = false;
        int notificationIcon = 0;
        String onClickActivityAction = null;
        int notificationTitle = 0;
        int notificationText = 0;
    }

    final void savePushNotificationSettings(PushNotificationSettings pushNotificationSettings) {
        SharedPreferences prefs = this.getSharedPreferences();
        // All five values go in one commit. A null action is passed to putString, which Android
        // treats as removing the key, so it then reads back as null.
        prefs.edit().putBoolean(UI_NOTIFICATION_PUSH_MESSAGE_ENABLED_KEY, pushNotificationSettings.enabled).
                putInt(UI_NOTIFICATION_PUSH_MESSAGE_ICON_KEY, pushNotificationSettings.notificationIcon).
                putString(UI_NOTIFICATION_PUSH_MESSAGE_ON_CLICK_ACTION_KEY, pushNotificationSettings.onClickActivityAction).
                putInt(UI_NOTIFICATION_PUSH_MESSAGE_TITLE_KEY, pushNotificationSettings.notificationTitle).
                putInt(UI_NOTIFICATION_PUSH_MESSAGE_TEXT_KEY, pushNotificationSettings.notificationText).
                commit();
    }

    final PushNotificationSettings getPushNotificationSettings() {
        PushNotificationSettings pushNotificationSettings = new PushNotificationSettings();
        SharedPreferences prefs = this.getSharedPreferences();

        pushNotificationSettings.enabled = prefs.getBoolean(UI_NOTIFICATION_PUSH_MESSAGE_ENABLED_KEY, false);
        pushNotificationSettings.notificationIcon = prefs.getInt(UI_NOTIFICATION_PUSH_MESSAGE_ICON_KEY, 0);
        // Default null, matching a key removed after a null action was saved.
        pushNotificationSettings.onClickActivityAction = prefs.getString(UI_NOTIFICATION_PUSH_MESSAGE_ON_CLICK_ACTION_KEY, null);
        pushNotificationSettings.notificationTitle = prefs.getInt(UI_NOTIFICATION_PUSH_MESSAGE_TITLE_KEY, 0);
        pushNotificationSettings.notificationText = prefs.getInt(UI_NOTIFICATION_PUSH_MESSAGE_TEXT_KEY, 0);

        return pushNotificationSettings;
    }
    //endregion

    final void incrementPushMessagesCounter() {
        SharedPreferences prefs = this.getSharedPreferences();
        if (prefs != null) {
            // Reads the stored count and writes one more, so 4 becomes 5. A missing counter starts
            // from 0, so the first message stores 1.
            prefs.edit().putInt(BP_RECEIVED_PUSH_MESSAGES_COUNTER, getPushMessagesCounter() + 1).commit();
        }
    }

    final int getPushMessagesCounter() {
        SharedPreferences prefs = this.getSharedPreferences();
        if (prefs != null) {
            // 0 when never incremented or when the context is gone.
            return prefs.getInt(BP_RECEIVED_PUSH_MESSAGES_COUNTER, 0);
        }

        return 0;
    }

    /**
     * Version code of this app's own package from PackageManager. A NameNotFoundException becomes
     * an unchecked RuntimeException carrying its text.
     */
    private static int getAppVersionCode() {
        try {
            Context context = contextReference.get();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
