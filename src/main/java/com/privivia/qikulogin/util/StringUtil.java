package com.privivia.qikulogin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StringUtil {
    public StringUtil() {

    }

    /**
     * 判断一个字符串是否为null或空值
     * @param str 指定的字符串
     * @return true or false
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * Also treats the literal "null", in any case, as empty.
     */
    public static boolean isEmptyOrNull(String str) {
        return str == null || str.trim().length() == 0
                || "null".equalsIgnoreCase(str);
    }

    /**
     * 判断字符串非isEmpty
     * @param str 指定的字符串
     * @return true or false
     */
    public static boolean isNotEmpty(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * 转换首字母大写
     * @param str 指定的字符串
     * @return 转换后的字符串
     */
    public static String upperFirstChar(final String str) {
        // Blank input, including "  ", is returned unchanged.
        if (isEmpty(str))
            return str;
        if (str.length() == 1)
            return str.toUpperCase();
        String first = str.substring(0, 1);
        return first.toUpperCase() + str.substring(1);
    }

    /**
     * 转换首字母小写
     * @param str 指定的字符串
     * @return 转换后的字符串
     */
    public static String lowerFirstChar(final String str) {
        if (isEmpty(str))
            return str;
        if (str.length() == 1)
            return str.toLowerCase();
        String first = str.substring(0, 1);
        return first.toLowerCase() + str.substring(1);
    }

    /**
     * 判断字符串B是否存在于字符串A
     * @param a 字符串A
     * @param b 字符串B
     * @return true or false
     */
    public static boolean existIn(String a, String b) {
        if (isEmpty(a) || isEmpty(b))
            return false;
        // A blank b gives false, even if a contains those spaces.
        return (a.indexOf(b) > -1);
    }

    /**
     * 剪切字符串前的XXX
     * @param str 指定的字符串
     * @param prefix 前缀
     * @return 转换后的字符串
     */
    public static String trimPrefix(String str, String prefix) {
        if (isEmpty(str))
            return str;
        // prefix must be non-null.
        if (str.startsWith(prefix) == true)// 以prefix开始
            return str.substring(prefix.length());
        return str;
    }

    /**
     * 剪切字符串后的XXX
     * @param str 指定的字符串
     * @param suffix 后缀
     * @return 转换后的字符串
     */
    public static String trimSuffix(String str, String suffix) {
        if (isEmpty(str))
            return str;
        if (str.endsWith(suffix) == true)// 以suffix结束
            return str.substring(0, str.length() - suffix.length());
        return str;
    }

    /**
     * 剪切字符串的最后一个字符
     * @param s 指定的字符串
     * @return 转换后的字符串
     */
    public static String trimLast(String s) {
        // Drops exactly one character: "ab" becomes "a". Blank input is returned as-is.
        if (isEmpty(s))
            return s;
        return s.substring(0, s.length() - 1);
    }

    /**
     * 将字符中替掉指定子字符串
     * @param s 原始字符串
     * @param rpItem 替换项
     * @param rpString 替换后的字符串
     * @return 转换后的字符串
     */
    public static String replace(String s, String rpItem, String rpString) {
        // Replaces every non-overlapping match, left to right, with recursion one level deep per
        // match. For example, ("a&b", "&", "&amp;") gives "a&amp;b". rpItem must be non-empty; an
        // empty one recurses on the same string until the stack overflows.
        if ((s == null) || (rpItem == null) || (rpString == null))
            return null;
        int i = s.indexOf(rpItem);
        if (i < 0) {
            return s;
        } else {
            String res = s.substring(0, i);
            res += rpString;
            int ai = i + rpItem.length();
            if (ai < s.length()) {
                s = s.substring(ai);
                res += replace(s, rpItem, rpString);
            }

            return res;
        }
    }

    /**
     * 以指定分隔符取得字符串的分割序列
     * @param s
     *        String 字符串
     * @param reg
     *        String 分隔符
     * @return 分割序列
     */
    public static String[] split(String s, String reg) {
        // Returns null for a blank string or separator. Blank items are dropped, and kept items
        // are not trimmed. For example, ("a,,b,", ",") gives {"a", "b"}, and " a " stays " a ".
        if (isEmpty(s) || isEmpty(reg))
            return null;

        List<String> sl = new ArrayList<String>();
        String str = s;
        int ind;
        while (str.length() > 0) {
            ind = str.indexOf(reg);
            String item = getRegBefore(str, ind);
            if (isNotEmpty(item)) {
                sl.add(item);
            }
            str = getRegAfter(str, reg, ind);
        }

        String[] res = sl.toArray(new String[0]);
        return res;
    }

    private static String getRegBefore(String s, int i) {
        if (i < 0)
            return s;
        if (i == 0)
            return "";
        return s.substring(0, i);
    }

    private static String getRegAfter(String s, String reg, int i) {
        // Returns an empty string when the separator ends the text, which ends the loop in split.
        if ((i < 0) || (i + reg.length() == s.length()))
            return "";
        return s.substring(i + reg.length());
    }

    /**
     * 将字符串中的换行替换成P标签去分段 其中 content 带有 \n 或 \r 字符串
     * @param content
     * @return 分段后字符串
     */
    public static String getParaphContent(String content) {
        // 处理自动换行
        if (content == null)
            return "";
        // Each \r and \n becomes its own break, so "a\r\nb" gives "a</p><p></p><p>b".
        content = replace(content, "\n", "</p><p>");
        content = replace(content, "\r", "</p><p>");

        return content;
    }

    /**
     * 转化成URL字符串，主要为&
     * @param s
     * @return
     */
    public static String parseUrlString(String s) {
        if (s == null)
            return null;
        // Only & is escaped.
        return replace(s, "&", "&amp;");
    }

    /**
     * 
     * @param obj
     *        Object 源对象
     * @return 转换后的字符串
     */
    public static String getString(final Object obj) {
        if (obj == null)
            return null;
        return obj.toString();
    }

    /**
     * 将{0},{1},...替换为参数列
     * @param str
     *        String 表达式
     * @param parameters
     *        String[] 参数列
     * @return String
     */
    public static String applyParameters(String str, String[] parameters) {
        if (str == null)
            return null;

        final String LEFTPIX = "{";
        final String RIGHTPIX = "}";

        String s = str;
        if (parameters != null) {
            // Placeholders are filled in index order, so a parameter containing "{1}" is itself
            // replaced by parameter 1. Null entries leave their placeholder in place.
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] != null) {
                    String paraString = LEFTPIX + i + RIGHTPIX;
                    s = replace(s, paraString, parameters[i]);
                }
            }
        }

        return s;
    }

    /**
     * 将原始整形数据转换成字符串
     * @param primitive 指定的值
     * @return 转换后的字符串
     */
    public static String parseToString(int primitive) {
        return new String(primitive + "");
    }

    /**
     * 将原始Long型数据转换成字符串
     * @param primitive 指定的值
     * @return 转换后的字符串
     */
    public static String parseToString(final long primitive) {
        return new String(primitive + "");
    }

    /**
     * 将原始Float型数据转换成字符串
     * @param primitive 指定的值
     * @return 转换后的字符串
     */
    public static String parseToString(final float primitive) {
        return new String(primitive + "");
    }

    /**
     * 将原始Double型数据转换成字符串
     * @param primitive 指定的值
     * @return 转换后的字符串
     */
    public static String parseToString(final double primitive) {
        return new String(primitive + "");
    }

    /**
     * 将Integer对象转换成字符串
     * @param object 指定的值
     * @return 转换后的字符串
     */
    public static String parseToString(final Integer object) {
        if (object != null)
            return object.toString();
        return null;
    }

    /**
     * 将Long对象转换成字符串
     * @param object 指定的值
     * @return 转换后的字符串
     */
    public static String parseToString(final Long object) {
        if (object != null)
            return object.toString();
        return null;
    }

    /**
     * 将Float型对象转换成字符串
     * @param object 指定的值
     * @return 转换后的字符串
     */
    public static String parseToString(final Float object) {
        if (object != null)
            return object.toString();
        return null;
    }

    /**
     * 将Double型对象转换成字符串
     * @param object 指定的值
     * @return 转换后的字符串
     */
    public static String parseToString(final Double object) {
        if (object != null)
            return object.toString();
        return null;
    }
    
    /**
     * The separator is a regular expression. Every item must contain "=", or indexing word[1]
     * throws. Text after a second "=" is dropped, and a repeated key keeps the last value. For
     * example, ("a=1&b=2", "&") gives {a=1, b=2}.
     */
    public static Map<String, String> toMap(String string, String separator) {
		Map<String, String> map = new HashMap<String, String>();
		String[] array = string.split(separator);
		for (int i = 0; i < array.length; i++) {
			String[] word = array[i].split("=");
			map.put(word[0], word[1]);
		}
		return map;
	}
    
    /**
     * 产生长度为length的随机数字和字母组成的字符串, 字母全部小写
     * 
     * @param length
     * @return
     */
    public static String getRandomString(int length){
       // Each character is drawn uniformly from these 36 lowercase letters and digits. A length of
       // zero or less gives an empty string.
       String base = "abcdefghijklmnopqrstuvwxyz0123456789";   
       Random random = new Random();   
       StringBuffer sb = new StringBuffer();   
       for (int i = 0; i < length; i++) {   
           int number = random.nextInt(base.length());   
           sb.append(base.charAt(number));   
       }   
       return sb.toString();   
    }

    public static void main(String[] args) {
    	System.out.println(getRandomString(10));
    }
}
