/*
 * Shows a detection result in a pager of equation sources, the solver, Desmos and Wolfram, with
 * tab selection and the current page kept in step in both directions. The result comes either as
 * JSON in the arguments built by newInstance or later through setDetectionResult.
 * setDetectionResult can drop the Wolfram tab, hands the result to every WebViewFragment
 * registered through addWebViewFragment and enables the pager. onCreate must run before
 * onCreateView, because it creates the tabs list that view setup fills and reads.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.mathpixandroid.R;
import com.prireren.mathpixandroid.ui.component.equation.DeactivableViewPager;
import com.prireren.mathpixandroid.ui.component.equation.EquationPagerAdapter;
import com.prireren.mathpixandroid.ui.component.equation.EquationSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EquationFragment extends MainActivityFragment {
    /**
     * Argument key under which newInstance stores the result as a JSON string and onCreate reads
     * it back.
     */
    private static final String ARG_DETECT = "arg0";

    @BindView(R.id.toolbar)
    Toolbar mToolBar;
    @BindView(R.id.add_button)
    ImageView mAddButton;
    @BindView(R.id.tabs)
    TabLayout mTabLayout;
    @BindView(R.id.pager)
    DeactivableViewPager mPager;

    /**
     * Sources in tab order, which also gives the page order. Created in onCreate, filled in
     * onCreateView and shortened by setDetectionResult.
     */
    List<EquationSource> tabs;

    DetectionResult detectionResult;

    /**
     * Fragments that receive the result in setDetectionResult; addWebViewFragment resets the list
     * once it is as long as tabs.
     */
    List<WebViewFragment> webViewFragments = new LinkedList<>();

    boolean awaitingResult = false;

    @OnClick({R.id.add_button})
    void onAddButtonClicked() {
        // Goes back, the same as the toolbar's navigation icon.
        getActivity().onBackPressed();
    }

    public static EquationFragment newInstance(DetectionResult resultEquation) {
        EquationFragment fragment = new EquationFragment();

        // A null result sets no arguments, so detectionResult stays null until setDetectionResult
        // supplies one.
        if (resultEquation != null) {
            Bundle args = new Bundle();
            // The result goes through JSON so that it fits in a Bundle string; onCreate builds a
            // new object from that string.
            args.putString(ARG_DETECT, new Gson().toJson(resultEquation));
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String s = getArguments().getString(ARG_DETECT);
            detectionResult = new Gson().fromJson(s, DetectionResult.class);
        }

        tabs = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equation, container, false);
        ButterKnife.bind(this, view);

        ButterKnife.apply(mAddButton, ENABLE_CLICK_ACTION);
        ButterKnife.apply(mAddButton, DISABLE_TOUCH_ACTION);

        // This order fixes both tab positions and page indices: 0 solver, 1 Desmos, 2 Wolfram.
        // A view made again (onCreate not run again) keeps the sources already listed.
        if (tabs.isEmpty()) {
            tabs.add(EquationSource.SOLVER);
            tabs.add(EquationSource.DESMOS);
            tabs.add(EquationSource.WOLFRAM);
        }

        // The sources must be listed before these calls, because setupTabs and setupPager both
        // read tabs.
        setupToolbar();
        setupTabs();
        setupPager();

        return view;
    }

    private void setupToolbar() {
        mToolBar.setNavigationIcon(R.drawable.ic_back);
        mToolBar.setTitle("Math Viewer");
        mToolBar.setTitleTextColor(getResources().getColor(android.R.color.white));
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    private void setupTabs() {
        for (EquationSource source : tabs) {
            TabLayout.Tab tab = mTabLayout.newTab()
                    .setText(source.title)
                    .setTag(source);

            mTabLayout.addTab(tab);
        }

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tab.getPosition();
                // A tab's position equals its page index because both were built from the same
                // tabs list.
                mPager.setCurrentItem(index, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setupPager() {
        // Only the first call on a pager installs the adapter and the page listener, which
        // prevents duplicates.
        if (mPager.getAdapter() == null) {
            // The pager stays disabled until setDetectionResult calls setEnabled(true).
            mPager.setEnabled(false);
            // A limit of 3 keeps the fragments of all the pages alive, since there are at most
            // three.
            mPager.setOffscreenPageLimit(3);
            mPager.setAdapter(new EquationPagerAdapter(getChildFragmentManager(), tabs, detectionResult));

            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Page-to-tab sync. Selecting the tab calls onTabSelected, which asks for the
                    // page that is already current, so the two listeners do not loop.
                    TabLayout.Tab tab = mTabLayout.getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    public void addWebViewFragment(WebViewFragment fragment) {
        if (webViewFragments != null) {
            // The list is reset when it is full. With three tabs, a fourth registration clears it
            // and leaves only the new fragment.
            if (webViewFragments.size() >= tabs.size()) {
                webViewFragments.clear();
            }
        }

        webViewFragments.add(fragment);

        // Selects the Desmos tab once all three fragments are listed. If Wolfram was removed, tabs
        // holds two, the list is reset at two and never reaches three, so nothing is selected.
        if (webViewFragments.size() == 3) {
            TabLayout.Tab tab = mTabLayout.getTabAt(1);
            tab.select();
            mPager.setCurrentItem(1, true);
        }
    }

    public void setDetectionResult(DetectionResult response) {
        this.detectionResult = response;

        awaitingResult = false;

        // A result without Wolfram data drops the Wolfram source, tab 2, and tells the pager. A null
        // result keeps all sources.
        if (detectionResult != null && !detectionResult.containsWolfram()
                && tabs.remove(EquationSource.WOLFRAM)) {
            mTabLayout.removeTabAt(2);
            mPager.getAdapter().notifyDataSetChanged();
        }

        // Every registered fragment gets the same response, null included.
        for (WebViewFragment fragment : webViewFragments) {
            fragment.showDetectionResult(response);
        }

        // The pager is enabled even when the response is null.
        mPager.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        awaitingResult = false;
    }
}
