/*
 * A stored login session that reuses the AuthPrint fields and maps them onto short Firebase
 * Realtime Database keys. A session is built in one of three ways: the no-argument constructor for
 * database mapping, fromJson for a saved JSON record, or fromCookies after a login, which folds
 * the response cookies into an existing AuthPrint. The device is excluded from database mapping,
 * so callers attach it separately, as fromJson does.
 */
package com.ralnovik.lottogram.domain;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.IgnoreExtraProperties;
import com.ralnovik.instagramapi.gson.SimpleJsonDeserializer;

import app.api.client.model.Device;
import app.api.request.ApiClient.AuthPrint;
import app.api.client.util.CookieUtils;

import okhttp3.Cookie;

import java.io.Serializable;
import java.util.Collection;

@IgnoreExtraProperties
public class AccountSession extends AuthPrint implements Serializable {

    /**
     * No-argument constructor required by the database and JSON mappers; fields start unset and
     * are filled through the setters.
     */
    public AccountSession() {
        super(null, null);
    }

    /**
     * Parses the saved JSON into a session, then attaches the given device, because the device is
     * not part of the stored record.
     */
    public static AccountSession fromJson(String json, Device device) {
        AccountSession session = SimpleJsonDeserializer.getInstance().parse(json, AccountSession.class);
        session.setDevice(device);
        return session;
    }

    /**
     * Builds a session from an earlier AuthPrint plus the cookies of a response, copying the other
     * fields from authPrint and storing the cookies as one joined string.
     */
    public static AccountSession fromCookies(AuthPrint authPrint, Collection<Cookie> cookies) {

        // The last cookie named csrftoken wins; if none is present, the token already held by
        // authPrint is kept.
        String token = null;
        for (Cookie c : cookies) {
            if (c.name().equals("csrftoken")) {
                token = c.value();
            }
        }

        // The login timestamp fills both the login and last-login slots, and the rank token starts
        // as null.
        return new AccountSession(authPrint.getUsername(), authPrint.getPassword(), token != null ? token : authPrint.getCrsfToken(), CookieUtils.joinCookies(cookies),
                authPrint.getPhoneId(), authPrint.getGuid(), authPrint.getDeviceId(), authPrint.getAdid(), authPrint.getFacebookToken(), authPrint.getWaterfall(), authPrint.getUserId(), authPrint.getLoginTs(),
                authPrint.getLoginTs(), null, authPrint.getDevice());
    }

    private AccountSession(String username, String password, String token, String cookies, String phoneId, String guid, String deviceId, String adid, String facebookToken, String waterfallid, long userId, long loginTs, long lastLoginTs, String rankToken,
                           Device device) {
        super(username, password, token, cookies, phoneId, guid, deviceId, adid, facebookToken, waterfallid, userId, loginTs, lastLoginTs, rankToken, device);
        // A null username becomes an empty string, so a session built here always has a non-null
        // username for toString.
        if (getUsername() == null) {
            setUsername("");
        }
    }

    @Override
    @PropertyName("crsf")
    public String getCrsfToken() {
        return super.getCrsfToken();
    }

    @Override
    @Exclude
    public Device getDevice() {
        return super.getDevice();
    }

    @Override
    @PropertyName("did")
    public String getDeviceId() {
        return super.getDeviceId();
    }

    @Override
    @PropertyName("ft")
    public String getFacebookToken() {
        return super.getFacebookToken();
    }

    @Override
    @PropertyName("lts")
    public long getLoginTs() {
        return super.getLoginTs();
    }

    @Override
    @PropertyName("pass")
    public String getPassword() {
        return super.getPassword();
    }

    @Override
    @PropertyName("id")
    public long getUserId() {
        return super.getUserId();
    }

    @Override
    @PropertyName("ua")
    public String getUsername() {
        return super.getUsername();
    }

    @Override
    @Exclude
    public String getUuid() {
        return super.getUuid();
    }

    @Override
    @PropertyName("w")
    public String getWaterfall() {
        return super.getWaterfall();
    }

    @Override
    @Exclude
    public boolean isSuspended() {
        return super.isSuspended();
    }

    @Override
    @Exclude
    public boolean isTapLoginReady() {
        return super.isTapLoginReady();
    }

    @Override
    @Exclude
    public void setDevice(Device device) {
        super.setDevice(device);
    }

    @Override
    @PropertyName("did")
    public void setDeviceId(String deviceId) {
        super.setDeviceId(deviceId);
    }

    @Override
    @PropertyName("ft")
    public void setFacebookToken(String facebookToken) {
        super.setFacebookToken(facebookToken);
    }

    @Override
    @PropertyName("pass")
    public void setPassword(String password) {
        super.setPassword(password);
    }

    @Override
    @PropertyName("ua")
    public void setUsername(String username) {
        super.setUsername(username);
    }

    @Override
    @PropertyName("w")
    public void setWaterfall(String waterfall) {
        super.setWaterfall(waterfall);
    }

    /**
     * Shows the account by its username alone.
     */
    @Override
    public String toString() {
        return getUsername();
    }
}
