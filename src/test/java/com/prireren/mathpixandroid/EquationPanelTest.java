/*
 * Drives the main screen under Robolectric with a legacy-level camera and checks the equation
 * panel that a detection result opens. A result passed to onDetectionResult fills one WebView page
 * per EquationSource and enables the pager. The tab strip and the pager must stay in step, and the
 * back arrow, the add button or the back key hides the panel again. Each test starts a fresh
 * MainActivity in start(). AppRun.idle() follows every action so that posted work has run before
 * anything is asserted.
 */
package com.prireren.mathpixandroid;

import static android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.android_camera_module.info.UserIdentity;
import com.prireren.mathpixandroid.ui.activity.MainActivity;
import com.prireren.mathpixandroid.ui.component.equation.EquationSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EquationPanelTest {

    private MainActivity activity;
    /**
     * Looked up once per test in start(); they refer to views that are dropped when the panel's
     * view is made again, so a test that does that must look them up afresh.
     */
    private TabLayout tabs;
    private ViewPager pager;

    @Before
    public void start() throws Exception {
        activity = AppRun.startMain(INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        tabs = (TabLayout) activity.findViewById(R.id.tabs);
        pager = (ViewPager) activity.findViewById(R.id.pager);
    }

    /**
     * Arrays.asList gives a fixed-size list, so it is wrapped in a new ArrayList. For example,
     * result(null, "x") has latex_list ["x"] and no wolfram text.
     */
    private static DetectionResult result(String wolfram, String... latex) {
        DetectionResult result = new DetectionResult();
        result.latex_list = new ArrayList<>(Arrays.asList(latex));
        result.wolfram = wolfram;
        return result;
    }

    private Fragment panel() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_equation);
    }

    /**
     * Matches each child page by its "arg0" argument against the enum name, e.g. "DESMOS". A
     * source with no page fails the test with an AssertionError instead of returning null.
     */
    private WebView webView(EquationSource source) {
        for (Fragment page : panel().getChildFragmentManager().getFragments()) {
            if (source.name().equals(page.getArguments().getString("arg0"))) {
                return (WebView) page.getView().findViewById(R.id.webView);
            }
        }
        throw new AssertionError(source + " has no page");
    }

    /**
     * The shadow keeps the last URL and the last data loaded into the WebView, which is what the
     * tests compare.
     */
    private ShadowWebView page(EquationSource source) {
        return shadowOf(webView(source));
    }

    @Test
    public void resultFillsTheThreePages() {
        String user = UserIdentity.get(activity).toString();
        // Even before any result, the solver page is already loaded with the user id, the three
        // view events have been reported and the pager stays disabled.
        assertEquals("http://solver.equations.example/user/" + user, page(EquationSource.SOLVER).getLastLoadedUrl());
        assertTrue(AppRun.reported().containsAll(Arrays.asList("ViewSolver", "ViewGraphing", "ViewWolfram")));
        assertFalse(pager.isEnabled());
        // The second LaTeX string holds quotes and a backslash, so the JavaScript call checked
        // below must show them escaped: \frac{"a"}{b} is passed as "\\frac{\"a\"}{b}" inside the
        // array.
        activity.onDetectionResult(result("x^2+1", "x^2+1", "\\frac{\"a\"}{b}"));
        AppRun.idle();

        assertTrue(AppRun.equationShown(activity));
        assertTrue(pager.isEnabled());
        assertEquals(3, tabs.getTabCount());
        // After a result, the graph tab at index 1 is the one selected, both in the tabs and in
        // the pager.
        assertEquals("2D Graph", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        assertEquals(1, pager.getCurrentItem());

        ShadowWebView graph = page(EquationSource.DESMOS);
        // The Desmos page is loaded as data with an asset base URL that ends in the user id, and
        // that data defines the setLatexList function which the later javascript: URL calls.
        assertEquals("file:///android_asset/prireren-desmos/" + user, graph.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(graph.getLastLoadDataWithBaseURL().data.contains("function setLatexList(list)"));
        assertEquals("javascript:setLatexList([\"x^2+1\",\"\\\\frac{\\\"a\\\"}{b}\"])", graph.getLastLoadedUrl());
        // The Wolfram URL is the base followed by the wolfram text exactly as given.
        assertEquals("https://m.wolframalpha.com/input/?i=x^2+1", page(EquationSource.WOLFRAM).getLastLoadedUrl());
        for (EquationSource source : new EquationSource[]{EquationSource.SOLVER, EquationSource.DESMOS, EquationSource.WOLFRAM}) {
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(source).getSettings().getMixedContentMode());
        }
    }

    @Test
    public void afterARotationResultsReachTheNewPanel() {
        // Recreating the activity stands in for a rotation; the field must then point at the new
        // instance, because panel() and webView() look the panel up through it.
        AppRun.lifecycle.recreate();
        activity = AppRun.lifecycle.get();
        AppRun.idle();
        activity.onDetectionResult(result("x", "x"));
        AppRun.idle();
        assertTrue(AppRun.equationShown(activity));
        assertEquals("javascript:setLatexList([\"x\"])", page(EquationSource.DESMOS).getLastLoadedUrl());
        activity.onBackPressed();
        AppRun.idle();
        assertFalse(AppRun.equationShown(activity));
    }

    @Test
    public void aPanelViewMadeAgainKeepsOneTabPerSource() {
        // Detaching and then attaching destroys and rebuilds the panel's view while the fragment
        // stays; the tabs must not be added a second time.
        activity.getSupportFragmentManager().beginTransaction().detach(panel()).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(panel()).commitNow();
        AppRun.idle();
        tabs = (TabLayout) activity.findViewById(R.id.tabs);
        pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void tabsAndPagesFollowEachOther() {
        activity.onDetectionResult(result("x", "x"));
        AppRun.idle();
        tabs.getTabAt(2).select();
        AppRun.idle();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(0);
        AppRun.idle();
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void resultWithoutWolframDropsItsTab() {
        // With a null wolfram text only two tabs and two pages remain; a second such result must
        // not remove another one.
        activity.onDetectionResult(result(null, "x"));
        AppRun.idle();
        assertEquals(2, tabs.getTabCount());
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        AppRun.idle();
        assertEquals(0, tabs.getSelectedTabPosition());

        activity.onDetectionResult(result(null, "y"));
        AppRun.idle();
        assertEquals(2, tabs.getTabCount());
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no back arrow");
    }

    @Test
    public void backArrowAddButtonAndBackKeyHideThePanel() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Each way of hiding the panel runs after a fresh result, so each one starts with the
        // panel shown.
        Runnable[] hides = {
                () -> navigationButton(toolbar).performClick(),
                () -> AppRun.tap(activity.findViewById(R.id.add_button)),
                activity::onBackPressed};
        for (Runnable hide : hides) {
            activity.onDetectionResult(result("x", "x"));
            AppRun.idle();
            assertTrue(AppRun.equationShown(activity));
            hide.run();
            AppRun.idle();
            assertFalse(AppRun.equationShown(activity));
        }
    }
}
