/*
 * Supplies the ApiKeyManager values by decoding strings kept in static fields or literals each
 * time a getter runs, with no caching. The ID and key pass through StringDecoder alone. The
 * endpoint and path pass through StringDecoder, then KeyDecoder, then KeyFormatter. Callers reach
 * the one shared object through getInstance rather than by constructing it.
 */
package com.prireren.mathpixandroid.credentials;

import com.prireren.android_camera_module.credentials.ApiKeyManager;
import com.prireren.android_camera_module.credentials.KeyDecoder;
import com.prireren.android_camera_module.credentials.KeyFormatter;
import com.prireren.android_camera_module.credentials.StringDecoder;

/**
 * Used for client side protection of API keys:
 * the credentials are stored encoded and decoded on request
 */


public class AppCredentials implements ApiKeyManager {


    private static AppCredentials instance = null;


    @Override
    public String getAppId() {

        return StringDecoder.decode(encodedAppId);
    }


    @Override
    public String getAppKey() {

        return StringDecoder.decode(encodedAppKey);
    }

    @Override
    public String getEndpoint() {

        // The stages run innermost first: StringDecoder's output feeds KeyDecoder, whose output
        // KeyFormatter turns into the returned value.
        return KeyFormatter.format(KeyDecoder.decode(StringDecoder.decode("1hlp148f1a8o13sx1g6g1h4a1gr71jjj19el0vas1f8f1ih7127z1icz1fa70vbe199d1jnz1gx71gyc1gba13st1aee145r1hnl")));
    }


    @Override
    public String getEndpointPath() {

        return  KeyFormatter.format(KeyDecoder.decode(StringDecoder.decode("1g0b1cmu1tup12zx11ez0vae118g1a1h1r9s10sk15lc1k6e0xou1s3g1y0i0uxe10161t901xt70vx71eyu1gou0wik1oyy0uat12sg1v2z0v431gsf1ld40z1r10nf1t3310mr0z2n1lee1gvz0v3v1v1f12u60uc91owk0wgy1glc1f5k0vvn1xub1tbe102c0uwc1y181s3m0xo01k7s15ke10vu1rce1a7d118e0vbs11g3130x1twd1cqw1g37")));
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ApiKeyManager getInstance() {

        if (instance == null) {

            instance = new AppCredentials();
        }

        return instance;
    }

    private static String encodedAppId = "1s3g1w1y1u341u261w1k1s3m";

    private static String encodedAppKey = "1w263r2c7uf25bvn0els6b751k6y";

}
