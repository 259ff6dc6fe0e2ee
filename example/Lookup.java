/*
 * Example: looks up each address given on the command line, a line each, then prints this
 * machine's public address. The README gives the commands that run it.
 */

import im.dart.boot.ip.geoip.GeoIPUtils;
import im.dart.boot.ip.geoip.GeoInfo;

public class Lookup {
    public static void main(String[] args) {
        for (String ip : args) {
            GeoInfo info = GeoIPUtils.getSimpleCityOrFromOther(ip);
            if (info == null) {
                System.out.println(ip + ": null");
                continue;
            }
            System.out.println(info.getIp() + ": " + info.getContinent() + "/" + info.getContinentCode()
                    + " " + info.getCountry() + "/" + info.getCountryCode()
                    + " " + info.getProvince() + "/" + info.getProvinceCode()
                    + " " + info.getCity() + "/" + info.getCityCode());
        }
        GeoIPUtils.localIP();
    }
}
