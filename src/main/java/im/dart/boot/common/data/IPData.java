package im.dart.boot.common.data;

/**
 * Province and city of an address, as a web service reports them.
 */
public class IPData extends Base {
    private String province;
    private String city;

    public String getProvince() {
        return this.province;
    }

    public String getCity() {
        return this.city;
    }

    public void setProvince(final String province) {
        this.province = province;
    }

    public void setCity(final String city) {
        this.city = city;
    }
}
