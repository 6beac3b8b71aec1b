// Stand-in for the trinea common library's StringUtils: the one check the app calls.
package cn.trinea.android.common.util;

public class StringUtils {

	/** True for null or a zero-length text. */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
