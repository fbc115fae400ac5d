/*
 * Maps pager position p to day offset p minus 100: position 0 is offset -100 and position 1100 is
 * offset +1000. Only the shown page is resumed.
 */
package com.example.myapplication.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.example.myapplication.DayFragment;

/** One page per day: page 100 is today, 100 days back and 1000 ahead. */
public class DayPagerAdapter extends FragmentStatePagerAdapter {

    public DayPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return DayFragment.newInstance(position - 100);
    }

    @Override
    public int getCount() {
        // 100 past days, today and 1000 future days.
        return 1101;
    }
}
