/*
 * Shows a user's reservations as tabs, one ReservedFragment per entry of STATUSES and all for the
 * same user id, each titled by TITLES at the same index. The fragments list is both the adapter's
 * source and the set that resetFragments reloads. For that reason, instantiateItem writes back
 * whichever instance the FragmentManager actually attaches, so a reset reaches the fragments on
 * screen.
 */
package ir.bravalia.shafadoc.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.fragments.ReservedFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * "My reservations": one tab per reservation status, each a ReservedFragment of the user's
 * reservations with that status. The user is the "userId" extra, else the logged-in account;
 * "page" opens a given tab (3 = cancelled by the centre).
 */
public class ReservedTimesActivity extends BaseActivity {

    private static final String TAG = "ReservedTimesActivity";
    /**
     * STATUSES and TITLES are parallel arrays, so a new status needs a title at the same index.
     * Their length sets the tab count.
     */
    static final String[] STATUSES = {"Reserved", "Visited", "Cancelled", "CancelledByAdmin"};
    static final String[] TITLES = {"رزرو شده", "مراجعه شده", "لغو شده", "لغو شده توسط مرکز"};
    private final List<ReservedFragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserved_times);

        // Without the extra, the stored account id is used; if that is missing too, the id is 0.
        long userId = getIntent().getLongExtra("userId",
                getSharedPreferences("account", MODE_PRIVATE).getLong("id", 0));
        String name = getIntent().getStringExtra("name");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.reserved_times) + (name != null ? " - " + name : ""));

        for (String status : STATUSES)
            fragments.add(ReservedFragment.newInstance(userId, status));

        ViewPager viewPager = findViewById(R.id.viewPager);
        // A limit equal to the tab count keeps every tab loaded, so resetFragments can reach all
        // of them.
        viewPager.setOffscreenPageLimit(fragments.size());
        // With this behavior, only the visible tab is resumed; the others stay started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ReservedFragment fragment = (ReservedFragment) super.instantiateItem(container, position);
                // After the activity is recreated, the FragmentManager restores its existing
                // fragments instead of calling getItem. Storing the returned instance keeps
                // resetFragments from resetting fragments that were never attached.
                fragments.set(position, fragment);
                return fragment;
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
        // Clamped to the last tab, so, for example, page 7 opens tab 3.
        viewPager.setCurrentItem(Math.min(getIntent().getIntExtra("page", 0), fragments.size() - 1));
    }

    /** Loads every tab again from its first page, e.g. after a cancellation moved a reservation. */
    public void resetFragments() {
        // Resets each entry of the list, which instantiateItem keeps in step with the attached
        // fragments.
        for (ReservedFragment fragment : fragments)
            fragment.reset();
    }

    @Override
    String getTAG() {
        return TAG;
    }
}
