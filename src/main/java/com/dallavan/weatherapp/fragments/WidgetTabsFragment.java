/*
 * Hosts two tabs in a ViewPager linked to a TabLayout: widget styles from WidgetListFragment2 and
 * notification options from WidgetListFragment. The back arrow in the toolbar finishes the whole
 * hosting activity, not just this fragment.
 */
package com.dallavan.weatherapp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

public class WidgetTabsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_weather_widgets, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // Uses the child fragment manager because the page fragments are nested inside this
        // fragment.
        viewPager.setAdapter(new WidgetPagerAdapter(getChildFragmentManager()));

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Only positions 0 and 1 exist, because getCount returns 2; the null branches are not reached.
     */
    private class WidgetPagerAdapter extends FragmentPagerAdapter {
        private static final int PAGE_WIDGETS = 0;
        private static final int PAGE_NOTIFICATIONS = 1;

        WidgetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int page) {
            switch (page) {
                case PAGE_WIDGETS:
                    return new WidgetListFragment2();
                case PAGE_NOTIFICATIONS:
                    return new WidgetListFragment();
                default:
                    return null;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_WIDGETS:
                    return getString(R.string.widget);
                case PAGE_NOTIFICATIONS:
                    return getString(R.string.action_notification);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
