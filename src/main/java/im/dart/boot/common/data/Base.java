package im.dart.boot.common.data;

/**
 * Common superclass of the data classes.
 */
public class Base {
}
