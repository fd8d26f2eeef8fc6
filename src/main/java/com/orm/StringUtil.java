package com.orm;

/**
 * Java names to SQL names.
 */
public class StringUtil {
    /**
     * camelCase to upper-case snake case: "packageName" gives "PACKAGE_NAME".
     */
    public static String toSQLName(String javaName) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            char c = javaName.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(javaName.charAt(i - 1))) {
                sb.append('_');
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
