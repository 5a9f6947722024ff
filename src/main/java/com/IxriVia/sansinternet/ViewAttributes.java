package com.IxriVia.sansinternet;

/**
 * Attribute sets that the app's custom views read, from res/values/attrs.xml.
 */
final class ViewAttributes {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}

}
