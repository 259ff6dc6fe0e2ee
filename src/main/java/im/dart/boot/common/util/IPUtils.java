/*
 * Asks one of three web services for the province and city of an address and wraps them in IPData.
 * Each fetch method builds its URL from a system property, with a fixed host when it is unset,
 * gets the body through HTTPClient.get and pulls string fields out with a regex, not a JSON
 * parser. A failed or empty answer gives null, while a missing field only leaves that part null.
 */
package im.dart.boot.common.util;

import im.dart.boot.common.data.IPData;

import java.util.regex.Matcher;

public class IPUtils {

    public static IPData fetchByIPCN(String ip) {
        final String res = HTTPClient.get(System.getProperty("dart.ip.ipcn", "https://ip.cn")
                + "/api/index?ip=" + ip + "&type=1");
        if (Checker.isEmpty(res)) return null;
        // The address reads "country province city"; missing words stay null.
        String address = field(res, "address");
        String[] words = address == null ? new String[0] : address.trim().split("\\s+");
        // For "中国  广东省  广州市" the words are 中国, 广东省 and 广州市, so the province is 广东省 and the city
        // 广州市; an answer of "中国" alone leaves both null.
        return of(words.length > 1 ? words[1] : null, words.length > 2 ? words[2] : null);
    }

    public static IPData fetchByPCOnline(String ip) {
        final String res = HTTPClient.get(System.getProperty("dart.ip.pconline", "http://whois.pconline.com.cn")
                + "/ipJson.jsp?ip=" + ip + "&json=true");
        if (Checker.isEmpty(res)) return null;
        return of(field(res, "pro"), field(res, "city"));
    }

    public static IPData fetchByDouYaCun(String ip) {
        final String res = HTTPClient.get(System.getProperty("dart.ip.douyacun", "https://api.douyacun.com")
                + "/api/v1/ip?ip=" + ip);
        if (Checker.isEmpty(res)) return null;
        return of(field(res, "province"), field(res, "city"));
    }

    private static IPData of(String province, String city) {
        IPData data = new IPData();
        data.setProvince(province);
        data.setCity(city);
        return data;
    }

    // The text of a string field in a JSON answer, or null when it is absent.
    private static String field(String json, String name) {
        // The lazy group ends at the next quote, and only the first field with that name is read.
        final Matcher matcher = RegexUtils.matcher("\"" + name + "\"\\s*:\\s*\"(.*?)\"", json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
