/*
 * Covers starting the SDK and keeping its session against the backend replacement. It checks the
 * first registration, repeated starts that do only what is missing, and rejected or empty
 * credentials. It checks a push registration id given at start, a session the backend forgets, and
 * the base URL, which stops changing once registered. Each test proves what was or was not sent by
 * reading what the backend recorded: registrations, confirmed push tokens and sessions.
 */
package com.pelvatix.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvatix.backend.BackendServer;
import com.pelvatix.sdk.android.datatypes.Bitplace;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends SdkTestCase {

    @Test
    public void firstStartRegistersTheUserAgent() throws Exception {
        assertEquals(15082701L, PelvatixSDK.getBuildNumber());
        PelvatixSDK sdk = startSdk();
        // `startSdk` has already awaited the handler, so the registration has reached the backend.
        assertEquals(1, backend.getRegistrations().size());
        assertNotNull(sdk.getApplicationToken());
        // GCM registration and the advertising id come first and travel with the registration.
        JSONObject registration = backend.getRegistrations().get(0);
        assertEquals(sdk.getGCMRegistrationId(), registration.getString("deviceToken"));
        assertFalse(registration.getString("sharedDeviceIdentifier").isEmpty());
        assertEquals("1.0", registration.getString("uaReleaseID"));
        assertTrue(sdk.getApplicationToken().startsWith("app-"));
        assertFalse(PelvatixPreferenceStore.getInstance(application).getSessionAccessToken().isEmpty());
        assertEquals(PelvatixSDK.SessionState.ESTABLISHED, PelvatixSDK.getInstance().getSessionState());
    }

    @Test
    public void nextStartFetchesTheApplicationTokenOrRegistersWithGcm() {
        Result<Void> first = new Result<>();
        // This overload also takes GCM sender ids, which end up stored in the database.
        PelvatixSDK sdk = PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0",
                Collections.singleton("sender-1"), first);
        assertEquals(0, await(first).code);
        assertTrue(PelvatixDatabaseOpenHelper.instance(application).getGcmSenderIds().contains("sender-1"));
        String applicationToken = sdk.getApplicationToken();
        String gcmId = sdk.getGCMRegistrationId();

        // Everything in place: success at once, nothing sent.
        Result<Void> again = new Result<>();
        PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0", again);
        // There is no await: `done` is already true, so with everything present the handler runs
        // before `start` returns.
        assertTrue(again.done);
        assertEquals(0, again.code);

        // No application token: it is fetched with the session.
        PelvatixPreferenceStore.getInstance(application).setPelvatixApplicationToken("");
        Result<Void> tokenFetch = new Result<>();
        PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0", tokenFetch);
        assertEquals(0, await(tokenFetch).code);
        // The token fetched is the same one, so no new application token was made.
        assertEquals(applicationToken, sdk.getApplicationToken());

        // No GCM registration id: GCM registration and its confirmation to the backend.
        sdk.clearGCMRegistrationId();
        Result<Void> gcm = new Result<>();
        PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0", gcm);
        assertEquals(0, await(gcm).code);
        assertEquals(gcmId, sdk.getGCMRegistrationId());
        List<String> confirmed = backend.getConfirmedPushTokens();
        // Compares the newest confirmation, since earlier starts may have confirmed tokens too.
        assertEquals(gcmId, confirmed.get(confirmed.size() - 1));
        // Still a single registration after all the repeated starts.
        assertEquals(1, backend.getRegistrations().size());
    }

    @Test
    public void wrongCredentialsFailAndEmptyOnesThrow() {
        Result<Void> wrong = new Result<>();
        PelvatixSDK sdk = PelvatixSDK.start(application, CUSTOMER_ID, "not-the-secret", "1.0", wrong);
        // A wrong secret ends in -1 with no session and nothing registered.
        assertEquals(-1, await(wrong).code);
        assertEquals(PelvatixSDK.SessionState.NOT_ESTABLISHED, sdk.getSessionState());
        assertTrue(backend.getRegistrations().isEmpty());
        try {
            // An empty id and null secret are refused with an exception thrown from `start`, not
            // through the handler.
            PelvatixSDK.start(application, "", null, "1.0", new Result<Void>());
            fail("empty credentials were accepted");
        } catch (InvalidParameterException expected) {
            // CustomerCredentials.validateOrThrow
        }
    }

    @Test
    public void startWithRegistrationIdStoresItAndConfirmsAChangedOne() throws Exception {
        Result<Void> first = new Result<>();
        PelvatixSDK sdk = PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0", "reg-given", first);
        assertEquals(0, await(first).code);
        assertEquals("reg-given", sdk.getGCMRegistrationId());
        assertEquals("reg-given", backend.getRegistrations().get(0).getString("deviceToken"));
        // A registration id given at start travels in the registration, so no separate
        // confirmation is sent.
        assertTrue(backend.getConfirmedPushTokens().isEmpty());

        Result<Void> second = new Result<>();
        PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0", "reg-changed", second);
        assertEquals(0, await(second).code);
        // The changed id is confirmed with a separate request, which may arrive after the handler,
        // so the test waits for it.
        host.runUntil(() -> backend.getConfirmedPushTokens().contains("reg-changed"));
        assertEquals("reg-changed", sdk.getGCMRegistrationId());
        assertEquals(1, backend.getRegistrations().size());
    }

    @Test
    public void unknownSessionMakesTheSdkRegisterAgainAndRetry() throws Exception {
        // Overload with no handler; the test polls the stored session token instead.
        PelvatixSDK sdk = PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0");
        PelvatixPreferenceStore store = PelvatixPreferenceStore.getInstance(application);
        host.runUntil(() -> !store.getSessionAccessToken().isEmpty());
        String session = store.getSessionAccessToken();
        // The backend forgets every session, so the next request with the stored token is refused.
        backend.dropSessions();

        Result<Bitplace> fetched = new Result<>();
        sdk.fetchBitplace(102, fetched);
        // The fetch still succeeds: the SDK registers again, gets a new session and repeats the
        // request.
        assertEquals(0, await(fetched).code);
        assertEquals("Fernsehturm", fetched.value.getName());
        assertEquals(2, backend.getRegistrations().size());
        // The second registration carries the uaInstanceID of the first, so the same user agent
        // continues.
        assertEquals("ua-1", backend.getRegistrations().get(1).getString("uaInstanceID"));
        assertFalse(session.equals(store.getSessionAccessToken()));
    }

    @Test
    public void alternativeBaseUrlReceivesTheRequestsUntilRegistered() throws Exception {
        BackendServer other = BackendServer.start(0);
        try {
            // `true`: before any registration a new base URL is accepted.
            assertTrue(BaseAPIURLSetInterface.setAlternativeBaseAPIURL(application, other.getBaseUrl()));
            PelvatixSDK sdk = startSdk();
            assertEquals(1, other.getRegistrations().size());
            assertTrue(backend.getRegistrations().isEmpty());
            // Once registered the URL is kept.
            assertFalse(BaseAPIURLSetInterface.setAlternativeBaseAPIURL(application, backend.getBaseUrl()));
            assertFalse(BaseAPIURLSetInterface.restoreBaseAPIURL(application));
            Result<Bitplace> fetched = new Result<>();
            sdk.fetchBitplace(103, fetched);
            // The fetch succeeds, so requests still go to the kept server.
            assertEquals(0, await(fetched).code);
        } finally {
            other.stop();
        }
    }

    @Test
    public void restoredBaseUrlIsTheDefaultBackendWhichIsNotReachableHere() {
        // Restoring the default is allowed before registration, and start then fails because that
        // backend cannot be reached from the test.
        assertTrue(BaseAPIURLSetInterface.restoreBaseAPIURL(application));
        Result<Void> started = new Result<>();
        PelvatixSDK sdk = PelvatixSDK.start(application, CUSTOMER_ID, CUSTOMER_SECRET, "1.0", started);
        assertEquals(-1, await(started).code);
        assertTrue(backend.getRegistrations().isEmpty());
        assertEquals(PelvatixSDK.SessionState.NOT_ESTABLISHED, sdk.getSessionState());
    }

    @Test
    public void gcmRegistrationIdIsStoredAndConfirmedToTheBackend() {
        PelvatixSDK sdk = startSdk();
        sdk.setGCMRegistrationId("token-A");
        assertEquals("token-A", sdk.getGCMRegistrationId());
        host.runUntil(() -> backend.getConfirmedPushTokens().contains("token-A"));

        sdk.clearGCMRegistrationId();
        assertEquals("", sdk.getGCMRegistrationId());
        // Clearing confirms an empty token, which the backend records as "".
        host.runUntil(() -> backend.getConfirmedPushTokens().contains(""));
        // The sender id is compared as it stands in the SDK.
        assertEquals("YOUR_GCM_SENDER_ID", PelvatixSDK.getGCMSenderId());
    }
}
