/*
 * Builds one equal-width text tab for each page of a ViewPager's adapter and keeps the tabs and
 * the pager in step both ways. A tap on a tab sets the pager's current item, and a page-change
 * listener recolors the tabs whenever the pager moves. markTab casts every child to TextView,
 * which holds because setViewPager first clears the row and then adds only its own tabs.
 */
package com.belrero.roverble.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belrero.roverble.R;

/**
 * A row of tabs, one for each page of a ViewPager and labelled with its page title. Tapping a tab
 * shows its page, and the current page's tab is marked as the pager moves.
 */
public class SlidingTabLayout extends LinearLayout
{
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.tab_strip, null));
    }

    public void setViewPager(ViewPager viewPager)
    {
        this.viewPager = viewPager;
        // Clears the tabs of any earlier call, so a second pager replaces the row rather than
        // adding to it.
        removeAllViews();

        PagerAdapter adapter = viewPager.getAdapter();
        // The pager must already have its adapter, since its count and titles make the tabs; an
        // adapter with zero pages leaves the row empty.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 16, 8, 16);
            // Zero width with weight 1 shares the row equally, so with four pages each tab takes a
            // quarter.
            tab.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            addView(tab);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        // The listener only hears later changes, so the page already showing is marked here.
        markTab(viewPager.getCurrentItem());
    }

    private void markTab(int position)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            TextView tab = (TextView) getChildAt(i);
            int color = (i == position) ? R.color.tab_selected : R.color.tab_text;
            tab.setTextColor(getResources().getColor(color, null));
        }
    }
}
