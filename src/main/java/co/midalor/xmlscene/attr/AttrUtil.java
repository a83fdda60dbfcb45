/*
 * Turns attribute strings from scene markup into dimensions, booleans and pairs of values, and
 * sets view backgrounds on old and new Android versions. parseStringPairInBraces first strips one
 * outer brace pair with removeBraces. It then splits the rest at a comma that lies outside any
 * nested braces, and turns a lone '@' into "100%". parseDimension reads an optional leading '@'
 * and trailing '%' around a float. Every member is static and they share only constants.
 */
package co.midalor.xmlscene.attr;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;

public class AttrUtil {
	public static final String FULL_SCREEN_VALUE = "fullscreen";
	public static final String FULL_VALUE = "full";
	/**
	 * One shared instance whose value is set once, by the instance initializer, when the class
	 * loads.
	 */
	public static final PSizeAttribute MATCH_PARENT_SIZE_ATTRIBUTE = new PSizeAttribute() {
		{
			setupValue("-1,-1");
		}
	};
	private static final int JELLY_BEAN_API_VERSION_NUMBER = 16;
	private static final String HUNDRED_PERCENT_STRING = "100%";
	private static final char CLOSE_BRACE_CHAR = '}';
	private static final char OPEN_BRACE_CHAR = '{';
	private static final char COMMA_CHAR = ',';
	private static final char PERCENT_CHAR = '%';
	private static final char AT_CHAR = '@';
	private static final int ZERO_VALUE = 0;

	/**
	 * parseBoolean compares these names against the upper-cased input, so "yes", "No" and "TRUE"
	 * all match.
	 */
	public enum BooleanValues {
		TRUE(true),
		FALSE(false),
		YES(true),
		NO(false);

		private final boolean value;

		BooleanValues(boolean value) {
			this.value = value;
		}

	}

	/**
	 * The case-insensitive check already covers the exact match. value must be non-null, since
	 * toString is called on it.
	 */
	public static boolean isFullScreenValue(CharSequence value) {
		return FULL_SCREEN_VALUE.equals(value) || FULL_SCREEN_VALUE.equalsIgnoreCase(value.toString());
	}

	public static boolean isFullValue(CharSequence value) {
		return FULL_VALUE.equalsIgnoreCase(value.toString());
	}

	/**
	 * example "{10@100% , @50% }" (without quotes ").
	 * Used for relative size or position.
	 *
	 * @param valueInBraces the value to split at its top-level comma
	 * @return the two parts, or null if there is no top-level comma
	 */
	public static Pair<String, String> parseStringPairInBraces(String valueInBraces) {
		if (valueInBraces == null) {
			return null;
		}
		String valueAux = AttrUtil.removeBraces(valueInBraces);
		if (valueAux == null) {
			return null;
		}
		final int length = valueAux.length();
		String firstValue = null;
		StringBuilder currentBuilder = new StringBuilder(length);
		StringBuilder secondBuilder = null;
		// Counts nested braces so that commas inside them stay in the current part. A stray '}'
		// never drives it below zero.
		int bracesLevel = 0;
		for (int i = 0; i < length; i++) {
			char currentChar = valueAux.charAt(i);
			if (isWhiteSpace(currentChar)) {
				continue;
			}
			if (currentChar == OPEN_BRACE_CHAR) {
				bracesLevel++;
			}
			if ((currentChar == CLOSE_BRACE_CHAR) && (bracesLevel > 0)) {
				bracesLevel--;
			}
			if (currentChar == AT_CHAR) {
				char previousChar = getPreviousChar(valueAux, i);
				char nextChar = getNextChar(valueAux, i);
				// A bare '@' that is a whole part becomes "100%". For example, "{10@100%,@}" loses
				// its outer braces to give "10@100%,@". The last '@' is at the end and follows a
				// comma, so the pair is ("10@100%", "100%").
				if (((i == 0) && (nextChar == COMMA_CHAR)) || ((i == (length - 1)) && (previousChar == COMMA_CHAR)) || ((previousChar == OPEN_BRACE_CHAR) &&
						(nextChar == COMMA_CHAR)) || ((previousChar == COMMA_CHAR) && (nextChar == CLOSE_BRACE_CHAR))) {
					currentBuilder.append(HUNDRED_PERCENT_STRING);
				} else {
					currentBuilder.append(currentChar);
				}
			} else if ((currentChar == COMMA_CHAR) && (bracesLevel == 0)) {
				// Each top-level comma starts a new part, so with two or more such commas the pair
				// holds the last two parts.
				firstValue = currentBuilder.toString();
				secondBuilder = new StringBuilder(length - i);
				currentBuilder = secondBuilder;
				continue;
			} else {
				currentBuilder.append(currentChar);
			}
		}

		// No top-level comma was found, so there is no pair.
		if (secondBuilder == null) {
			return null;
		}
		return new Pair<String, String>(firstValue, secondBuilder.toString());
	}

	/**
	 * Skips whitespace. It returns '\0' at the string's end, which never equals a brace or a
	 * comma.
	 */
	private static char getNextChar(String string, int indexOfCurrent) {
		for (int i = indexOfCurrent + 1; i < string.length(); i++) {
			char c = string.charAt(i);
			if (isWhiteSpace(c)) {
				continue;
			}
			return c;
		}
		return '\0';
	}

	private static char getPreviousChar(String string, int indexOfCurrent) {
		for (int i = indexOfCurrent - 1; i >= 0; i--) {
			char c = string.charAt(i);
			if (isWhiteSpace(c)) {
				continue;
			}

			return c;
		}
		return '\0';
	}

	private static boolean isWhiteSpace(int c) {
		// isSpaceChar also catches the no-break space, which isWhitespace excludes.
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	public static String removeBraces(String valueInBraces) {
		if (TextUtils.isEmpty(valueInBraces)) {
			return null;
		}
		// Strips at most one brace at each end, and each end is checked on its own, so "{a"
		// becomes "a".
		int beginIndex = valueInBraces.charAt(0) == OPEN_BRACE_CHAR ? 1 : 0;
		int length = valueInBraces.length();
		int endIndex = valueInBraces.charAt(length - 1) == CLOSE_BRACE_CHAR ? length - 1 : length;
		return valueInBraces.substring(beginIndex, endIndex);
	}

	public static PDimension parseDimension(PDimension.DimensionType type, String dimensionAsString) {
		if (TextUtils.isEmpty(dimensionAsString)) {
			return new PDimension(type);
		}
		dimensionAsString = dimensionAsString.trim();
		boolean isInBraces = false;
		int length = dimensionAsString.length();
		int firstChar = 0;
		int lastChar = length;
		// For example, "@50%" gives the value 50 with percent and in-braces set. A number that
		// fails to parse, such as "%" alone, leaves the value at 0.
		if (dimensionAsString.charAt(0) == AT_CHAR) {
			isInBraces = true;
			firstChar++;
		}
		boolean isPercent = false;
		if (dimensionAsString.charAt(lastChar - 1) == PERCENT_CHAR) {
			isPercent = true;
			lastChar--;
		}
		String substring = dimensionAsString.substring(firstChar, lastChar);
		float dimensionValue = ZERO_VALUE;
		try {
			dimensionValue = Float.parseFloat(substring);
		} catch (NumberFormatException e) {
		}
		return new PDimension(type, dimensionValue, isPercent, isInBraces);
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view, Drawable drawable) {
		if (view == null) {
			return;
		}
		// Uses the deprecated setter below API 16, the level where setBackground first appears.
		if (Build.VERSION.SDK_INT < JELLY_BEAN_API_VERSION_NUMBER) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	public static boolean parseBoolean(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}

		// Order of checks: a matching name wins, then any number counts as true unless it is zero.
		// For example, "no" gives false, "0.0" gives false and "abc" gives true.
		for (BooleanValues booleanDefinitions : BooleanValues.values()) {
			if (booleanDefinitions.name().equals(value.toUpperCase())) {
				return booleanDefinitions.value;
			}
		}

		try {
			return Float.parseFloat(value) != ZERO_VALUE;
		} catch (NumberFormatException e) {
			// something else than 0 is true
			return true;
		}
	}
}
