/*
 * Static helpers for string checks, formatting and conversion: emptiness tests, regex character
 * checks, MD5 hex hashing, random lowercase strings, byte-size text, JSON parsing and array
 * lookups. The class keeps no state, so the methods can be called in any order. hasText guards
 * compressStr and both JSON parsers, getString renders the MD5 digest, and stringContainSub backs
 * compareArray. isNumericStart, isNumeric and isValidCECharacter combine into the table or column
 * name check.
 */
package com.velvador.android.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

	/**
	 * Copies source into newArray starting at index begin and stops when either array runs out;
	 * e.g. a newArray of length 5, begin 3 and a source of 4 copies only source[0] and source[1].
	 */
	public static void add2NewArray(String newArray[], int begin, String[] source) {
		for (int i = begin, j = 0; i < newArray.length && j < source.length; i++, j++) {
			newArray[i] = source[j];
		}
	}

	/**
	 * True as soon as any element of applyMode exactly equals an element of appDefaultMode;
	 * applyMode must be non-null, while its null or empty entries never match.
	 */
	public static boolean compareArray(String[] applyMode, String[] appDefaultMode) {
		for (String ctrl : applyMode) {
			if (StringUtils.stringContainSub(ctrl, appDefaultMode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cuts val to length characters and appends "...", so "abcdef" with 3 gives "abc..."; null,
	 * empty or short values come back unchanged.
	 */
	public static String compressStr(String val, int length) {
		if (hasText(val)) {
			if (val.length() > length) {
				return val.substring(0, length) + "...";
			}
		}
		return val;
	}

	/**
	 * Hashes the bytes of val in the platform default charset and returns the 16-byte digest as 32
	 * lowercase hex characters.
	 */
	public static String getMD5(String val) throws NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(val.getBytes());
		return getString(md5.digest());
	}

	/**
	 * 产生随机字符
	 * 
	 * @param length
	 * @return
	 */
	public static String getRandomString(int length) {
		Random random = new Random();
		StringBuffer sf = new StringBuffer();
		String strSource = "abcdefghijklmnopqrstuvwxyz";
		// A length of zero or less yields an empty string.
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(26);// 产生0到25之间的随机数
			sf.append(strSource.charAt(number));
		}
		return sf.toString();
	}

	public static String getString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Each byte becomes two lowercase hex digits, with negative bytes shown unsigned, so
			// -1 gives "ff" and 10 gives "0a".
			sb.append(String.format("%02x", b[i]));
		}
		return sb.toString();
	}

	/**
	 * 判断集合是否有对象
	 * 
	 * @param collection
	 * @return
	 */
	public static boolean hasChildren(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	/**
	 * 数组否有对象
	 * 
	 * @param objs
	 * @return
	 */
	public static boolean hasChildren(Object[] objs) {
		return objs != null && objs.length > 0;
	}

	/**
	 * 判断文本是否有 value属性
	 * 
	 * @param value
	 * @return
	 */
	public static boolean hasText(Object value) {
		// String arguments resolve to this overload; any value whose toString is empty counts as
		// having no text.
		return value != null && value.toString().length() > 0;
	}

	public static boolean hasText(StringBuffer value) {
		return value != null && value.toString().length() > 0;
	}

	public static boolean hasText(StringBuilder value) {
		return value != null && value.toString().length() > 0;
	}

	/**
	 * 
	 * 判断字符串最后一个字符是汉字
	 * 
	 * @param str
	 *            字符串
	 * @return true 是汉字 false 不是汉字
	 */
	public static boolean isChinese(String str) {
		String regEx = "[\u4e00-\u9fa5]";
		boolean result = false;
		// Each pass overwrites result, so only the last character decides; an empty string returns
		// false.
		for (int i = 0; i < str.length(); i++) {
			result = Pattern.matches(regEx, str.substring(i, i + 1));
		}
		return result;
	}

	/**
	 * 判断字符串是否都是数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		// The * quantifier also accepts the empty string, so "" returns true.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();

	}

	public static boolean isNumericStart(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		// Only the first character is tested, or the empty string when str is empty, which also
		// returns true.
		Matcher isNum = pattern.matcher(str.substring(0, Math.min(1, str.length())));
		return isNum.matches();
	}

	public static boolean isObjNotNull(Object obj) {
		if (obj == null) {
			return false;
		}
		return true;
	}

	/**
	 * 字符只允许:汉字.字母.数字.下划线
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValidCECharacter(String str) {

		// The + needs at least one character, so an empty string fails this check and the two
		// below.
		String regex = "^[\u4E00-\u9FA5A-Za-z0-9_]+$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();

	}

	/**
	 * 字符只允许:字母.数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValidCharacter(String str) {
		String regex = "^[A-Za-z0-9]+$";// 这个是字母和数字
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();

	}

	/**
	 * 字符只允许:汉字.数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValidChinese(String str) {
		String regex = "^[\u4E00-\u9FA50-9]+$";// 这个是汉字和数字
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * 判断表名，字段名是否合法 tip:不可以为数字开头，不可以包含非法字符
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValidTableNameOrColumnName(String str) {
		// E.g. "1abc" fails the first test, "a-b" fails the third, and "name_1" passes; an empty
		// string fails because isNumericStart accepts it.
		if (isNumericStart(str) || isNumeric(str) || !isValidCECharacter(str)) { // 返回false
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Uses 1024-based units with up to two decimals: 1023 gives "1023B", 1536 gives "1.5K",
	 * 1048576 gives "1M"; larger sizes stay in M.
	 */
	public static String long2Size(long length) {
		if (length < 1024) {
			return length + "B";
		}
		if (length < 1024 * 1024) {
			return new DecimalFormat("#.##").format(length / 1024f) + "K";
		}
		return new DecimalFormat("#.##").format(length / (1024f * 1024f)) + "M";
	}

	/**
	 * Returns null for null or empty input without parsing; malformed text throws JSONException.
	 */
	public static JSONArray str2JsonArray(String str) throws JSONException {
		JSONArray json = null;
		if (StringUtils.hasText(str)) {
			json = new JSONArray(str);
		}
		return json;
	}

	/**
	 * 将字符串转成JSON
	 * 
	 * @param str
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject str2JsonObj(String str) throws JSONException {
		// Follows the same null-for-empty rule as str2JsonArray.
		JSONObject json = null;
		if (StringUtils.hasText(str)) {
			json = new JSONObject(str);
		}
		return json;
	}

	/**
	 * 判断字符串是否存在于一个数组中 strArray中有任意一个字符串等于source则true
	 * 
	 * @param source
	 * @param strArray
	 * @return
	 */
	public static boolean stringContainSub(String source, String[] strArray) {
		// A null or empty source, or a null array, gives false before any element is checked.
		if (TextUtils.isEmpty(source)) {
			return false;
		}
		if (strArray == null) {
			return false;
		}
		boolean contains = false;
		for (String elm : strArray) {
			if (elm != null && source.equals(elm)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * 获取字符串是否在 字符串数组中 包含
	 * 
	 * @param source
	 *            : 输入的字符串
	 * @param strArray
	 *            : 字符串数组
	 * @return
	 */
	public static boolean stringContains(String source, String[] strArray) {
		if (TextUtils.isEmpty(source)) {
			return false;
		}
		if (strArray == null) {
			return false;
		}
		boolean contains = false;
		for (int i = 0; i < strArray.length; i++) {
			if (strArray[i] == null) {
				continue;
			}
			// A substring test, unlike the equality in stringContainSub: "abc" matches an element
			// "b", and an empty element matches any non-empty source.
			if (source.contains(strArray[i])) {
				contains = true;
				break;
			}
		}
		return contains;
	}

}
