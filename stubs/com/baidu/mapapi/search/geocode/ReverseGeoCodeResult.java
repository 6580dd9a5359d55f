// Stand-in for Baidu's ReverseGeoCodeResult: the address of a point (empty here: the stand-in finds none).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    private final AddressComponent address = new AddressComponent();

    public AddressComponent getAddressDetail() {
        return address;
    }

    public static class AddressComponent {
        public String countryName;
        public String province;
        public String city;
    }
}
