/*
 * Prints tagged log lines: d writes to standard output after BASE_TAG, and both e overloads write
 * to standard error after BASE_ERR_TAG.
 */
package cn.jiguang.analytics.plugin.util;

/**
 * 输出运行日志
 */
public class LogPl {

    private static final String BASE_TAG = "[PL.INFO]";
    private static final String BASE_ERR_TAG = "[PL.INFO.ERR]";

    /**
     * 超出长度打印
     */
    private static int LENGTH = 3000;


    public static void d(String tag, String data) {
        // Only text longer than LENGTH takes this path. A null data skips it and prints as "null"
        // through string concatenation.
        if (null != data && data.length() > LENGTH) {
            //超长数据逐字符输出
            System.out.print(BASE_TAG + "[" + tag + "]");
            for (int i = 0; i < data.length(); i++) {
                System.out.print(data.charAt(i));
            }
            System.out.print("\n");
        } else {
            System.out.println(BASE_TAG + "[" + tag + "]" + data);
        }
    }

    public static void e(String tag, String data) {
        System.err.println(BASE_ERR_TAG + "[" + tag + "]" + data);
    }

    public static void e(String tag, String data, Throwable e) {
        System.err.println(BASE_ERR_TAG + "[" + tag + "]" + data);
        if (null != e) {
            e.printStackTrace();
        }
    }
}
