/*
 * Static helpers for strings and values: blank checks for several types, trimming, m:ss
 * formatting, mapping level and language codes to Android string resource ids, a shortened MD5 hex
 * digest, and labels that show how long ago a timestamp was. None of them keeps state, and the
 * mappers return R.string ids for the caller to resolve.
 */
package com.hj.utils;

import com.hj.dictation_news.R;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class StringUtil {
	private static final String TAG = "StringUtil";
	
	/**
	 * 描述：用于去除前后空格
	 * 
	 * @param str
	 * @return
	 */
	public static String trim(String str) {
		// Null and empty strings are returned unchanged, so null in gives null out.
		if (str == null || str.length() == 0) {
			return str;
		}
		return str.trim();
	}
	
	/**
	 * 描述：判断一个 Collection 是否为空.
	 * 
	 * @param c
	 * @return
	 */
	public static boolean isBlank(Collection<?> c) {
		if (c == null || c.size() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 描述：判断一个 byte[] 是否为空.
	 * 
	 * @param bys
	 * @return
	 */
	public static boolean isBlank(byte[] bys) {
		if (bys == null || bys.length == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 描述：判断一个 String 是否为空.
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isBlank(String str) {
		// Whitespace-only text counts as blank, so "  " returns true.
		if (str == null || str.trim().length() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 描述：判断一个 Object 是否为空.
	 * 
	 * @param obj
	 * @return
	 */
	public static boolean isBlank(Object obj) {
		// This overload is chosen only when the argument's static type is none of the more
		// specific ones, so it checks the runtime type again.
		boolean flag = false;
		if (obj == null) {
			flag = true;
		} else if (obj instanceof String) {
			String str = (String) obj;
			if (str.trim().length() == 0) {
				flag = true;
			} else {
				flag = false;
			}
		} else if (obj instanceof Collection) {
			Collection<?> c = (Collection<?>) obj;
			if (c.size() == 0) {
				flag = true;
			} else {
				flag = false;
			}
		} else if (obj instanceof byte[]) {
			byte[] bys = (byte[]) obj;
			if (bys.length == 0) {
				flag = true;
			} else {
				flag = false;
			}
		} else if (obj instanceof int[]) {
			int[] ints = (int[]) obj;
			if (ints.length == 0) {
				flag = true;
			} else {
				flag = false;
			}
		} else {
			// Any other type, such as an Integer or a long[], throws instead of counting as
			// non-blank.
			throw new IllegalArgumentException(
					"undefined type: " + obj.getClass().getName());
		}
		return flag;
	}

	
	/**
	 * Splits seconds into minutes and seconds and pads only the seconds: 125 gives "2:05" and 600
	 * gives "10:00"; minutes are neither padded nor capped.
	 */
	public static String secondToTime(int second) {
		int min =  second / 60;
		int sec = second % 60;
		
		String time = null;
		if(sec<10){ 
			time = min + ":0"+sec;
		}else{
			time = min + ":"+sec;
		}
		return time;
	}

	/**
	 * 级别转换到 int（故事详情页）.
	 * 
	 * @param level
	 *            (0,1,2,3,4,5)
	 * @return
	 */
	public static int levelToDiff(String level) {
		// level_1 is the default, so "1", a blank value or an unknown code such as "9" all map to
		// it.
		int resId = R.string.level_1;
		if (!isBlank(level)) {
			if (level.equals("0")) {
				resId = R.string.all_level;
			} else if (level.equals("2")) {
				resId = R.string.level_2;
			} else if (level.equals("3")) {
				resId = R.string.level_3;
			} else if (level.equals("4")) {
				resId = R.string.level_4;
			} else if (level.equals("5")) {
				resId = R.string.level_5;
			}
		}
		return resId;
	}

	/**
	 * 级别转换到 int（播放器使用）.
	 * 
	 * @param level
	 *            (0,1,2,3,4,5)
	 * @return
	 */
	public static int levelToDiff(int level) {
		// Same mapping as the String overload, with level_1 for 1 and for any unmatched number.
		int resId = R.string.level_1;
		if (level == 0) {
			resId = R.string.all_level;
		} else if (level == 2) {
			resId = R.string.level_2;
		} else if (level == 3) {
			resId = R.string.level_3;
		} else if (level == 4) {
			resId = R.string.level_4;
		} else if (level == 5) {
			resId = R.string.level_5;
		}
		return resId;
	}

	/**
	 * @param lang
	 * @return
	 */
	public static int langToText(String lang) {
		// English is the default; only "jp", "fr" and "kr", in any case, map elsewhere, and a null
		// lang throws NullPointerException.
		int resultResId = R.string.English;
		if (lang.equalsIgnoreCase("jp")) {
			resultResId = R.string.Japanese;
		} else if (lang.equalsIgnoreCase("fr")) {
			resultResId = R.string.French;
		} else if (lang.equalsIgnoreCase("kr")) {
			resultResId = R.string.Korean;
		}
		return resultResId;
	}

	/**
	 * 描述：MD5加密
	 * 
	 * @param str
	 * @return String
	 */
	public static String MD5(String str) {
		// Any failure, including a null str, is swallowed and leaves the empty string.
		String md5String = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(str.getBytes());
			// The 16-byte digest gives 32 hex chars, and substring(8, 24) keeps the middle 16,
			// which are digest bytes 4 to 11; getBytes uses the platform charset.
			md5String = toHex(digest.digest()).substring(8, 24);
		} catch (Exception e) {
		}
		return md5String;
	}

	private static String toHex(byte[] buffer) {
		StringBuffer sb = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++) {
			// Each byte becomes two lowercase hex digits, high nibble first, so 0xA7 gives "a7";
			// the masks stop negative bytes from sign-extending.
			sb.append(Character.forDigit((buffer[i] & 240) >> 4, 16));
			sb.append(Character.forDigit(buffer[i] & 15, 16));
		}
		return sb.toString();
	}

	// 时间计算，参数为毫秒数（可带 /Date(...)/ 包装）
	public static String progressDateUseMS(String timeStamp_ms){
		String resultDataStr = "";
		if(timeStamp_ms == null  || timeStamp_ms.length() == 0){
			return resultDataStr;
		}
		
		// A wrapped value such as "/Date(123)/" is cut down to "123" only when both markers are
		// present; a suffix such as "123+0800" then fails to parse and returns "".
		if(timeStamp_ms.indexOf("/Date(")>=0 && timeStamp_ms.indexOf(")/")>=0){
			timeStamp_ms = timeStamp_ms.replace("/Date(", "").replace(")/", ""); 
		}
		
		long ms = 0;
		try{
			ms = Long.parseLong(timeStamp_ms);
		}catch(NumberFormatException e){
			LogUtil.e(TAG, e.toString());
			return resultDataStr;
		}
		
		Date person_day = new Date(ms);
		Date currentTime = new Date();
		
		// Month-day is formatted in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		String comparedate = sdf.format(person_day).toString();
		
		// Elapsed whole seconds are split into days, leftover hours and leftover minutes; 90061 s
		// gives day 1, hour 1, minute 1, so the label is "1天前".
		long diff_second = (currentTime.getTime()-Long.parseLong(timeStamp_ms))/1000;
		long day = diff_second / ( 24 * 3600 );
		long hour = diff_second % ( 24 * 3600 ) / 3600;
		long minute = diff_second % 3600 / 60;
		
		// Over 14 days shows the month-day; otherwise the first positive unit wins, and under a
		// minute, or a future time with negative parts, shows "1分钟前".
		if(day > 14){
			resultDataStr = comparedate;
		}else if(day <= 14 && day > 0){
			resultDataStr = day + "天前";
		}else if(hour > 0){
			resultDataStr = hour + "小时前";
		}else if(minute > 0){
			resultDataStr = minute + "分钟前";
		}else{
			resultDataStr = "1分钟前";
		}
		
		return resultDataStr;
	}
	
	private static String progressDate(String releaseDate) {
		String resultDataStr = "";
		// Needs at least the 19 characters of yyyy-MM-ddTHH:mm:ss; text from a "+" onward is
		// dropped and the local time zone is assumed.
		if (isBlank(releaseDate) || releaseDate.length() < 19) {
			return resultDataStr;
		}

		String startTime_string; // 开始时间
		// 干掉时区
		if (releaseDate.indexOf("+") == -1) {
			startTime_string = releaseDate;
		} else {
			startTime_string = releaseDate.substring(0,
					releaseDate.indexOf("+"));
		}
		Date startTime = new Date();
		Date updateTime = new Date();
		SimpleDateFormat isoFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		try {
			startTime = isoFormat.parse(startTime_string);
		} catch (ParseException e) {
			LogUtil.e(TAG, "progressDate error:"+e.toString());
			return resultDataStr;
		}

		long diff_second = (updateTime.getTime() - startTime.getTime()) / 1000;// 相差秒数
		long day = diff_second / 86400;
		long hour = diff_second % 86400 / 3600;
		long minute = diff_second % 3600 / 60;
		// For old dates the label is cut from the input between the first "-" and the "T", so
		// "yyyy-MM-ddT…" gives "MM-dd".
		if (day > 14)
			resultDataStr = releaseDate.substring(
					releaseDate.indexOf("-") + 1, releaseDate.indexOf("T"));
		else if (day <= 14 && day > 0)
			resultDataStr = day + "天前";
		else if (hour > 0)
			resultDataStr = hour + "小时前";
		else if (minute > 0)
			resultDataStr = minute + "分钟前";
		else
			resultDataStr = "1分钟前";

		return resultDataStr;
	}
	
}
