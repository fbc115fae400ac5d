// TEMPORARY stand-in (issue 6's branch only; drop at merge): issue 4 writes the suggestions fragment.
package ir.bravalia.shafadoc.fragments;

public class SearchFragment extends androidx.fragment.app.Fragment {
    public void filter(String text) {
    }
}
