/*
 * Scales pages by their distance from the centre, between 1 at the centre and 0.93 at one page
 * away, and nudges side pages toward the middle.
 */
package com.quick.gamebox.game.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PagerTransformer implements ViewPager.PageTransformer {
	private String tag = "PagerTransformer";
	@Override
	public void transformPage(View page, float position) {

		if (position <= 1.0f) {

			if(position < -1.0f){
				position = -1.0f;
			}

			final float MIN_SCALE = 0.93f;
			// Example: position 0.5 gives 0.93 + 0.07 × 0.5 = 0.965.
			float factor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));

			page.setScaleX(factor);

			if (position > 0) {
				page.setTranslationX(-factor * 2f);
			} else if (position < 0) {
				page.setTranslationX(factor * 2f);
			}
			page.setScaleY(factor);

		} else {
			// Pages beyond one page to the right keep the smallest scale.
			page.setScaleX(0.93f);
			page.setScaleY(0.93f);
		}

	}



}
