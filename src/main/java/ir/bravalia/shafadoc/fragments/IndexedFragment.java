package ir.bravalia.shafadoc.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the tabs of a centre's page (doctors, services, sub-centres, gallery), which the pages
 * keep in one list for their pager.
 */
public class IndexedFragment extends Fragment {
}
