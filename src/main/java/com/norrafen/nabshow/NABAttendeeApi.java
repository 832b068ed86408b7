/*
 * Handles attendee sign-up and authorization against the show API on top of the base attendee API.
 * createAttendeeAccount turns form fields into a string map, requires an email and password, and
 * posts it through MYSApiRequest so the token is attached or refreshed first. A reply holding one
 * user with a regid counts as success; the user is then logged in with the same credentials and
 * the profile name is saved if the login succeeds. Failures before the login step show an alert
 * and report false to the listener, if one is given.
 */
package com.norrafen.nabshow;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.ebproxy.auth.EBProxyAttendeeApi;
import com.pritelor.screen.createaccount.field.CreateAccountField;
import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.alert.AlertUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class NABAttendeeApi extends EBProxyAttendeeApi {

    private static final String TAG = NABAttendeeApi.class.getSimpleName();

    private final NABHelper mHelper = new NABHelper();

    @Override
    public void authorizeInXomoAPI(@Nullable final OnFinishListener onFinishListener) {
        // Wraps the caller's listener so a failed or null result shows the generic error first;
        // the result itself is passed on unchanged.
        super.authorizeInXomoAPI(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success == null || !success) {
                    mHelper.displayAlert(R.string.generic_error_msg);
                }

                if (onFinishListener != null) {
                    onFinishListener.onFinish(success);
                }
            }
        });
    }

    @Override
    public void createAttendeeAccount(Collection<CreateAccountField> fields, @Nullable OnFinishListener onFinishListener) {
        Map<String, Object> userValues = new HashMap<>();
        for (CreateAccountField field : fields) {
            Object value = field.getValue();
            // Null values are dropped and the rest are stored as their toString, so a key counts
            // as present only when its field has a value.
            if (value != null) {
                userValues.put(field.getKey(), value.toString());
            }
        }

        if (userValues.containsKey("emailAddress") && userValues.containsKey("password")) {
            requestAddUser(userValues, onFinishListener);
        } else {
            // This alert uses the popup's default duration, unlike NABHelper.displayAlert, which
            // sets LONG.
            AlertUtil
                    .getPopupAlert()
                    .text(R.string.generic_error_msg)
                    .show();

            if (onFinishListener != null) {
                onFinishListener.onFinish(false);
            }
        }
    }

    private void requestAddUser(@NonNull final Map<String, Object> userValues, @Nullable final OnFinishListener onFinishListener) {
        final MYSApiRequest request = new MYSApiRequest(mHelper.getCreateAccountUrl());

        request
                .withValues(userValues)
                .withRequestAsJSON()
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean isSuccess, @Nullable JSONArray response) {
                        // Success needs a successful HTTP result, a parsed array and a user with a
                        // regid; every other case goes to the error alert.
                        boolean success = isSuccess && response != null && parseAddUserResult(response);
                        if (success) {
                            mHelper.displayAlert(R.string.create_account_success);
                            loginAfterAccountCreation(userValues, onFinishListener);
                        } else {
                            // The server's error key, if there is one, can replace the
                            // create_account_error text.
                            mHelper.displayErrorAlert(request, response, null, Controller.getContext().getString(R.string.create_account_error));

                            if (onFinishListener != null) {
                                onFinishListener.onFinish(false);
                            }
                        }
                    }
                })
                .startRequest();
    }

    private boolean parseAddUserResult(@NonNull JSONArray result) {
        boolean isValid = false;
        // A reply with zero elements or more than one is rejected without looking inside.
        if (result.length() == 1) {
            try {
                // Valid only when the created user carries a registration id
                result.getJSONObject(0).getJSONObject("users").getInt("regid");
                isValid = true;
            } catch (JSONException e) {
                Log.w(TAG, "parseAddUserResult: JSON exception: " + e.getMessage());
            }
        }
        return isValid;
    }

    private void loginAfterAccountCreation(@NonNull Map<String, Object> userValues, @Nullable final OnFinishListener onFinishListener) {
        // Both keys are present, because createAttendeeAccount checks for them before it calls
        // requestAddUser.
        String username = userValues.get("emailAddress").toString();
        String password = userValues.get("password").toString();
        // firstName and lastName may be missing, as only emailAddress and password are checked
        // before the request; a missing one counts as empty.
        final String firstName = Objects.toString(userValues.get("firstName"), "");
        final String lastName = Objects.toString(userValues.get("lastName"), "");
        // E.g. with both names missing this is a lone space, and the isEmptyOrWhiteSpaces check
        // below decides whether it is saved.
        final String profileName = firstName + " " + lastName;

        mIsTryingLogin = true;

        doLogin(Controller.getContext(), username, password, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // The name is saved only after a successful login, so a failed login leaves any
                // stored name as it was.
                if (success != null && success && !Util.isEmptyOrWhiteSpaces(profileName)) {
                    Sync.getExtPreferences().put("external_user_profile_name", profileName);
                }

                if (onFinishListener != null) {
                    onFinishListener.onFinish(success);
                }
            }
        });
    }
}
