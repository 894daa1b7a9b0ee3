package com.velnodor.suregna.culab.mode;

/**
 * A country or region with its phone area code, e.g. ("中国", "+86").
 */
public class CityModel {
    private String cityName;
    private String areaCode;

    public CityModel(String cityName, String areaCode) {
        this.cityName = cityName;
        this.areaCode = areaCode;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAreaCode() {
        return areaCode;
    }
}
