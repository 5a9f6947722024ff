/*
 * A custom ImageView that sizes itself to its drawable's proportions within the space its measure
 * specs give it, optionally capped by a fraction of a chosen ancestor's size. The constructor
 * reads the styled attributes once into final fields: which axes drive the sizing (bit flags), the
 * ancestor's id, and the width and height ratios. onMeasure first computes the content space
 * without padding and shrinks it to the ancestor cap. It then scales the drawable's intrinsic size
 * on the driven axes and hands EXACTLY specs to super.onMeasure.
 */
package com.IxriVia.sansinternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean widthDriven;
	private final boolean heightDriven;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Axis flags: 1 = width, 2 = height
		widthDriven = (attrArray.getInt(R.styleable.AspectRatioImageView_aspectAxes, 0) & 1) == 1;
		// Bit 2 selects height; an aspectAxes value of 3 sets both flags, which makes onMeasure
		// fit the drawable inside both dimensions.
		heightDriven = (attrArray.getInt(R.styleable.AspectRatioImageView_aspectAxes, 0) & 2) == 2;
		// NO_ID means no target ancestor, which turns the ancestor cap off.
		ratioTargetId = attrArray.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
		// Both ratios default to 1.0, and with both at 1.0 onMeasure skips the ancestor cap
		// entirely.
		widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Recycling must come after every read from attrArray.
		attrArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec mode is ignored, so only the axis that onMeasure derives replaces these sizes;
		// the other axis keeps the raw spec size.
		int measureW = MeasureSpec.getSize(widthMeasureSpec);
		int measureH = MeasureSpec.getSize(heightMeasureSpec);
		int paddingLR = this.getPaddingLeft() + this.getPaddingRight();
		int paddingTB = this.getPaddingTop() + this.getPaddingBottom();
		// This is the content space without padding, and it goes negative when padding exceeds the
		// spec size.
		double parentW = MeasureSpec.getSize(widthMeasureSpec) - paddingLR;
		double parentH = MeasureSpec.getSize(heightMeasureSpec) - paddingTB;
		
		if ((ratioTargetId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Build parent dimension override information
			ViewParent parentView = this.getParent();
			// The walk stops at the first ancestor whose id matches, or at a parent that is not a
			// View, in which case no cap applies.
			while (parentView instanceof View) {
				if (((View) parentView).getId() == ratioTargetId) {
					ViewGroup.LayoutParams parentLayoutParams = ((View) parentView).getLayoutParams();
					if (parentLayoutParams != null) {
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead. Example: ancestor 1000 px, widthRatio 0.5, padding 20 gives
						// overrideW 480.
						double overrideW = ((parentLayoutParams.width > 0) ? parentLayoutParams.width : ((View) parentView).getMeasuredWidth()) * widthRatio - paddingLR;
						double overrideH = ((parentLayoutParams.height > 0) ? parentLayoutParams.height : ((View) parentView).getMeasuredHeight()) * heightRatio - paddingTB;
						// The override can only shrink the space, and a non-positive override is
						// ignored; with parentW 900 and overrideW 480, parentW becomes 480.
						if ((overrideW > 0) && (parentW > overrideW)) {
							parentW = overrideW;
						}
						if ((overrideH > 0) && (parentH > overrideH)) {
							parentH = overrideH;
						}
					}
					// The loop ends at the matching ancestor even when it has no layout params.
					break;
				}
				parentView = parentView.getParent();
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null) {
			if (widthDriven && heightDriven) {
				double intrinsicW = d.getIntrinsicWidth();
				double intrinsicH = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report a non-positive value here, so
				// measurement falls back to the plain ImageView behaviour.
				if ((intrinsicW > 0) && (intrinsicH > 0)) {
					double widthScale = Math.abs(parentW / intrinsicW);
					double heightScale = Math.abs(parentH / intrinsicH);
					// The smaller scale keeps both sides inside the space. Example: space 400x300
					// with a 200x100 drawable gives scales 2 and 3, so scale is 2 and the content
					// is 400x200.
					double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					measureW = paddingLR + (int) ((intrinsicW * scale) + 0.5);
					measureH = paddingTB + (int) ((intrinsicH * scale) + 0.5);
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(measureW, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(measureH, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthDriven) {
				double iW = d.getIntrinsicWidth();
				if (iW > 0) {
					// The width spec is passed through unchanged and only the height is derived.
					// Example: parentW 300 with a 200x100 drawable gives a height of 150 plus
					// padding.
					parentH = parentW * d.getIntrinsicHeight() / iW;
					measureH = paddingTB + (int) (parentH + 0.5);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(measureH, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightDriven) {
				double iH = d.getIntrinsicHeight();
				if (iH > 0) {
					// This mirrors the width-driven case: the height spec is kept and the width
					// follows from the drawable's ratio.
					parentW = parentH * d.getIntrinsicWidth() / iH;
					measureW = paddingLR + (int) (parentW + 0.5);
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(measureW, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With no axis flag set, the view measures like a plain ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
