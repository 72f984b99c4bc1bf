/*
 * Feeds a view pager one WebViewFragment per equation source. Each fragment is built from the
 * source at that page index plus one detection result that all pages share. The page count is the
 * size of the source list.
 */
package com.prireren.mathpixandroid.ui.component.equation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.prireren.android_camera_module.api.response.DetectionResult;
import com.prireren.mathpixandroid.ui.fragment.WebViewFragment;

import java.util.List;

public class EquationPagerAdapter extends FragmentPagerAdapter {

  private final List<EquationSource> equations;
  private final DetectionResult result;
  /**
   * The list is kept by reference, so the caller must not resize it while the pager uses it.
   */
  public EquationPagerAdapter(FragmentManager fm, List<EquationSource> equations, DetectionResult result) {
    super(fm);
    this.equations = equations;
    this.result = result;
  }

  @Override public Fragment getItem(int position) {
    return WebViewFragment.newInstance(equations.get(position), result);
  }

  @Override public int getCount() {
    return equations.size();
  }
}
