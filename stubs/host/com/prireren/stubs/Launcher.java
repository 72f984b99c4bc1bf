// Launcher: starts the app under Robolectric, which stands in for the device and Android. It does
// the host's part only: gives the device its camera (Device), optionally starts the recognition
// stand-in server, starts StartActivity, follows each started activity to the last one, prints what
// the screen shows and saves a PNG of the window as target/screen.png. With -Dcapture=true the
// user taps capture once and the camera sends its picture.
// Run: mvn -B test -Dtest=Launcher [-Dlevel=LEGACY|LIMITED|FULL|LEVEL_3] [-Dfacing=FRONT]
//      [-Dgrant=false] [-Dserver=true] [-Dcapture=true]
package com.prireren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.prireren.mathpixandroid.R;
import com.prireren.mathpixandroid.ui.activity.StartActivity;
import com.prireren.mathpixandroid.ui.fragment.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp",
        shadows = {ShadowYuvImage.class, ShadowCaptureSession.class, ShadowPreviewCamera.class, ShadowJpegImageReader.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("server")) {
            RecognitionServer server = RecognitionServer.start(0);
            System.setProperty("api.base.url", server.baseUrl());
            System.out.println("recognition stand-in at " + server.baseUrl());
        }
        String level = System.getProperty("level", "LEGACY");
        int facing = "FRONT".equals(System.getProperty("facing"))
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        Device.install(CameraCharacteristics.class.getField("INFO_SUPPORTED_HARDWARE_LEVEL_" + level.replace("LEVEL_", "")).getInt(null),
                facing, !"false".equals(System.getProperty("grant")));

        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next;
        // An intent with no explicit component ends the walk; a device would instead resolve it
        // against the installed apps.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Device.showSurfaces(activity.getWindow().getDecorView());
        View capture = activity.findViewById(R.id.ivCaptureButton);
        // the camera opens on its own thread; the Camera2 panel enables its controls two seconds after the preview starts
        for (int i = 0; i < 40 && capture != null && !capture.isEnabled(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Main-looper time moves only through idleFor, not with the wall clock, so the two seconds
        // pass at once; Thread.sleep gives real time only to other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        if (Boolean.getBoolean("capture")) {
            capture(activity);
        }
        System.out.println("activity: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity instanceof FragmentActivity) {
            printFragments(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), "  ");
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }

        // Drawing yields real pixels only because the class runs in native graphics mode; in
        // Robolectric's legacy mode the saved picture would stay blank.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to target/screen.png");
    }

    private static void capture(Activity activity) throws InterruptedException {
        View equation = activity.findViewById(R.id.fragment_container_equation);
        activity.findViewById(R.id.ivCaptureButton).performClick();
        if (ShadowPreviewCamera.camera() != null) {
            ShadowPreviewCamera.sendFrame();
        }
        for (int i = 0; i < 100 && equation.getTranslationX() != 0 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        }
    }

    /** Fragments whose view is on screen. */
    private static void printFragments(List<Fragment> fragments, String indent) {
        if (fragments == null) return;
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.getView() != null && fragment.getView().getGlobalVisibleRect(new Rect())) {
                System.out.println(indent + "fragment shown: " + fragment.getClass().getSimpleName()
                        + (fragment instanceof WebViewFragment ? " loading "
                        + shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadedUrl() : ""));
                printFragments(fragment.getChildFragmentManager().getFragments(), indent + "  ");
            }
        }
    }

    /** Texts of views that are shown and on screen. */
    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
