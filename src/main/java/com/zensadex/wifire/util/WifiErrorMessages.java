/*
 * Holds the user-facing text for numeric Wi-Fi connection error codes, together with the key pair
 * and fixed encoded strings that GeoUtils decodes.
 */
package com.zensadex.wifire.util;

import java.util.HashMap;
import java.util.Map;

public class WifiErrorMessages {
    /**
     * Codes 0 to 6 and 8 have text; code 7 or any other code returns null from get.
     */
    public static final Map<Integer, String> errorMessages = new HashMap<Integer, String>() {{
        put(0, "Failed to connect");
        put(1, "DNS failed");
        put(2, "DHCP failed");
        put(3, "Incorrect password");
        put(4, "Association reject");
        put(5, "Network disabled by system");
        put(6, "Signal too weak");
        put(8, "WiFi disabled by user after connection request");
    }};
    /**
     * Package-private; GeoUtils.decrypt XORs these two Base64 keys together to form its key.
     */
    static final String[] encodedKeys = new String[2];
    static {
        encodedKeys[0] = "UXhZqk+C4YSu0BdQn+tHspITH3/rus1jtH72kw==";
        encodedKeys[1] = "Mhc0hCLtg/fasXR+6IIh2+B2JSiC3KQR0S2y2A==";
    }

    /**
     * Each payload getter returns a fixed string made of colon-separated Base64 segments.
     */
    public static String getEncodedPayload1() {
        return "d1+Rp9esmyXdjcyRGdzcgw==:SW99FkmEgXf78aJVwN20ypRukoGMjxSOUUF+8QIst0A=:OKkmJNLUACFSfsgulWNojcNViqbWhvO0Y2NVQP/6RnmJDp2B+FQxA30GSn4yY4Mo";
    }

    public static String getEncodedPayload2() {
        return "yIwK6nxxpVKrQH6b8wCY6A==:7e8g3R4nxQ7ZlrjUYVzImGQe6/yC9EMvP9rKwLFjy98=:0wfBpwNO+2tIyZHArfI44anHM0D8BAWrKuMjTqNpdLYvD/6nGUKFMV8tofjY1dzo";
    }

    public static String getEncodedPayload3() {
        return "Xmih6FYwbgQhzbRTNGdpgg==:CBt/SNZlPVo8Txwk6/H0K4cTRTyK/v+jCu/btJsN1o0=:nx49E4eK6mUWW5xd28/qI7jSt75fH6vh2XcL20zrZaed4fZli0c3owcCepZhetgy";
    }

    public static String getEncodedPayload4() {
        return "ErKGwy0SpGLykwrHvuQTQg==:k80tqKiRcvRVEiGO6uNP0v8IZD8rg735wQc1gxIrV2w=:0gZdNOP7k057+77NyZDRlA==";
    }

    public static String getEncodedPayload5() {
        return "/Cqy6h/xK/1n73PwREkItQ==:Pa4GqAIosRoppGGttGYFz/JZQ7Rp9H6yJRDuCHNJP04=:FcezMP5FKWx33l1NRfVZvtQik9CXGRh4/ZOCSMualc0=";
    }
}
