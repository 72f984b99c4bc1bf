/*
 * Binds an EquationFragment to its toolbar, add button, tab layout and pager, and sends add-button
 * taps to onAddButtonClicked. The constructor fails at once if any required id is missing or has
 * the wrong type. unbind removes the button's listener, nulls the four fields and drops the
 * target; a second call throws IllegalStateException.
 */
package com.prireren.mathpixandroid.ui.fragment;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prireren.mathpixandroid.R;
import com.prireren.mathpixandroid.ui.component.equation.DeactivableViewPager;

public class EquationFragment_ViewBinding<T extends EquationFragment> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can remove the listener after the target's field is cleared.
     */
    private View addButtonView;

    public EquationFragment_ViewBinding(final T target, View source) {
        this.target = target;

        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
        View view;
        view = Utils.findRequiredView(source, R.id.add_button, "field 'mAddButton' and method 'onAddButtonClicked'");
        target.mAddButton = Utils.castView(view, R.id.add_button, "field 'mAddButton'", ImageView.class);
        addButtonView = view;
        addButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddButtonClicked();
            }
        });
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
        target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", DeactivableViewPager.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mToolBar = null;
        // Removing the listener first stops the button from holding the fragment through the
        // captured target.
        addButtonView.setOnClickListener(null);
        target.mAddButton = null;
        target.mTabLayout = null;
        target.mPager = null;

        this.target = null;
    }
}
