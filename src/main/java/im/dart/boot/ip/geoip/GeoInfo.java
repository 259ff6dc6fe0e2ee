/*
 * Holds the geographic lookup result for one IP address, built from a MaxMind GeoIP2 CityResponse
 * by the static factory. Names are taken in the DEF_LANG locale and codes come from the response
 * records. The province and city getters normalize short names lazily: on read, a short name is
 * replaced with the first matching entry from the GeoIPUtils lists, and later reads return the
 * stored full name. The factory never sets ip, so callers assign it separately.
 */
package im.dart.boot.ip.geoip;

import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.City;
import com.maxmind.geoip2.record.Continent;
import com.maxmind.geoip2.record.Country;
import com.maxmind.geoip2.record.Subdivision;

import im.dart.boot.common.data.Base;
import im.dart.boot.common.util.Checker;
import im.dart.boot.common.util.Convert;

import java.util.List;

public class GeoInfo extends Base {
    /**
     * Locale key used to pick names from each record's names map; a record with no entry for this
     * key leaves the name null while its code is still set.
     */
    public final static String DEF_LANG = "zh-CN";
    private String ip;
    private String continent;
    private String continentCode;
    private String country;
    private String countryCode;
    private String province;
    private String provinceCode;
    private String city;
    private String cityCode;

    public GeoInfo() {
    }

    public String getIp() {
        return this.ip;
    }

    public String getContinent() {
        return this.continent;
    }

    public String getContinentCode() {
        return this.continentCode;
    }

    public String getCountry() {
        return this.country;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getProvince() {
        // Values already ending in 省 are kept. Otherwise the first PROVINCE_LIST entry containing
        // the value as a substring overwrites the field, so this getter changes state. For
        // example, if the list holds "广东省", a stored "广东" becomes "广东省". With no match, the value
        // is returned unchanged.
        if (Checker.isNotEmpty(this.province) && !this.province.endsWith("省")) {
            for (String p : GeoIPUtils.PROVINCE_LIST) {
                if (p.contains(this.province)) {
                    this.province = p;
                    break;
                }
            }
        }
        return this.province;
    }

    public String getProvinceCode() {
        return this.provinceCode;
    }

    public String getCity() {
        // Same normalization as the province getter, using the 市 suffix and CITY_LIST; list order
        // decides which entry wins when several contain the value.
        if (Checker.isNotEmpty(this.city) && !this.city.endsWith("市")) {
            for (String c : GeoIPUtils.CITY_LIST) {
                if (c.contains(this.city)) {
                    this.city = c;
                    break;
                }
            }
        }
        return this.city;
    }

    public String getCityCode() {
        return this.cityCode;
    }

    public static GeoInfo of(CityResponse cityResponse) {
        // An empty response yields null rather than a GeoInfo with all fields unset.
        if (Checker.isEmpty(cityResponse)) {
            return null;
        } else {
            GeoInfo info = new GeoInfo();
            Continent continent = cityResponse.getContinent();
            // Each record is checked on its own, so a missing continent, country, subdivision or
            // city leaves only its own fields null.
            if (Checker.isNotEmpty(continent)) {
                info.setContinentCode(continent.getCode());
                info.setContinent(continent.getNames().get(DEF_LANG));
            }

            Country country = cityResponse.getCountry();
            if (Checker.isNotEmpty(country)) {
                info.setCountryCode(country.getIsoCode());
                info.setCountry(country.getNames().get(DEF_LANG));
            }

            List<Subdivision> subdivisions = cityResponse.getSubdivisions();
            if (Checker.isNotEmpty(subdivisions)) {
                // Only the first subdivision is used as the province; any further subdivisions are
                // ignored.
                Subdivision sub = subdivisions.get(0);
                info.setProvinceCode(sub.getIsoCode());
                info.setProvince(sub.getNames().get(DEF_LANG));
            }

            City city = cityResponse.getCity();
            if (Checker.isNotEmpty(city)) {
                // The city code is the GeoNames id converted to a string, not an ISO code as used
                // for the country and subdivision.
                info.setCityCode(Convert.toStr(city.getGeoNameId()));
                info.setCity(city.getNames().get(DEF_LANG));
            }

            return info;
        }
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setContinent(final String continent) {
        this.continent = continent;
    }

    public void setContinentCode(final String continentCode) {
        this.continentCode = continentCode;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    public void setProvince(final String province) {
        this.province = province;
    }

    public void setProvinceCode(final String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public void setCityCode(final String cityCode) {
        this.cityCode = cityCode;
    }
}
