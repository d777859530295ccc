// Stand-in for the SoloPin server's catalog (part of the backend stand-in, see BackendServer): the plain
// data set it answers from: time zones, call-rate countries with dial codes, zones and rates, top-up
// countries with carriers and plans, billing countries and states, payment methods and balance plans.
package com.caltenix.solopin.backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class BackendData {
    static final int PRODUCT_BALANCE = 1, PRODUCT_TOPUP = 3, PRODUCT_LOCAL_TOPUP = 4;
    static final int SOURCE_CARD = 1, SOURCE_BALANCE = 2;
    static final int TOPUP_FEE = 1;

    static final class Zone {
        String name, prefix;
        double rate;
        RateCountry country;
    }

    static final class RateCountry {
        String iso2, name, dialCode, timeZone, accessNumber;
        int timezoneId;
        List<Zone> zones = new ArrayList<>();
    }

    static final class Plan {
        int id, amount, fee, productId;
        String description;
        int[] sources;
        Carrier carrier;
    }

    static final class Carrier {
        int id;
        String name;
        TopupCountry country;
        List<Plan> plans = new ArrayList<>();
    }

    static final class TopupCountry {
        String iso2, name;
        int countryCode, udrCountryId;
        List<Carrier> carriers = new ArrayList<>();
    }

    // {timezone_id, name, utc_offset}
    static final String[][] TIMEZONES = {
            {"1", "Eastern Time (US & Canada)", "-05:00"},
            {"2", "Central Time (US & Canada)", "-06:00"},
            {"3", "Mountain Time (US & Canada)", "-07:00"},
            {"4", "Pacific Time (US & Canada)", "-08:00"},
            {"5", "Mexico City", "-06:00"},
            {"6", "Guatemala", "-06:00"},
            {"7", "Bogota", "-05:00"},
            {"8", "Madrid", "+01:00"},
            {"9", "London", "+00:00"}};

    static final List<RateCountry> RATE_COUNTRIES = Arrays.asList(
            rate("US", "United States", "1", "America/New_York", 1, "13055550100",
                    zone("United States", "", 0.01)),
            rate("MX", "Mexico", "52", "America/Mexico_City", 5, "525555550100",
                    zone("Mexico", "", 0.03), zone("Mexico City", "55", 0.02), zone("Mexico Mobile", "1", 0.05)),
            rate("GT", "Guatemala", "502", "America/Guatemala", 6, "50222220100",
                    zone("Guatemala", "", 0.08), zone("Guatemala Mobile", "5", 0.12)),
            rate("CO", "Colombia", "57", "America/Bogota", 7, "5716010100",
                    zone("Colombia", "", 0.04), zone("Colombia Mobile", "3", 0.06)),
            rate("ES", "Spain", "34", "Europe/Madrid", 8, "34910000100",
                    zone("Spain", "", 0.02), zone("Spain Mobile", "6", 0.07)),
            rate("GB", "United Kingdom", "44", "Europe/London", 9, "442070000100",
                    zone("United Kingdom", "", 0.02), zone("United Kingdom Mobile", "7", 0.09)));

    // the national country of local recharges (the app fixes it: US, dial code 1)
    static final TopupCountry NATIONAL = topup("US", "United States", 1, 231, "recharge",
            carrier(401, "AT&T", 10, 25, 50), carrier(402, "T-Mobile", 10, 30), carrier(403, "Verizon", 15, 35));

    static final List<TopupCountry> TOPUP_COUNTRIES = Arrays.asList(
            topup("MX", "Mexico", 52, 142, "top-up",
                    carrier(101, "Telcel", 10, 20, 50), carrier(102, "Movistar Mexico", 10, 20), carrier(103, "Unefon", 10, 30)),
            topup("GT", "Guatemala", 502, 90, "top-up",
                    carrier(201, "Tigo Guatemala", 5, 10, 25), carrier(202, "Claro Guatemala", 5, 15)),
            topup("CO", "Colombia", 57, 47, "top-up",
                    carrier(301, "Claro Colombia", 5, 10, 20), carrier(302, "Movistar Colombia", 5, 10)));

    static final List<Plan> BALANCE_PLANS = Arrays.asList(
            balancePlan(1, 5), balancePlan(2, 10), balancePlan(3, 20), balancePlan(4, 50));

    // {payment_source_id, name}
    static final String[][] PAYMENT_METHODS = {
            {String.valueOf(SOURCE_CARD), "Credit or debit card"},
            {String.valueOf(SOURCE_BALANCE), "Balance"}};

    // card type ids as the app draws them: 1 Visa, 2 MasterCard, 3 Amex, 4 Diners
    static final String[] CARD_TYPES = {null, "Visa", "MasterCard", "Amex", "Diners"};

    // {code, name, state code, state name, ...}
    static final String[][] BILLING_COUNTRIES = {
            {"US", "United States", "CA", "California", "FL", "Florida", "NY", "New York", "TX", "Texas"},
            {"MX", "Mexico", "CMX", "Ciudad de Mexico", "JAL", "Jalisco", "NLE", "Nuevo Leon"},
            {"CA", "Canada", "BC", "British Columbia", "ON", "Ontario", "QC", "Quebec"}};

    private BackendData() {
    }

    /** The zone whose country dial code and zone prefix make the longest prefix of the digits. */
    static Zone zoneOf(String digits) {
        Zone best = null;
        for (RateCountry c : RATE_COUNTRIES)
            for (Zone z : c.zones)
                if (digits.startsWith(c.dialCode + z.prefix)
                        && (best == null || (c.dialCode + z.prefix).length() > (best.country.dialCode + best.prefix).length()))
                    best = z;
        return best;
    }

    static int cardType(String digits) {
        if (digits.startsWith("4")) return 1;
        if (digits.matches("^(5[1-5]|2[2-7]).*")) return 2;
        if (digits.matches("^3[47].*")) return 3;
        if (digits.matches("^(36|38|30[0-5]).*")) return 4;
        return 0;
    }

    static Plan balancePlan(int id) {
        for (Plan p : BALANCE_PLANS) if (p.id == id) return p;
        return null;
    }

    static Plan servicePlan(int id) {
        List<TopupCountry> all = new ArrayList<>(TOPUP_COUNTRIES);
        all.add(NATIONAL);
        for (TopupCountry c : all)
            for (Carrier r : c.carriers)
                for (Plan p : r.plans) if (p.id == id) return p;
        return null;
    }

    static Carrier carrier(TopupCountry country, int carrierId) {
        if (country != null) for (Carrier r : country.carriers) if (r.id == carrierId) return r;
        return null;
    }

    static TopupCountry topupCountry(int udrCountryId) {
        for (TopupCountry c : TOPUP_COUNTRIES) if (c.udrCountryId == udrCountryId) return c;
        return null;
    }

    static String[] timezone(int id) {
        for (String[] t : TIMEZONES) if (Integer.parseInt(t[0]) == id) return t;
        return null;
    }

    private static Zone zone(String name, String prefix, double rate) {
        Zone z = new Zone();
        z.name = name;
        z.prefix = prefix;
        z.rate = rate;
        return z;
    }

    private static RateCountry rate(String iso2, String name, String dialCode, String timeZone, int timezoneId, String accessNumber, Zone... zones) {
        RateCountry c = new RateCountry();
        c.iso2 = iso2;
        c.name = name;
        c.dialCode = dialCode;
        c.timeZone = timeZone;
        c.timezoneId = timezoneId;
        c.accessNumber = accessNumber;
        for (Zone z : zones) {
            z.country = c;
            c.zones.add(z);
        }
        return c;
    }

    // plan ids are the carrier id times 100 plus the amount, so 101 Telcel $10 is plan 10110
    private static Carrier carrier(int id, String name, int... amounts) {
        Carrier r = new Carrier();
        r.id = id;
        r.name = name;
        for (int amount : amounts) {
            Plan p = new Plan();
            p.id = id * 100 + amount;
            p.amount = amount;
            p.fee = TOPUP_FEE;
            p.sources = new int[]{SOURCE_CARD, SOURCE_BALANCE};
            p.carrier = r;
            r.plans.add(p);
        }
        return r;
    }

    private static TopupCountry topup(String iso2, String name, int countryCode, int udrCountryId, String kind, Carrier... carriers) {
        TopupCountry c = new TopupCountry();
        c.iso2 = iso2;
        c.name = name;
        c.countryCode = countryCode;
        c.udrCountryId = udrCountryId;
        for (Carrier r : carriers) {
            r.country = c;
            for (Plan p : r.plans) {
                p.productId = countryCode == 1 ? PRODUCT_LOCAL_TOPUP : PRODUCT_TOPUP;
                p.description = String.format("%s $%d %s", r.name, p.amount, kind);
            }
            c.carriers.add(r);
        }
        return c;
    }

    private static Plan balancePlan(int id, int amount) {
        Plan p = new Plan();
        p.id = id;
        p.amount = amount;
        p.productId = PRODUCT_BALANCE;
        p.description = String.format("Add $%d to your balance", amount);
        p.sources = new int[]{SOURCE_CARD};
        return p;
    }
}
