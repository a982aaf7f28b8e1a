/*
 * Sorts a value by its runtime type into string, whole-number, decimal or boolean, and
 * isSupportedType accepts only values matching one of these.
 */
package com.ixsaren.filegui.file.util;

public class ObjectTypes {

    public static boolean isSupportedType(Object object) {
        return isString(object) || isInteger(object) || isDecimal(object) || isBoolean(object);
    }

    public static boolean isString(Object object) {
        return object instanceof String;
    }

    public static boolean isInteger(Object object) {
        // Byte and BigInteger don't count here, and null fails every check because instanceof is
        // false for null.
        return object instanceof Integer || object instanceof Long || object instanceof Short;
    }

    public static boolean isDecimal(Object object) {
        return object instanceof Double || object instanceof Float;
    }

    public static boolean isBoolean(Object object) {
        return object instanceof Boolean;
    }
}
