/*
 * Shows a four-step guide for adding a widget by hand, each page with one title and one image, in
 * a ViewPager with a circle indicator. The bottom button moves to the next page and turns into
 * "got it" on the last page, where it closes the guide. The back arrow also closes it by popping
 * the back stack.
 */
package com.dallavan.weatherapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weatherteam.rainy.forecast.radar.widgets.pro.R;

import me.relex.circleindicator.CircleIndicator;

public class WidgetGuideFragment extends BaseFragment {
    /**
     * Must equal the length of the adapter's arrays, since the last-page checks use PAGE_COUNT - 1
     * (index 3) while getCount uses the array length.
     */
    private static final int PAGE_COUNT = 4;
    private ViewPager viewPager;
    private TextView nextButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_widget_guide, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        viewPager = view.findViewById(R.id.view_pager);

        GuideStepAdapter adapter = new GuideStepAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pressing the button on the last page closes the guide, so its label changes
                // there; moving back restores "next".
                if (position == PAGE_COUNT - 1) {
                    nextButton.setText(R.string.got_it);
                } else {
                    nextButton.setText(R.string.next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        CircleIndicator indicator = view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // The button is assigned after the page listener is attached; the listener reads it only
        // when the page changes.
        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At index 3 it closes the guide; otherwise it moves one page ahead, for example
                // from 1 to 2.
                int currentItem = viewPager.getCurrentItem();
                if (currentItem == PAGE_COUNT - 1) {
                    closeFragment();
                } else {
                    viewPager.setCurrentItem(currentItem + 1);
                }
            }
        });
    }

    @Override
    public void closeFragment() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Titles and images pair up by index, and the page count comes from imageResIds, so both
     * arrays must stay the same length.
     */
    public class GuideStepAdapter extends PagerAdapter {
        private int[] titleResIds = {
                R.string.widget_step_1,
                R.string.widget_step_2,
                R.string.widget_step_3,
                R.string.widget_step_4
        };

        private int[] imageResIds = {
                R.drawable.step_1,
                R.drawable.step_2,
                R.drawable.step_3,
                R.drawable.step_4
        };

        private LayoutInflater inflater;

        GuideStepAdapter() {
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The inflater is looked up again for each page through the host activity.
            inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.layout_widget_step, container, false);

            TextView textView = view.findViewById(R.id.text_view);
            textView.setText(titleResIds[position]);

            ImageView imageView = view.findViewById(R.id.image_view);
            imageView.setImageResource(imageResIds[position]);

            // Each page view is added to the container and returned as its key; isViewFromObject
            // matches by identity and destroyItem removes the same view.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageResIds.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
