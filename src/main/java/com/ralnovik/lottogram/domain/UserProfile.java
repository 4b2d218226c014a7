package com.ralnovik.lottogram.domain;

import android.location.Address;
import android.location.Geocoder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.IgnoreExtraProperties;
import com.ralnovik.lottogram.app.App;

import app.media.DeviceIntegrity;
import app.util.Background;
import app.api.request.ApiClient;
import app.api.model.ProfileData;
import app.core.util.text.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The PropertyName keys are the stored field names, so renaming one changes where the value is
 * read and written. Members marked Exclude are not stored.
 */
@IgnoreExtraProperties
public class UserProfile {
    @IgnoreExtraProperties
    public static class InstagramUser implements Serializable {
        private Set<String> emails;
        private int followers;
        private int following;
        private int media;
        private String name;
        private long userid = -1L;
        private String username;
        private String bio;
        private String phone;
        private String openingMessage;
        private String profilePicUrl;

        InstagramUser() {
            // Starts with the account names cached on the device. userid stays -1 until a profile
            // is applied.
            this.emails = new HashSet<>(App.getCachedAccountNames());
            this.username = "";
            this.name = "";
            this.bio = "";
        }

        @Exclude
        public void addEmail(String email) {
            this.emails.add(email);
        }

        @Exclude
        public void updateFromProfile(ProfileData profile) {
            this.username = profile.getUsername();
            this.name = profile.getName();
            // Null, blank and @devnull addresses are skipped. Others are stored lower-case, so
            // case variants of one address are kept only once.
            if (!(profile.getEmail() == null || profile.getEmail().trim().equals("") || profile.getEmail().contains("@devnull"))) {
                if (!this.emails.contains(profile.getEmail().toLowerCase())) {
                    this.emails.add(profile.getEmail().toLowerCase());
                }
            }
            this.followers = profile.getFollowers();
            this.following = profile.getFollowing();
            this.media = profile.getMediaCount();
            this.userid = profile.getUserId();
            this.bio = profile.getBio();
            this.profilePicUrl = profile.getProfilePicUrl();
            // Prefix and number are joined by one space, e.g. prefix 44 and number 123 give "44
            // 123".
            this.phone = profile.getPhonePrefix() + " " + profile.getPhoneNumber();
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof InstagramUser) && ((InstagramUser) obj).userid == this.userid;
        }

        @PropertyName("bio")
        public String getBio() {
            return this.bio;
        }

        /**
         * Returns a copy, so changes to the list do not reach the stored set.
         */
        public List<String> getEmails() {
            return new ArrayList<>(this.emails);
        }

        @PropertyName("r")
        public int getFollowers() {
            return this.followers;
        }

        @PropertyName("d")
        public int getFollowing() {
            return this.following;
        }

        @PropertyName("m")
        public int getMedia() {
            return this.media;
        }

        public String getName() {
            return this.name;
        }

        @PropertyName("om")
        public String getOpeningMessage() {
            return this.openingMessage;
        }

        public String getPhone() {
            return this.phone;
        }

        @PropertyName("ppurl")
        public String getProfilePicUrl() {
            return this.profilePicUrl;
        }

        @PropertyName("id")
        public long getUserid() {
            return this.userid;
        }

        @PropertyName("u")
        public String getUsername() {
            return this.username;
        }

        @Override
        public int hashCode() {
            return Long.valueOf(this.userid).hashCode();
        }

        @PropertyName("bio")
        public void setBio(String bio) {
            this.bio = bio;
        }

        @PropertyName("r")
        public void setFollowers(int followers) {
            this.followers = followers;
        }

        @PropertyName("d")
        public void setFollowing(int following) {
            this.following = following;
        }

        @PropertyName("m")
        public void setMedia(int media) {
            this.media = media;
        }

        public void setName(String name) {
            this.name = name;
        }

        @PropertyName("om")
        public void setOpeningMessage(String openingMessage) {
            this.openingMessage = openingMessage;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        @PropertyName("id")
        public void setUserid(long userid) {
            this.userid = userid;
        }

        @PropertyName("u")
        public void setUsername(String username) {
            this.username = username;
        }
    }


    private ApiClient api;
    private AccountSession auth;
    private Map<String, Object> facebook;
    private final long lastAppUseTimestamp;
    private final Map<String, Object> location;
    private final InstagramUser instagramUser;
    private String ref;
    private transient boolean newUser;
    private final Set<Long> seenIds;
    private PurchaseInfo premiumStats;
    private final transient boolean premiumActive;
    private transient boolean synchronizationDone;
    private transient int version;

    /**
     * Location starts as a placeholder. Loading and mock_location are set, country comes from the
     * default locale in upper case, and area is all until an address is resolved.
     */
    public UserProfile() {
        this.facebook = new HashMap<>();
        // Final with no setter, so it is always the time this object was constructed.
        this.lastAppUseTimestamp = System.currentTimeMillis();
        // Synchronized: the address lookup fills it on a background thread.
        this.location = Collections.synchronizedMap(new HashMap<>());
        this.location.put("loading", true);
        this.location.put("country", Locale.getDefault().getCountry().toUpperCase());
        this.location.put("lang", Locale.getDefault().getLanguage());
        this.location.put("area", "all");
        this.location.put("mock_location", true);
        this.seenIds = new HashSet<>();
        this.premiumStats = new PurchaseInfo();
        // Read once from a fresh PurchaseInfo. A later setPremiumStats does not change it, and
        // isPremiumReady returns this value.
        this.premiumActive = this.premiumStats.isValid();
        this.instagramUser = new InstagramUser();
        this.ref = "none";
    }

    @Exclude
    private void storeBasicGps(double lat, double longitude, double accuracy) {
        FirebaseCrashlytics.getInstance().log("load basic GPS");
        this.location.put("lat", lat);
        this.location.put("lon", longitude);
        this.location.put("acc", accuracy);
    }

    private void resolveAddress(double lat, double lon, double accuracy, Geocoder geocoder) {
        int i;
        try {
            storeBasicGps(lat, lon, accuracy);
            FirebaseCrashlytics.getInstance().log("get user address");
            // Asks for up to seven candidate addresses for the coordinates.
            List<Address> locations = geocoder.getFromLocation(lat, lon, 7);
            // first address with a usable country code; if there is none the lookup past the end fails
            i = 0;
            while (true) {
                if (i >= locations.size()) {
                    break;
                } else if (locations.get(i).getCountryCode() != null && !locations.get(i).getCountryCode().toLowerCase().trim().equals("null")) {
                    if (!locations.get(i).getCountryCode().trim().equals("")) {
                        break;
                    }
                }
                i++;
            }
            this.location.put("country", locations.get(i).getCountryCode());
            this.location.put("area", locations.get(i).getAdminArea());
            this.location.put("subArea", locations.get(i).getSubAdminArea());
            this.location.put("local", locations.get(i).getLocality());
            // A missing or blank area is refilled from the admin areas of the addresses in turn,
            // starting with the first.
            for (i = 0; (this.location.get("area") == null || ((String) this.location.get("area")).trim().isEmpty() || "null".equals(this.location.get("area"))) && i < locations.size(); i++) {
                this.location.put("area", locations.get(i).getAdminArea());
            }
            // subArea ends as the first non-null sub-admin area among the addresses. The next loop
            // does the same for local.
            for (i = 0; i < locations.size(); i++) {
                if (this.location.get("subArea") == null && i < locations.size()) {
                    this.location.put("subArea", locations.get(i).getSubAdminArea());
                }
            }
            for (i = 0; i < locations.size(); i++) {
                if (this.location.get("local") == null && i < locations.size()) {
                    this.location.put("local", locations.get(i).getLocality());
                }
            }
            FirebaseCrashlytics.getInstance().log("full loaded gps details");
            // Country and area are normalized here and cased again after the try, so the stored
            // values are an upper-case country and a lower-case area.
            this.location.put("country", StringUtils.normalize(getCountry()).toUpperCase());
            this.location.put("area", StringUtils.normalize(getArea()).toLowerCase());
            // Dropping mock_location marks the address as resolved, so later loadLocation calls do
            // nothing.
            this.location.remove("mock_location");
            if (this.location.get("area") == null || ((String) this.location.get("area")).trim().isEmpty() || "null".equals(this.location.get("area"))) {
                this.location.put("area", "all");
            }
            if (this.location.get("country") == null || ((String) this.location.get("country")).trim().isEmpty() || "null".equals(this.location.get("country"))) {
                this.location.put("country", Locale.getDefault().getCountry());
            }
        } catch (IndexOutOfBoundsException | NullPointerException npe) {
            // Reached when no address qualifies or a needed field is null. Area falls back to all
            // and country to the device locale's country.
            FirebaseCrashlytics.getInstance().log("couldn't find address for lat:" + lat + " lon: " + lon);
            if (this.location.get("area") == null || ((String) this.location.get("area")).trim().isEmpty() || "null".equals(this.location.get("area"))) {
                this.location.put("area", "all");
            }
            if (this.location.get("country") == null || ((String) this.location.get("country")).trim().isEmpty() || "null".equals(this.location.get("country"))) {
                this.location.put("country", Locale.getDefault().getCountry());
            }
        } catch (IOException ioe) {
            FirebaseCrashlytics.getInstance().log("error on get user location: " + ioe.getMessage());
            if (this.location.get("area") == null || ((String) this.location.get("area")).trim().isEmpty() || "null".equals(this.location.get("area"))) {
                this.location.put("area", "all");
            }
            if (this.location.get("country") == null || ((String) this.location.get("country")).trim().isEmpty() || "null".equals(this.location.get("country"))) {
                this.location.put("country", Locale.getDefault().getCountry());
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().log("error on get user location: " + ex.getMessage());
            // Messages containing grpc are only logged and are not recorded as non-fatal
            // exceptions.
            if (ex.getMessage() == null || !ex.getMessage().contains("grpc")) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            if (this.location.get("area") == null || ((String) this.location.get("area")).trim().isEmpty() || "null".equals(this.location.get("area"))) {
                this.location.put("area", "all");
            }
            if (this.location.get("country") == null || ((String) this.location.get("country")).trim().isEmpty() || "null".equals(this.location.get("country"))) {
                this.location.put("country", Locale.getDefault().getCountry());
            }
        } catch (Throwable th) {
            // Even when an unhandled error escapes, area and country get their fallbacks and
            // casing, and the loading flags are cleared before rethrowing, so isLocationReady
            // still turns true.
            if (this.location.get("area") == null || ((String) this.location.get("area")).trim().isEmpty() || "null".equals(this.location.get("area"))) {
                this.location.put("area", "all");
            }
            if (this.location.get("country") == null || ((String) this.location.get("country")).trim().isEmpty() || "null".equals(this.location.get("country"))) {
                this.location.put("country", Locale.getDefault().getCountry());
            }
            this.location.put("area", ((String) this.location.get("area")).toLowerCase());
            this.location.put("country", ((String) this.location.get("country")).toUpperCase());
            this.location.remove("loading");
            this.location.remove("loading_address");
            throw th;
        }
        // Shared tail for the normal path and the handled catches: area ends lower-case, country
        // ends upper-case, and clearing loading makes isLocationReady true.
        this.location.put("area", ((String) this.location.get("area")).toLowerCase());
        this.location.put("country", ((String) this.location.get("country")).toUpperCase());
        this.location.remove("loading");
        this.location.remove("loading_address");
    }

    @Exclude
    public boolean addSeenId(long id) {
        // Returns false when the id was already recorded.
        return this.seenIds.add(id);
    }

    @Exclude
    public boolean hasSeenId(long id) {
        return this.seenIds.contains(id);
    }

    @Exclude
    public boolean isPremiumReady(String game, int drawId, char debugHash, Object salt) {
        int maxWaitTime = 0;
        char n = debugHash;
        char toSkip = (char) Math.min((game != null ? drawId : drawId + 1) % Math.abs(n), 20);
        // empty counting loop; the result is always the premium state read at construction
        while (true) {
            int i = maxWaitTime;
            if (i >= Math.abs(toSkip)) {
                return this.premiumActive;
            }
            maxWaitTime = i + 1;
        }
    }

    @Override
    @Exclude
    public boolean equals(Object obj) {
        // Identity is the auth session, so auth must be set before a profile is compared or
        // hashed.
        return (obj instanceof UserProfile) && ((UserProfile) obj).auth.equals(this.auth);
    }

    @Exclude
    public void resetSession() {
        this.synchronizationDone = false;
        // Rebuilds the session from its own JSON with fresh device info and persists it. Needs
        // auth to be set. Clears api, so a new client must be set with setApi before use.
        this.auth = AccountSession.fromJson(this.auth.toJson(), DeviceIntegrity.getDeviceInfo(null));
        this.auth.persist();
        this.api = null;
    }

    @Exclude
    public ApiClient getApi() {
        return this.api;
    }

    @Exclude
    public String getArea() {
        return (String) this.location.get("area");
    }

    @PropertyName("auth")
    public AccountSession getAuth() {
        return this.auth;
    }

    @Exclude
    public String getCountry() {
        return (String) this.location.get("country");
    }

    @PropertyName("face")
    public Map<String, Object> getFacebook() {
        return this.facebook;
    }

    @PropertyName("iu")
    public InstagramUser getInstagramUser() {
        return this.instagramUser;
    }

    @PropertyName("lu_ts")
    public long getLastAppUseTs() {
        return this.lastAppUseTimestamp;
    }

    /**
     * Returns a copy, so callers cannot alter the stored location map.
     */
    @PropertyName("loc")
    public Map<String, Object> getLocation() {
        synchronized (this.location) {
            return new HashMap<>(this.location);
        }
    }

    @Exclude
    public PurchaseInfo getPremiumStats() {
        return this.premiumStats;
    }

    public String getRef() {
        return this.ref;
    }

    @Exclude
    public int getVersion() {
        return this.version;
    }

    public void markNew() {
        this.newUser = true;
    }

    @Override
    @Exclude
    public int hashCode() {
        return this.auth.hashCode();
    }

    @Exclude
    public synchronized void loadLocation(double lat, double longitude, double accuracy, Geocoder geocoder) {
        // Runs only while the placeholder location is in place and no lookup is pending. The
        // loading_address flag is set under the lock before the background task starts, so
        // repeated calls during a lookup start no second one.
        if (this.location.containsKey("mock_location") && !this.location.containsKey("loading_address")) {
            this.location.put("loading_address", true);
            Background.execute(() -> resolveAddress(lat, longitude, accuracy, geocoder));
        }
    }

    @Exclude
    public boolean isLocationReady() {
        return !this.location.containsKey("loading");
    }

    @Exclude
    public boolean isNew() {
        return this.newUser;
    }

    @Exclude
    public boolean isSynchronizationDone() {
        return this.synchronizationDone;
    }

    @Exclude
    public void markSynchronizationDone() {
        this.synchronizationDone = true;
    }

    @Exclude
    public synchronized void useUnknownLocation() {
        // Acts only while the location is still loading. mock_location stays, so a later
        // loadLocation can still resolve an address.
        if (!isLocationReady()) {
            FirebaseCrashlytics.getInstance().log("unknown location");
            this.location.put("area", "all");
            this.location.remove("loading");
        }
    }

    @Exclude
    public void setApi(ApiClient api) {
        this.api = api;
    }

    @PropertyName("auth")
    public void setAuth(AccountSession auth) {
        this.auth = auth;
    }

    @PropertyName("face")
    public void setFacebook(Map<String, Object> facebook) {
        this.facebook = facebook;
    }

    @Exclude
    public void setPremiumStats(PurchaseInfo premiumStats) {
        this.premiumStats = premiumStats;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    @Exclude
    public void setVersion(int version) {
        this.version = version;
    }
}
