/*
 * Shows a vertical list of medical categories, either specialties or paraclinic services depending
 * on mode, and opens SearchActivity with a search query derived from the tapped item's title.
 * onCreateView reads the optional "type" argument, inflates the RecyclerView and calls
 * prepareList. prepareList pairs each title from a string-array resource with an icon key at the
 * same index, attaches the click handler and sets the adapter. The icon arrays are static, so
 * every instance of the fragment shares their current contents.
 */
package ir.bravalia.shafadoc.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.CatAdapter;
import ir.bravalia.shafadoc.Models.CatModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.activities.SearchActivity;
import ir.bravalia.shafadoc.interfaces.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpecsFragment extends Fragment {

    /**
     * The inflated layout root is itself this RecyclerView.
     */
    RecyclerView recyclerView;

    /**
     * Icon keys in the same order as the titles in R.array.cats, so entry i here belongs to title
     * i there.
     */
    private static String[] CatIcons = new String[]{
            "allergy",
            "ancology",
            "orthopaedics",
            "kidney",
            "anesthesiologist",
            "pathology",
            "geriatric",
            "family",
            "forensic_toxicology",
            "dermatologist",
            "nutrition",
            "surgery",
            "orology",
            "spinal",
            "eye",
            "checkup",
            "blood",
            "inner",
            "dentist",
            "radiotherapy",
            "psychology",
            "psy",
            "romatology",
            "lung",
            "gynecologist",
            "beauty",
            "genetic",
            "emergency_med",
            "pain",
            "herbal",
            "physical",
            "infection",
            "glands",
            "physiotherapy",
            "heart",
            "therapist",
            "pediatrician",
            "speech_language",
            "digestive",
            "ent",
            "wifery",
            "brain",
            "infertility"

    };
    /**
     * Holds the full 43-entry array, since prepareList may point CatIcons at a shortened copy and
     * later restores it from here.
     */
    private static String[] CatIconsForConsultation = CatIcons;

    /**
     * Icon keys matched by position to the titles in R.array.para_clinic.
     */
    private static final String[] ParaClinicIcons = new String[]{

            "lab",
            "opto",
            "audiometry",
            "nuclearmedicine",
            "radiotherapy",
            "radiology",
            "radiography",
            "mri",

    };

    /**
     * Empty until the first click, which stores that item's title here.
     */
    String specialityType = "";
    /**
     * Set from the "type" argument; "online_consultation" selects the reduced list, and any
     * non-empty value makes every click pass type online_consultation.
     */
    String ServiceType = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments Bundle.
        if (getArguments().getString("type") != null) {
            ServiceType = getArguments().getString("type");
        }

        recyclerView = (RecyclerView) inflater.inflate(
                R.layout.fragment_specs, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A freshly inflated list has no adapter yet, so it is built here.
        if (recyclerView.getAdapter() == null) {
            prepareList();
        }

        return recyclerView;
    }

    /**
     * True shows specialties, false shows paraclinic services.
     */
    private boolean mode = true;

    /**
     * Only a real change of mode clears the adapter, so items from the old mode are not left on
     * screen; the list is filled again when prepareList runs.
     */
    public void setMode(boolean val) {
        if (mode != val) {
            mode = val;
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        }
    }

    public void prepareList() {
        CatModel[] arrayList;

        int cats = R.array.cats;

        if (ServiceType.equals("online_consultation")) {
            // Arrays.asList is fixed-size, so it is copied into an ArrayList before remove; each
            // remove(Object) drops one matching entry, taking 43 keys down to 41.
            List<String> mutableCatIcons = new ArrayList<>(Arrays.asList(CatIcons));
            mutableCatIcons.remove("radiotherapy");
            mutableCatIcons.remove("pathology");
            // Reassigns the static reference to a new array, leaving the original array that
            // CatIconsForConsultation points to intact.
            CatIcons = mutableCatIcons.toArray(new String[0]);
            cats = R.array.cats_for_consultation;
        } else {
            CatIcons = CatIconsForConsultation;
        }


        String[] titles;
        if (mode) {
            titles = getResources().getStringArray(cats);
            arrayList = new CatModel[CatIcons.length];
        } else {
            titles = getResources().getStringArray(R.array.para_clinic);
            arrayList = new CatModel[ParaClinicIcons.length];
        }

        // The loop follows the titles, so each title array must be the same length as its icon
        // array; more titles than icons throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            CatModel catModel = new CatModel();
            catModel.title = titles[i];
            catModel.img = mode ? CatIcons[i] : ParaClinicIcons[i];
            arrayList[i] = catModel;
        }

        // mode is read when the click happens, not when the listener is added.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent intent = new Intent(getContext(), SearchActivity.class);
                // position indexes arrayList, which the adapter shows in the same order.
                String query = arrayList[position].title;

                // Paraclinic mode limits visibleTypes to "0"; some cases below overwrite it with
                // their own value.
                if (!mode) {
                    intent.putExtra("visibleTypes", "0");
                }

                // Map the shown title to the search query key
                switch (query) {

                    case "رادیولوژی، سونوگرافی":
                        query = "رادیولوژی-سونوگرافی-icon";
                        break;

                    case "بینایی سنجی":
                        intent.putExtra("visibleTypes", "03");
                        query = "بینایی-سنجی-para-icon";
                        break;
                    case "پزشک سالمندان":
                        query = "سالمندان-icon";
                        break;
                    case "طب تسکینی و درد":
                        query = "طب-تسکینی-و-درد-icon";
                        break;
                    case "چکاپ و طب پیشگیری":
                        query = "چکاپ-icon";
                        break;
                    case "بیهوشی و مراقبت\u200cهای ویژه":
                        query = "بیهوشی-icon";
                        break;
                    case "بیماری\u200cهای داخلی کلیه":
                        query = "داخلی-کلیه-icon";
                        break;
                    case "روماتولوژی":
                        query = "روماتولوژی";
                        break;
                    case "پرتونگاری":
                        query = "پرتونگاری-para-icon";
                        break;
                    case "جراحی مغز، اعصاب و ستون فقرات":
                        query = "جراحی-مغز-و-اعصاب ستون-فقرات-icon";
                        break;
                    case "پزشکی قانونی":
                        query = "پزشکی-قانونی-icon";
                        break;
                    case "مغز و اعصاب":
                        query = "نورولوژی-icon";
                        break;
                    case "طب هسته\u200cای":
                        query = "طب-هسته-ای-para-icon";
                        break;
                    case "ناباروری":
                        query = "نازایی-و-ناباروری-icon";
                        break;
                    case "ریه":
                        query = "ریه-icon";
                        break;
                    case "گوش، حلق و بینی":
                        query = "گوش-حلق-بینی-icon";
                        break;
                    case "کاردرمانی":
                        query = "کار-درمانی-icon";
                        break;
                    case "ژنتیک پزشکی":
                        query = "ژنتیک-icon";
                        break;
                    case "غدد و دیابت":
                        query = "غدد و دیابت-icon";
                        break;
                    case "ام آر آی":
                        query = "ام-آر-آی";
                        break;
                    case "آلرژی":
                        query = "آلرژی-icon";
                        break;
                    case "آزمایشگاه":
                        // The query stays the raw title here; the "type" set on this line is
                        // replaced if ServiceType is non-empty.
                        intent.putExtra("type", "0215");
                        intent.putExtra("visibleTypes", "0215");
                        break;
                    case "رادیوتراپی":
                        query = "رادیوتراپی-para-icon";
                        break;
                    // These titles are sent unchanged as the query.
                    case "دندانپزشکی":
                    case "روانشناسی":
                        break;
                    case "شنوایی شناسی":
                        intent.putExtra("visibleTypes", "03");
                        query = "ادیولوژیست-para-icon";
                        break;
                    default:
                        // Spaces become hyphens and "-icon" is appended, so "A B C" becomes
                        // "A-B-C-icon".
                        query = query.replaceAll(" ", "-") + "-icon";
                        break;

                }

                // Set only once per fragment instance, so every later click sends the first
                // clicked title as speciality.
                if (specialityType.length() == 0) {
                    specialityType = arrayList[position].title;
                }

                intent.putExtra("query", query);
                intent.putExtra("speciality", specialityType);
                intent.putExtra("title", arrayList[position].title);

                if (ServiceType.length() != 0) {
                    // Overwrites any "type" the switch put on the intent.
                    intent.putExtra("type", "online_consultation");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        }));

        CatAdapter adapter = new CatAdapter(arrayList, getContext());
        recyclerView.setAdapter(adapter);
    }

}
