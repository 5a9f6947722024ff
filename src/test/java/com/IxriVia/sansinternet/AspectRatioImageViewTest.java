/*
 * Robolectric tests of AspectRatioImageView's sizing. A 100x50 drawable, with a ratio of 2:1, is
 * measured under exact 300x400 specs with different aspectAxes flags, and the measured width or
 * height is checked against the ratio.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** Measures a 100x50 drawable in a 300x400 box with the given aspectAxes flags. */
	private static int[] measure(String axes) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAxes, axes).build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		// EXACTLY specs would normally fix the size at 300x400, so any other result shows the view
		// replacing the spec with the ratio.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void sizesFromTheFlaggedAxes() {
		// Both axes: fits inside the box, 300x150.
		assertEquals(300, measure("width|height")[0]);
		// Fitting 2:1 inside 300x400 is limited by width, and 300 / 2 = 150 leaves room in the 400
		// height.
		assertEquals(150, measure("width|height")[1]);
		// Width driven: width stays, height follows it.
		assertEquals(150, measure("width")[1]);
		// Height driven: height stays at 400, width follows it.
		assertEquals(800, measure("height")[0]);
	}

	@Test
	public void keepsItsSizeWhenNoAncestorIsTheRatioTarget() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAxes, "width|height")
				.addAttribute(R.attr.ratioTarget, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		assertEquals(300, view.getMeasuredWidth());
	}
}
