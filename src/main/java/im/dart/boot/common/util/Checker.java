/*
 * Tests whether values are empty: isEmpty decides for one value, and isNotEmpty and hasEmpty build
 * on it.
 */
package im.dart.boot.common.util;

import java.util.Collection;
import java.util.Map;

public class Checker {

    /**
     * Empty is null, a zero-length CharSequence, or an empty Collection or Map.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        // Any other type is never empty, so a zero-length array or a number gives false.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * True as soon as one argument is empty; with no arguments the loop never runs and the result
     * is false.
     */
    public static boolean hasEmpty(Object... objs) {
        for (Object obj : objs) {
            if (isEmpty(obj)) return true;
        }
        return false;
    }
}
