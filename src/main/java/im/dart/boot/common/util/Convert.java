package im.dart.boot.common.util;

public class Convert {

    /**
     * The value's text; null stays null.
     */
    public static String toStr(Object obj) {
        return obj == null ? null : obj.toString();
    }
}
