/*
 * Represents one shared Wi-Fi hotspot. It is shaped for the Firebase database mapper and can be
 * passed between Android components as a Parcelable. It carries the SSID, place ID and BSSID, the
 * coordinates and geohash, a password held as an encrypted string, speed samples and per-star
 * rating counts. From these it builds an Android WifiConfiguration for joining the network,
 * computes an average star rating, and forms a key from SSID and place ID that drives equals and
 * hashCode. The no-argument constructor fills defaults through onCreate, while the Parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.wifire.util.CryptoUtils;
import com.zensadex.wifire.util.NetworkComparator;
import com.zensadex.wifire.core.WiFireException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@com.google.firebase.database.IgnoreExtraProperties
public class WifiNetwork implements Parcelable {
    /**
     * Tag values; equals compares tags only when both networks carry one.
     */
    public static final String TAG_HOME = "home";
    public static final String TAG_WORK = "work";
    public static final String TAG_PRIVATE = "myNetwork";
    public static final String TAG_PUBLIC = "public";

    // Security types
    public static final String TYPE_OPEN = "open";
    /**
     * Security type values that can be stored in the type field.
     */
    public static final String TYPE_OPEN_CAPTIVE_PORTAL = "captive_portal";
    public static final String TYPE_SHARED_PASSWORD = "psk";

    /**
     * Initialized here so the Parcel constructor can fill these lists in place through readList;
     * onCreate replaces them on the no-argument path.
     */
    private List<Double> coordinates = new ArrayList<Double>();
    private List<Double> speed = new ArrayList<>();
    /**
     * Maps the keys "r1" to "r5" to the number of ratings with that many stars. getAggregateRating
     * reads the star count from the digits after the first character of each key.
     */
    private HashMap<String, Double> ratingV2 = new HashMap<>();
    private long createdAt;
    private long expiresOn;
    private String bssid;
    private String geoHash;
    private String password;
    private String placeID;
    private String placeName;
    private String redirectUrl;
    private String owner;
    private String ssid;
    private String tag;
    private String type;

    /**
     * Not written to a Parcel, so a parcelled copy always comes back with false.
     */
    private boolean forceCaptive;

    /**
     * Used by the Firebase mapper and by subclasses; onCreate fills coordinates, speed, createdAt
     * and zeroed rating counts.
     */
    protected WifiNetwork() {
        onCreate();
    }

    /**
     * Must read fields in the same order writeToParcel writes them; any change to one side needs
     * the same change to the other. onCreate is not called here, so createdAt comes from the
     * parcel, and expiresOn and forceCaptive keep their defaults of 0 and false.
     */
    protected WifiNetwork(Parcel in) {
        ssid = in.readString();
        password = in.readString();
        type = in.readString();
        placeID = in.readString();
        geoHash = in.readString();
        bssid = in.readString();
        redirectUrl = in.readString();
        placeName = in.readString();
        tag = in.readString();
        owner = in.readString();
        createdAt = in.readLong();
        in.readList(coordinates, List.class.getClassLoader());
        in.readList(speed, List.class.getClassLoader());
        // The five doubles arrive in the order r1 to r5 and rebuild the rating map under the same
        // keys.
        ratingV2.put("r1", in.readDouble());
        ratingV2.put("r2", in.readDouble());
        ratingV2.put("r3", in.readDouble());
        ratingV2.put("r4", in.readDouble());
        ratingV2.put("r5", in.readDouble());
    }

    /**
     * Required by the Android Parcelable contract to recreate instances from a Parcel.
     */
    public static final Creator<WifiNetwork> CREATOR = new Creator<WifiNetwork>() {
        @Override
        public WifiNetwork createFromParcel(Parcel in) {
            return new WifiNetwork(in);
        }

        @Override
        public WifiNetwork[] newArray(int size) {
            return new WifiNetwork[size];
        }
    };

    /**
     * Sorts the given networks in place.
     * @return sorted networks
     */
    static ArrayList<WifiNetwork> sortByDistance(ArrayList<WifiNetwork> networks){
        // An anonymous subclass that adds nothing; the ordering comes entirely from
        // NetworkComparator.compare.
        NetworkComparator comparator = new NetworkComparator() {
            @Override
            public int compare(WifiNetwork firstNetworkItem, WifiNetwork secondNetworkItem) {
                return super.compare(firstNetworkItem, secondNetworkItem);
            }
        };
        // Sets a JVM-wide system property that affects the whole process, not just this sort.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // The list passed in is reordered and returned as the same instance.
        Collections.sort(networks, comparator);
        return networks;
    }

    /**
     * Builds the 802.1X settings for EAP networks: TTLS with GTC as the inner method. The identity
     * and the anonymous identity are both the user's username, and the password is the user's
     * RADIUS password; all are read through the app-wide context from WiFire.
     */
    public WifiEnterpriseConfig createEnterpriseConfig() {
        Context context = WiFire.getContext();
        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
		/* Set default configs */
        enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);

        enterpriseConfig.setIdentity(WiFireUser.getUsername(context));
        enterpriseConfig.setAnonymousIdentity(WiFireUser.getUsername(context));
        enterpriseConfig.setPassword(WiFireUser.getRadiusPassword(context));

        return enterpriseConfig;
    }

    /**
     * Returns null when no security type can be determined. Otherwise it returns a configuration
     * filled in for WPA/WPA2, WEP, EAP, or, by default, any other type. The password argument is
     * used only by the WPA/WPA2 and WEP branches and may be null.
     */
    public WifiConfiguration createWiFiConfiguration(String password, Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration configuration = new WifiConfiguration();

        // Android expects the SSID of a WifiConfiguration wrapped in double quotes, for example
        // "\"CafeNet\"".
        configuration.SSID = String.format("\"%s\"", getSsid());
        configuration.status = WifiConfiguration.Status.DISABLED;
        // Carries over the id that WifiConnector finds for a saved network with this SSID.
        configuration.networkId = WifiConnector.findNetworkIdForSsid(getSsid(), context);
        // Computed from the configuration as built so far, which holds only the SSID, status and
        // networkId.
        String securityType = WifiConnector.getSecurityTypeForConfig(configuration);
        // Assigns a random priority from 0 to 99 inclusive.
        configuration.priority = new Random().nextInt(100);

        if (securityType != null) {
            switch (securityType) {
                // WPA and WPA2 fall through to the same settings, which use PSK key management.
                case "WPA":
                case "WPA2":
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                    if (password != null) {
                        // Android treats a preSharedKey wrapped in quotes as an ASCII passphrase,
                        // so the plaintext is quoted here.
                        configuration.preSharedKey = "\"".concat(password).concat("\"");
                    }

                    break;

                case "WEP":
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                    if (password != null) {
                        // The quoted key goes in slot 0, and wepTxKeyIndex below selects that same
                        // slot for sending.
                        configuration.wepKeys[0] = "\"".concat(password).concat("\"");
                    }

                    configuration.wepTxKeyIndex = 0;

                    break;

                case "EAP":
                    // Throws when the API level is below 18, because WifiEnterpriseConfig was
                    // added in API 18.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        throw new WiFireException("EAP networks only supported on API level >= 18");
                    }
                    // Each bitset is cleared before it is set, so the EAP configuration ends up
                    // holding only the flags listed here.
                    configuration.allowedKeyManagement.clear();
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

                    configuration.allowedGroupCiphers.clear();
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                    configuration.allowedPairwiseCiphers.clear();
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    configuration.allowedProtocols.clear();
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    configuration.enterpriseConfig = createEnterpriseConfig();
                    break;

                // Handles any other security type string, for example open networks: no key
                // management and no auth algorithms.
                default:
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    configuration.allowedAuthAlgorithms.clear();

                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                    break;
            }
        } else {
            // Callers must handle a null return when the security type lookup yields nothing.
            configuration = null;
        }

        return configuration;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel holds no file descriptors.
        return 0;
    }

    /**
     * Ignores null and whitespace-only input. When encryption fails, the stack trace is printed
     * and the previously stored password stays unchanged.
     */
    protected void encryptAndStorePassword(String plaintextPassword) {
        if (plaintextPassword != null && plaintextPassword.trim().length() >= 1) {
            try {
                // Stores the string form of the encrypted result. fetchPlaintextPassword rebuilds
                // an EncryptedPassword from that string, so both must use the same key config.
                this.password = CryptoUtils.encrypt(plaintextPassword, WiFireStore.primaryKeyConfig).toString();
            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two networks are equal when their unique keys match and their tags either match or at least
     * one tag is null. For example, SSID "Cafe" with the same place ID and tags "home" and null
     * gives true, while "home" and "work" gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean identical = false;

        if(o != null && o instanceof WifiNetwork){
            boolean matchKeys = this.generateUniqueKey().equals(((WifiNetwork) o).generateUniqueKey());
            boolean matchTags = true;
            if (((WifiNetwork) o).getTag() != null && this.getTag() != null) {
                matchTags = this.getTag().equals(((WifiNetwork) o).getTag());
            }
            if (matchKeys && matchTags) {
                identical = true;
            }
        }

        return identical;
    }

    /**
     * Returns null when no password is stored or when decryption throws; the exception's stack
     * trace is printed.
     */
    protected String fetchPlaintextPassword() {
        if (password != null) {
            CryptoUtils.EncryptedPassword encryptedPassword = new CryptoUtils.EncryptedPassword(password);

            try {
                return CryptoUtils.decrypt(encryptedPassword, WiFireStore.primaryKeyConfig);
            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Generate a unique key for this wifi network
     */
    public String generateUniqueKey() {
        // Also stores the placeholder in placeID, so getPlaceID returns "no_place_id" after the
        // first call. For example, SSID "Cafe" with no place ID gives "Cafeno_place_id".
        if (placeID == null)
            placeID = "no_place_id";
        return getSsid() + placeID;
    }

    /**
     * Averages star values weighted by their counts and returns 0.0 when the map is empty or null.
     * For example, r3=2 and r5=2 give (3×2 + 5×2) / 4 = 4.0.
     */
    public double getAggregateRating(){
        double rating = 0.0;
        if (ratingV2 != null && ratingV2.size()>=1) {
            // calculate aggregate rating
            long ratingCount = 0;
            long weightedSum = 0;
            for (HashMap.Entry<String, Double> rEntry : ratingV2.entrySet()) {
                double count = rEntry.getValue();
                // Takes the digits after the first character of the key, so "r4" gives 4; a key
                // not in that form throws NumberFormatException.
                int stars = Integer.parseInt(rEntry.getKey().substring(1));
                if(count>0) {
                    ratingCount += count;
                    weightedSum += stars * count;
                }
            }
            // Guards against dividing by zero when no rating count is positive; weightedSum is then
            // 0, so the result is 0.0.
            if(ratingCount==0){
                ratingCount=1;
            }
            rating = weightedSum / (double) ratingCount;
        }
        return rating;
    }

    public String getBssid() {
        return bssid;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresOn() {
        return expiresOn;
    }

    /**
     * Named so the Firebase mapper stores the geohash and the coordinates under "g" and "l".
     */
    public String getG() {
        return geoHash;
    }

    public List<Double> getL(){
        return coordinates;
    }

    public String getOwner() {
        return owner;
    }

    public String getPassword() {
        return password;
    }

    public String getPlaceID() {
        return placeID;
    }

    public String getPlaceName() {
        return placeName;
    }

    public HashMap<String, Double> getRatingV2() {
        return ratingV2;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public List<Double> getSpeed() {
        return speed;
    }

    public String getSsid() {
        return ssid;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    /**
     * Hashes on the unique key only, which networks that are equal share whatever their tags.
     */
    @Override public int hashCode(){
        return generateUniqueKey().hashCode();
    }

    public boolean isForceCaptive() {
        return forceCaptive;
    }

    /**
     * Fills the defaults for a new network: speed and coordinates set to [0.0, 0.0], createdAt set
     * to the current time, and all five rating counts set to 0.
     */
    protected void onCreate(){
        List<Double> location = new ArrayList<>();
        location.add(0, 0.0);
        location.add(1, 0.0);
        setSpeed(location);
        setL(location);

        setCreatedAt(System.currentTimeMillis());

        // Replaces the rating map whenever it is null or lacks "r1", so writeToParcel and
        // getAggregateRating start from five zero counts.
        if (ratingV2 == null || !ratingV2.containsKey("r1")) {
            ratingV2 = new HashMap<>();
            ratingV2.put("r1", 0.0);
            ratingV2.put("r2", 0.0);
            ratingV2.put("r3", 0.0);
            ratingV2.put("r4", 0.0);
            ratingV2.put("r5", 0.0);
        }
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpiresOn(long expiresOn) {
        this.expiresOn = expiresOn;
    }

    public void setForceCaptive(boolean forceCaptive) {
        this.forceCaptive = forceCaptive;
    }

    public void setG(String geoHash) {
        this.geoHash = geoHash;
    }

    public void setL(List<Double> coordinates) {
        this.coordinates = coordinates;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPlaceID(String placeID) {
        this.placeID = placeID;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public void setRatingV2(HashMap<String, Double> ratingV2) {
        this.ratingV2 = ratingV2;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setSpeed(List<Double> speed) {
        this.speed = speed;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeString(type);
        dest.writeString(placeID);
        dest.writeString(geoHash);
        dest.writeString(bssid);
        dest.writeString(redirectUrl);
        dest.writeString(placeName);
        dest.writeString(tag);
        dest.writeString(owner);
        dest.writeLong(createdAt);
        dest.writeList(coordinates);
        dest.writeList(speed);
        // A missing rating key is written as 0, so the reading side always gets five doubles.
        dest.writeDouble(ratingV2.containsKey("r1") ? ratingV2.get("r1") : 0);
        dest.writeDouble(ratingV2.containsKey("r2") ? ratingV2.get("r2") : 0);
        dest.writeDouble(ratingV2.containsKey("r3") ? ratingV2.get("r3") : 0);
        dest.writeDouble(ratingV2.containsKey("r4") ? ratingV2.get("r4") : 0);
        dest.writeDouble(ratingV2.containsKey("r5") ? ratingV2.get("r5") : 0);
    }
}
