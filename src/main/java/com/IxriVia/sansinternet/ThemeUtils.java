/*
 * Static helpers that read theme attributes through Context.getTheme. The resolve helpers answer 0
 * when an attribute is absent, and getInactiveColor falls back to an alpha of 0.5. resolveTheme
 * wraps a context so that the other helpers read another theme's values.
 */
package com.IxriVia.sansinternet;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources that the screens take from their theme.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource a theme attribute names, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, references are followed, so resourceId is the final
		// resource and not an intermediate attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context styled with a theme, to read that theme's colours. */
	public static Context resolveTheme(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/** The colour of a theme attribute, or 0. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// An attribute that points to a colour resource, possibly a state list, yields that
		// resource's default colour. A literal colour has resourceId 0 and carries its value in
		// data.
		return (value.resourceId != 0) ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
	}

	/** The colour of text and icons on a toolbar in that theme. */
	public static int getToolbarColor(Context toolbarTheme) {
		return resolveColor(toolbarTheme, android.R.attr.textColorPrimary);
	}

	/** The active colour faded by the theme's disabled alpha, for controls that are off. */
	public static int getInactiveColor(Context toolbarTheme, int activeColor) {
		TypedValue value = new TypedValue();
		float alpha = toolbarTheme.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		// Only alpha is scaled. For example, opaque white 0xFFFFFFFF with a disabled alpha of 0.5
		// gets alpha round(255 × 0.5) = 128, and the red, green and blue stay 255.
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}

}
