package im.dart.boot.common.constant;

public enum DartCode {
    RECEIVED_DATA_EMPTY,
    NOT_IMPLEMENTED;

    /**
     * An unchecked exception whose message names this code and the given text.
     */
    public RuntimeException exception(String message) {
        return new RuntimeException(name() + ": " + message);
    }
}
