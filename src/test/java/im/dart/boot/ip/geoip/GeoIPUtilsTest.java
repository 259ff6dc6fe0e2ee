/*
 * Tests GeoIPUtils against the GeoLite2 database in the working directory, with every web service
 * it calls answered by a local stub process. The stub starts once before all tests, and its port
 * is read from its first line of output. System properties then point the four services at it, so
 * every test depends on that setup having run. The helper names joins a result's address and place
 * names into one string for comparison.
 */
package im.dart.boot.ip.geoip;

import com.maxmind.geoip2.model.CityResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs on ./GeoLite2-City.mmdb, with the four web services answered by stubs/IpServices.java.
 */
class GeoIPUtilsTest {
    /**
     * The stub process, started before all tests and stopped after them.
     */
    private static Process services;

    @BeforeAll
    static void startServices() throws Exception {
        // Port 0 lets the stub pick a free port, and its error output is passed through so that
        // its failures show.
        services = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/IpServices.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub prints "listening on PORT"; the port is whatever follows that
        // prefix.
        String line = new BufferedReader(new InputStreamReader(services.getInputStream())).readLine();
        String base = "http://127.0.0.1:" + line.substring("listening on ".length());
        // Every dart.ip property points at the same base, because the stub serves all four
        // services by path.
        for (String name : new String[]{"cip", "ipcn", "pconline", "douyacun"})
            System.setProperty("dart.ip." + name, base);
    }

    @AfterAll
    static void stopServices() {
        services.destroy();
    }

    @Test
    void setDbPathRefusesEmptyAndMissingAndSwitchesFile() {
        // An empty path fails with RECEIVED_DATA_EMPTY in the message, and a path to a missing
        // file fails with NOT_IMPLEMENTED.
        assertTrue(assertThrows(RuntimeException.class, () -> GeoIPUtils.setDbPath(""))
                .getMessage().contains("RECEIVED_DATA_EMPTY"));
        assertTrue(assertThrows(RuntimeException.class, () -> GeoIPUtils.setDbPath("./missing.mmdb"))
                .getMessage().contains("NOT_IMPLEMENTED"));
        // A lookup caches the reader; a new path must still take effect.
        assertNotNull(GeoIPUtils.getCity("223.5.5.5"));
        // pom.xml exists but is not a database, so the lookup must return null instead of
        // throwing.
        GeoIPUtils.setDbPath("pom.xml");
        assertNull(GeoIPUtils.getCity("223.5.5.5"));
        // The path is shared state, so restoring the real file keeps the later tests on the
        // database.
        GeoIPUtils.setDbPath("./GeoLite2-City.mmdb");
        assertNotNull(GeoIPUtils.getCity("223.5.5.5"));
    }

    @Test
    void getCityReadsZhCnNamesForIPv4Only() {
        CityResponse res = GeoIPUtils.getCity("223.5.5.5");
        // Each name is read from the zh-CN entry of the response.
        assertEquals("中国", res.getCountry().getNames().get("zh-CN"));
        assertEquals("浙江", res.getSubdivisions().get(0).getNames().get("zh-CN"));
        assertEquals("杭州", res.getCity().getNames().get("zh-CN"));
        // Text that is not a dotted IPv4 address, or has an octet above 255, gives null.
        assertNull(GeoIPUtils.getCity("abc"));
        assertNull(GeoIPUtils.getCity("256.1.1.1"));
    }

    @Test
    void getSimpleCityCompletesShortNames() {
        // getSimpleCity leaves the ip null, as the first word shows, and completes the short names
        // to 广东省 and 深圳市.
        GeoInfo info = GeoIPUtils.getSimpleCity("58.60.1.1");
        assertEquals("null 亚洲 中国 广东省 深圳市", names(info));
        assertEquals("AS CN GD 1795565", String.join(" ", info.getContinentCode(), info.getCountryCode(),
                info.getProvinceCode(), info.getCityCode()));
    }

    @Test
    void getSimpleCityOrFromOtherFallsBackInTurn() {
        // ip.cn, then PCOnline, then DouYaCun after ip.cn gave the province alone
        assertEquals("180.76.76.76 亚洲 中国 北京市 北京市", names(GeoIPUtils.getSimpleCityOrFromOther("180.76.76.76")));
        assertEquals("1.2.4.8 亚洲 中国 广东省 广州市", names(GeoIPUtils.getSimpleCityOrFromOther("1.2.4.8")));
        assertEquals("114.114.114.114 亚洲 中国 江苏省 南京市", names(GeoIPUtils.getSimpleCityOrFromOther("114.114.114.114")));
        // No service knows it: the database's answer stays
        assertEquals("61.135.169.121 亚洲 中国 null null", names(GeoIPUtils.getSimpleCityOrFromOther("61.135.169.121")));
        // Invalid text gives null, not a GeoInfo.
        assertNull(GeoIPUtils.getSimpleCityOrFromOther("abc"));
    }

    @Test
    void localIPPrintsThePreBlock() {
        // System.out is swapped for a UTF-8 buffer and restored in finally, so the other tests
        // keep the real stream.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            GeoIPUtils.localIP();
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("127.0.0.1") && printed.contains("本机地址"), printed);
        assertFalse(printed.contains("URL"), printed);
    }

    /**
     * String.join writes a null part as "null", which is why the expected strings contain it.
     */
    private static String names(GeoInfo info) {
        return String.join(" ", info.getIp(), info.getContinent(), info.getCountry(), info.getProvince(), info.getCity());
    }
}
