/*
 * Declares a settings fragment that adds nothing to BaseFragment.
 */
package com.prireren.mathpixandroid.ui.fragment;

public class FragmentSettings extends BaseFragment {
}
