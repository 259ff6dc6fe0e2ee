package im.dart.boot.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtils {
    // Four dot-separated numbers from 0 to 255, without leading zeros.
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

    public static boolean isIPv4(String ip) {
        return IPV4.matcher(ip).matches();
    }

    /**
     * DOTALL lets "." cross line ends, so a match may span several lines.
     */
    public static Matcher matcher(String regex, CharSequence input) {
        return Pattern.compile(regex, Pattern.DOTALL).matcher(input);
    }
}
