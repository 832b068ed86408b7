/*
 * Tests login through the product's attendee API: the EB proxy's auth answer, then platform
 * sign-in with the SSO pair it returns. Each case checks the stored ids and tokens, or the toast
 * for each kind of failure. login() is also reused by FavoriteSyncTest to set up a logged-in user.
 */
package com.norrafen.nabshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.pritelor.config.SEMANTICS;
import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.services.Sync;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    /** Logs in through the product's attendee API; true when the listener got true on the main thread. */
    static boolean login(String user, String password) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        Product.getInstance().getAttendeeApi().doLogin(Controller.getContext(), user, password,
                success -> result.set(success && Looper.myLooper() == Looper.getMainLooper()));
        await(() -> result.get() != null);
        // await fails the test on timeout, so result is set whenever this line runs.
        return result.get();
    }

    @Test
    public void aKnownUserLogsInThroughTheProxyAndSignsInToThePlatform() {
        server.users.put("ada@example.com", "pw");
        // The proxy issues an SSO id and token for the known pair. Because AppTestCase sets
        // ssoPrefix to "eb:", the platform accepts the id with that prefix.
        assertTrue(login("ada@example.com", "pw"));
        assertNotNull(Sync.getExterUserId());
        assertNotNull(Sync.getExterToken());
        assertNotNull(Sync.getUserToken());
    }

    @Test
    public void aRefusedLoginShowsTheConfiguredMessageOrTheGenericOne() {
        server.users.put("ada@example.com", "pw");
        // A wrong password gets error_code 1001 from the proxy with status 200. With no
        // HTTP_error_message_1001 setting, the generic login message shows.
        assertFalse(login("ada@example.com", "wrong"));
        assertNull(Sync.getExterUserId());
        assertEquals(SEMANTICS.loginErrorGenericMessage(), ShadowToast.getTextOfLatestToast());

        // A setting named HTTP_error_message_ plus the error code replaces the toast text.
        setting("HTTP_error_message_1001", "Check your password");
        assertFalse(login("ada@example.com", "wrong"));
        assertEquals("Check your password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlatformRefusalShowsTheGenericError() {
        server.users.put("ada@example.com", "pw");
        // The server expects "eb:" before the SSO id, so with this prefix the platform answers 401
        // even though the proxy login succeeded. The user token stays null.
        setting("CONFIG_sso_prefix", "other:");
        assertFalse(login("ada@example.com", "pw"));
        assertNull(Sync.getUserToken());
        assertEquals(context.getString(R.string.generic_error_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableProxyOrAnAnswerWithoutDataFailsWithTheGenericLoginMessage() throws Exception {
        server.stop();
        assertFalse(login("ada@example.com", "pw"));
        assertEquals(SEMANTICS.loginErrorGenericMessage(), ShadowToast.getTextOfLatestToast());

        // A second server, on a free loopback port, answers every request with error_code 0 but no
        // data.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = "{\"request_id\":\"r1\",\"error_code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        setting("API_EB_proxy_host", "http://127.0.0.1:" + proxy.getAddress().getPort());
        // Reset so that the toast checked below must come from this login, not the previous one.
        ShadowToast.reset();
        assertFalse(login("ada@example.com", "pw"));
        assertEquals(SEMANTICS.loginErrorGenericMessage(), ShadowToast.getTextOfLatestToast());
        assertNull(Sync.getExterUserId());
        proxy.stop(0);
    }
}
