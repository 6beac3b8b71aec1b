// Stand-in for the trinea common library's TimeUtils: formats a millisecond time.
package cn.trinea.android.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	public static String getTime(long timeInMillis, SimpleDateFormat dateFormat) {
		return dateFormat.format(new Date(timeInMillis));
	}
}
