/*
 * Sends a picture through both service clients, one built by ApiServiceFactory and one by
 * ServiceGenerator, to the RecognitionServer that AppRun starts. It checks the reply and the
 * headers the server received. The first test uses the app's credentials; the second builds
 * throwaway keys to check that a client carries only the credentials it was made with.
 */
package com.prireren.mathpixandroid;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prireren.android_camera_module.api.PrirerenAPIv3Service;
import com.prireren.android_camera_module.api.ServiceGenerator;
import com.prireren.android_camera_module.api.request.SingleProcessRequest;
import com.prireren.android_camera_module.credentials.ApiKeyManager;
import com.prireren.mathpixandroid.api.ApiServiceFactory;
import com.prireren.mathpixandroid.credentials.AppCredentials;
import com.prireren.stubs.RecognitionServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** Both clients post the picture to the recognition API with the two credential headers. */
    @Test
    public void bothClientsPostThePictureWithTheCredentialHeaders() throws Exception {
        // Only the side effect counts here: touching AppRun.SERVER runs AppRun's static
        // initializer, which starts the server and sets api.base.url before any client is built.
        AppRun.SERVER.baseUrl(); // the stand-in runs and the app points at it
        ApiKeyManager credentials = AppCredentials.getInstance();
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 0, Color.RED);

        PrirerenAPIv3Service[] clients = {
                ApiServiceFactory.createService(PrirerenAPIv3Service.class, credentials),
                ServiceGenerator.createService(PrirerenAPIv3Service.class, credentials)};
        for (PrirerenAPIv3Service client : clients) {
            // Cleared before each client, so a value left by the previous client cannot satisfy
            // the checks below.
            RecognitionServer.lastRequestHeaders = null;
            String answer = client.processSingleImage(new SingleProcessRequest(picture)).execute().body().string();
            // For the 30 by 20 picture, the reply carries those two sizes in both latex_list and
            // wolfram.
            assertEquals("{\"latex_list\":[\"30 \\\\times 20\"],\"wolfram\":\"30*20\"}", answer);
            // The header named by getAppId() carries getEndpoint(), and the header named by
            // getAppKey() carries getEndpointPath().
            assertEquals(credentials.getEndpoint(), RecognitionServer.lastRequestHeaders.getFirst(credentials.getAppId()));
            assertEquals(credentials.getEndpointPath(), RecognitionServer.lastRequestHeaders.getFirst(credentials.getAppKey()));
        }
    }

    /**
     * Credentials with fixed header names, X-Id and X-Key, and the same value in both headers.
     */
    private static ApiKeyManager keys(final String value) {
        return new ApiKeyManager() {
            @Override public String getAppId() { return "X-Id"; }
            @Override public String getAppKey() { return "X-Key"; }
            @Override public String getEndpoint() { return value; }
            @Override public String getEndpointPath() { return value; }
        };
    }

    /** A client made after another sends its own credentials alone. */
    @Test
    public void eachClientSendsOnlyItsOwnCredentials() throws Exception {
        AppRun.SERVER.baseUrl();
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 0, Color.RED);
        for (String value : new String[]{"first", "second"}) {
            PrirerenAPIv3Service[] clients = {
                    ApiServiceFactory.createService(PrirerenAPIv3Service.class, keys(value)),
                    ServiceGenerator.createService(PrirerenAPIv3Service.class, keys(value))};
            for (PrirerenAPIv3Service client : clients) {
                // The body is closed unread, because only the headers matter in this test.
                client.processSingleImage(new SingleProcessRequest(picture)).execute().body().close();
                // X-Id must hold exactly one value, the current one: the clients built with
                // "second" must neither add to nor keep the value "first".
                assertEquals(Collections.singletonList(value), RecognitionServer.lastRequestHeaders.get("X-Id"));
            }
        }
    }
}
