package com.selbero.azimov.services;

import com.selbero.azimov.model.Prefs;

/**
 * The stored tokens and the logged-in external user.
 */
public class Sync
{
    private static final String PREF_EXTERNAL_TOKEN = "external_token";
    private static final String PREF_EXTERNAL_TOKEN_EXPIRE = "external_token_expire";
    private static final String PREF_EXTER_USER_ID = "exter_user_id";
    private static final String PREF_EXTER_TOKEN = "exter_token";
    private static final String PREF_USER_TOKEN = "user_token";

    public static Prefs getExtPreferences()
    {
        return Prefs.getInstance();
    }

    /**
     * @return the token of the external API (MYS)
     */
    public static String getExternalToken()
    {
        return getExtPreferences().get(PREF_EXTERNAL_TOKEN, (String) null);
    }

    public static void setExternalToken(String token)
    {
        getExtPreferences().put(PREF_EXTERNAL_TOKEN, token);
    }

    /**
     * @return when the external token expires, in ms; negative when it never expires
     */
    public static long getExternalTokenExpire()
    {
        return getExtPreferences().get(PREF_EXTERNAL_TOKEN_EXPIRE, -1L);
    }

    public static void setExternalTokenExpireTimeMS(long expireTimeMs)
    {
        getExtPreferences().put(PREF_EXTERNAL_TOKEN_EXPIRE, expireTimeMs);
    }

    /**
     * @return the SSO id of the logged-in external user
     */
    public static String getExterUserId()
    {
        return getExtPreferences().get(PREF_EXTER_USER_ID, (String) null);
    }

    /**
     * @return the SSO token of the logged-in external user
     */
    public static String getExterToken()
    {
        return getExtPreferences().get(PREF_EXTER_TOKEN, (String) null);
    }

    public static void setExterUser(String ssoId, String ssoToken)
    {
        getExtPreferences().put(PREF_EXTER_USER_ID, ssoId);
        getExtPreferences().put(PREF_EXTER_TOKEN, ssoToken);
    }

    /**
     * @return the platform API's token of the signed-in user
     */
    public static String getUserToken()
    {
        return getExtPreferences().get(PREF_USER_TOKEN, (String) null);
    }

    public static void setUserToken(String token)
    {
        getExtPreferences().put(PREF_USER_TOKEN, token);
    }
}
