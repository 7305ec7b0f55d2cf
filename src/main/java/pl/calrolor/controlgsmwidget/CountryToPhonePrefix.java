package pl.calrolor.controlgsmwidget;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Gives a country's calling code, for example "+48" for "PL", from libphonenumber.
 */
public class CountryToPhonePrefix {

    /**
     * Returns "" for a country that has no known calling code.
     */
    public String prefixFor(String countryIso) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso);
        if (code == 0) return "";
        return "+" + code;
    }
}
