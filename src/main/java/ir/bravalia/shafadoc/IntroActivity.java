/*
 * Runs an intro ViewPager whose pages come from IntroPagerAdapter. Six dot images mark the current
 * position, and a next image advances the pager by one page per tap. A ViewPager.f listener is
 * registered before the adapter is set, and its b(int position) swaps the dot drawables by
 * position. It also hides the next image on the last position and shows it again on the one
 * before. IntroPageTransformer is passed to the pager last.
 */
package ir.bravalia.shafadoc;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import ir.bravalia.shafadoc.adapter.IntroPagerAdapter;

public class IntroActivity extends android.support.v7.a.f {
    ViewPager viewPager;
    /**
     * The dots map to positions 0 to 5 in the switch below; nextButton is an ImageView used as the
     * forward control.
     */
    ImageView dot1,dot2,dot3,dot4,dot5,dot6,nextButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_layout);

        dot1 = (ImageView)findViewById(R.id.dot1);
        dot2 = (ImageView)findViewById(R.id.dot2);
        dot3 = (ImageView)findViewById(R.id.dot3);
        dot4 = (ImageView)findViewById(R.id.dot4);
        dot5 = (ImageView)findViewById(R.id.dot5);
        dot6 = (ImageView)findViewById(R.id.dot6);

        nextButton = (ImageView)findViewById(R.id.intro_next);

        viewPager = (ViewPager)findViewById(R.id.viewpager);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No bound check is made here; ViewPager clamps an index past the last page to the
                // last page.
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
            }
        });


        // VIEW PAGER CHANGE LISTENING
        viewPager.a(new ViewPager.f() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void b(int position) {
                // Each case redraws only the new position's dot and its direct neighbours. The
                // indicator therefore relies on positions changing one step at a time: going from
                // 0 to 2 would leave dot 1 selected.
                switch (position) {
                    case 0:
                        dot1.setImageResource(R.drawable.dot_selected);
                        dot2.setImageResource(R.drawable.dot_not_selected);
                        break;
                    case 1:
                        dot1.setImageResource(R.drawable.dot_not_selected);
                        dot2.setImageResource(R.drawable.dot_selected);
                        dot3.setImageResource(R.drawable.dot_not_selected);
                        break;
                    case 2:
                        dot2.setImageResource(R.drawable.dot_not_selected);
                        dot3.setImageResource(R.drawable.dot_selected);
                        dot4.setImageResource(R.drawable.dot_not_selected);
                        break;
                    case 3:
                        dot3.setImageResource(R.drawable.dot_not_selected);
                        dot4.setImageResource(R.drawable.dot_selected);
                        dot5.setImageResource(R.drawable.dot_not_selected);
                        break;
                    case 4:
                        dot4.setImageResource(R.drawable.dot_not_selected);
                        dot5.setImageResource(R.drawable.dot_selected);
                        dot6.setImageResource(R.drawable.dot_not_selected);
                        // Showing the next image here undoes the GONE set by the default case when
                        // the user swipes back from the last page.
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                    // Handles position 5 and any higher position: dot 6 is selected and the
                    // forward control is hidden.
                    default:
                        dot5.setImageResource(R.drawable.dot_not_selected);
                        dot6.setImageResource(R.drawable.dot_selected);
                        nextButton.setVisibility(View.GONE);
                        break;

                }
            }

            @Override
            public void a(int state) {

            }
        });

        viewPager.setAdapter(new IntroPagerAdapter(f()));

        viewPager.a(false, new IntroPageTransformer());
    }
}
