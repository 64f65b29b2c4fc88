/*
 * Global mutable settings for mode, environment, server URL, locale and currency.
 */
package branotia;

import java.util.Locale;

public abstract class SdkConfig
{
    public static boolean productionMode = true;
    public static boolean testMode = false;
    /**
     * -1 is outside the valid index range 0–4 of baseUrls.
     */
    public static int environmentIndex = -1;
    public static final String[] baseUrls = new String[]{
            "https://dev.acmepay.example", "https://qa.acmepay.example",
            "https://stage.acmepay.example", "https://sandbox.acmepay.example",
            "https://transactions.acmepay.example"};
    public static String serverUrl = "";
    public static final Locale defaultLocale = new Locale("en");
    public static final CurrencyCode defaultCurrency = CurrencyCode.INR;
}
