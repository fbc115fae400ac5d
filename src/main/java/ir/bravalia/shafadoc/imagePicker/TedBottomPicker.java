/*
 * Builds and shows a bottom-sheet image picker for a FragmentActivity. with() returns a Builder,
 * and show or showMultiImage stores the single- or multi-image callback, then creates the dialog
 * and shows it through the activity's support FragmentManager.
 */
package ir.bravalia.shafadoc.imagePicker;

import androidx.fragment.app.FragmentActivity;

public class TedBottomPicker extends TedBottomSheetDialogFragment {


    public static Builder with(FragmentActivity activity) {
        return new Builder(activity);
    }


    public static class Builder extends BaseBuilder<Builder> {

        /**
         * Private, so a Builder can only be obtained through with().
         */
        private Builder(FragmentActivity activity) {
            super(activity);
        }


        public void show(OnImageSelectedListener onImageSelectedListener) {
            this.onImageSelectedListener = onImageSelectedListener;
            create().show(fragmentActivity.getSupportFragmentManager());
        }

        public void showMultiImage(OnMultiImageSelectedListener onMultiImageSelectedListener) {
            this.onMultiImageSelectedListener = onMultiImageSelectedListener;
            create().show(fragmentActivity.getSupportFragmentManager());
        }
    }
}
