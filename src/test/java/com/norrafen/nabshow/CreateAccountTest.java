/*
 * Drives account creation through the product's attendee API against the MYS endpoints of
 * StubServer. Each case checks the result, the latest toast, the stored session and how many
 * Authorize calls the server counted. Each create call blocks until its callback arrives, so the
 * calls run strictly one after another. The server's users map and its authorizeCalls counter
 * carry state from one call to the next within a test.
 */
package com.norrafen.nabshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pritelor.core.model.Product;
import com.pritelor.screen.createaccount.field.CreateAccountField;
import com.selbero.azimov.services.Sync;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CreateAccountTest extends AppTestCase {

    private static boolean create(CreateAccountField... fields) {
        // The reference stays null until the callback runs, and await polls for exactly that.
        // await fails the test after ten seconds, so the unboxing on return never meets null.
        AtomicReference<Boolean> result = new AtomicReference<>();
        Product.getInstance().getAttendeeApi().createAttendeeAccount(Arrays.asList(fields), result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * The four-field form most cases use. The server stores the email with password pw, so a
     * second call with the same email meets EMAIL_EXISTS.
     */
    private static boolean create(String email) {
        return create(new CreateAccountField("emailAddress", email), new CreateAccountField("password", "pw"),
                new CreateAccountField("firstName", "Ada"), new CreateAccountField("lastName", "Lee"));
    }

    @Test
    public void aNewAccountIsCreatedThenLoggedInWithOrWithoutItsNames() {
        assertTrue(create("ada@example.com"));
        assertEquals(context.getString(R.string.create_account_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(Sync.getExterUserId());
        assertNotNull(Sync.getUserToken());
        assertEquals("Ada Lee", Sync.getExtPreferences().get("external_user_profile_name", ""));

        // Only email and password are given, so the names are not required for creation to
        // succeed.
        assertTrue(create(new CreateAccountField("emailAddress", "bo@example.com"), new CreateAccountField("password", "pw")));
    }

    @Test
    public void theTokenIsReusedAndRefreshedForAnotherShowOrWhenExpired() {
        assertTrue(create("a@example.com"));
        assertTrue(create("b@example.com"));
        // Two creations under one show code cost a single Authorize call, so the MYS token from
        // the first creation is reused.
        assertEquals(1, server.authorizeCalls.get());

        server.showCode = "OTHER";
        setting("CONFIG_nab_mapyourshow_show_code", "OTHER");
        // The server and the app now share a new show code, so a new token is fetched and the
        // count rises to 2.
        assertTrue(create("c@example.com"));
        assertEquals(2, server.authorizeCalls.get());

        // expireMysTokens sets every stored expiry to 0, so any Users request with an old token
        // gets 401 until the app authorizes again; the count of 3 shows it did.
        server.expireMysTokens();
        assertTrue(create("d@example.com"));
        assertEquals(3, server.authorizeCalls.get());
    }

    @Test
    public void refusedRequestsShowTheirErrorsAndSendNothingWithoutAPassword() {
        setting("CONFIG_nab_mapyourshow_authorization_password", "wrong");
        assertFalse(create("ada@example.com"));
        assertEquals(context.getString(R.string.create_account_error), ShadowToast.getTextOfLatestToast());
        // With a wrong password, Authorize answers 401 every time. The bound of two allows one
        // retry but not a loop.
        assertTrue(server.authorizeCalls.get() <= 2);

        setting("CONFIG_nab_mapyourshow_authorization_password", server.mysPassword);
        assertTrue(create("ada@example.com"));
        // The server's putIfAbsent refuses the repeated email with a 400 carrying EMAIL_EXISTS.
        // With no message configured for that code, the generic create error is shown.
        assertFalse(create("ada@example.com"));
        assertEquals(context.getString(R.string.create_account_error), ShadowToast.getTextOfLatestToast());
        // A setting named HTTP_error_message_ plus the server's error code replaces the toast
        // text.
        setting("HTTP_error_message_EMAIL_EXISTS", "That email has an account");
        assertFalse(create("ada@example.com"));
        assertEquals("That email has an account", ShadowToast.getTextOfLatestToast());

        // The tokens are expired and the count recorded first. If either invalid form reached the
        // server, Authorize would be called again, so the unchanged count and the absent user show
        // both were rejected before any request.
        int calls = server.authorizeCalls.get();
        server.expireMysTokens();
        assertFalse(create(new CreateAccountField("emailAddress", "bo@example.com"), new CreateAccountField("password", "")));
        assertFalse(create(new CreateAccountField("emailAddress", "bo@example.com")));
        assertEquals(context.getString(R.string.generic_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(calls, server.authorizeCalls.get());
        assertFalse(server.users.containsKey("bo@example.com"));
    }
}
