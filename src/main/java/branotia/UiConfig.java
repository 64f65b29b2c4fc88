/*
 * Turns a UI styling JSON object into two style holders: the "ftu" block into an FtuStyle and the
 * "repeat" block into a BiometricStyle, both parsed by the constructor. Each holder stores texts,
 * light and dark colour strings and two visibility flags. Its resolve methods return the dark or
 * light value according to that holder's own darkMode flag. The two holders are final and parsed
 * in place, so a later parseJson call updates objects callers may already hold. darkMode and
 * templateId are never read from the JSON.
 */
package branotia;

import java.io.Serializable;

import org.json.JSONObject;

public class UiConfig implements Serializable {

    /**
     * Holds the fields and parsing shared by both style blocks. Subclasses extend parseJson by
     * calling it first and then reading their own keys.
     */
    public static abstract class StyleBase implements Serializable {
        public String statusBarText, statusBarTextColor, statusBarTextDarkColor;
        public String statusBarBackgroundColor, statusBarBackgroundDarkColor;
        public String bodyAreaColor, bodyAreaDarkColor;
        public String bodyAreaHeadingColor, bodyAreaHeadingDarkColor, bodyAreaHeading;
        public String bankPartnershipTextColor, bankPartnershipTextDarkColor, bankPartnershipText;
        public String biometricsPromptTitle, biometricsPromptDesc;
        public String closeButtonText, closeButtonTextColor, closeButtonTextDarkColor;
        public String xBtnTextColor, xBtnTextDarkColor;
        public boolean xBtnVisibility,closeBtnVisibility;
        // selects the dark variant of each colour
        public boolean darkMode = false;

        // null when the key is missing or holds JSON null
        public static String readString(JSONObject json, String key) {
            // json must be non-null, because isNull is called on it directly.
            if (json.isNull(key)) return null;
            // optString converts non-string values to text, so a number 12 comes back as "12" and
            // true as "true".
            return json.optString(key, null);
        }

        public void parseJson(JSONObject json) {
            // A null block returns before any assignment, so previously parsed values survive. A
            // non-null block reassigns every field below, and a key absent from it resets that
            // field to null or false.
            if (json == null) return;
            statusBarText = readString(json, "statusBarText");
            statusBarTextColor = readString(json, "statusBarTextColor");
            statusBarTextDarkColor = readString(json, "statusBarTextDarkColor");
            statusBarBackgroundColor = readString(json, "statusBarBackgroundColor");
            statusBarBackgroundDarkColor = readString(json, "statusBarBackgroundDarkColor");
            bodyAreaColor = readString(json, "bodyAreaColor");
            bodyAreaDarkColor = readString(json, "bodyAreaDarkColor");
            bodyAreaHeadingColor = readString(json, "bodyAreaHeadingColor");
            bodyAreaHeadingDarkColor = readString(json, "bodyAreaHeadingDarkColor");
            bodyAreaHeading = readString(json, "bodyAreaHeading");
            bankPartnershipTextColor = readString(json, "bankPartnershipTextColor");
            bankPartnershipTextDarkColor = readString(json, "bankPartnershipTextDarkColor");
            bankPartnershipText = readString(json, "bankPartnershipText");
            biometricsPromptTitle = readString(json, "biometricsPromptTitle");
            biometricsPromptDesc = readString(json, "biometricsPromptDesc");
            closeButtonText = readString(json, "closeButtonText");
            closeButtonTextColor = readString(json, "closeButtonTextColor");
            closeButtonTextDarkColor = readString(json, "closeButtonTextDarkColor");
            xBtnTextColor = readString(json, "xBtnTextColor");
            // optBoolean falls back to false when the key is missing or its value is not a
            // boolean. org.json also accepts the strings "true" and "false" here.
            closeBtnVisibility=json.optBoolean("closeBtnVisibility", false);
            xBtnTextDarkColor = readString(json, "xBtnTextDarkColor");
            xBtnVisibility=json.optBoolean("xBtnVisibility", false);
        }

        /**
         * Texts such as this one, the heading, and the prompt title and description have no dark
         * variant and ignore darkMode.
         */
        public String getStatusBarText() {
            return statusBarText;
        }

        /**
         * When darkMode is true, the dark value is returned even if it is null. There is no
         * fallback to the light colour, and the same holds for every resolve method.
         */
        public String resolveStatusBarTextColor() {
            return darkMode ? statusBarTextDarkColor : statusBarTextColor;
        }

        public String resolveStatusBarBackgroundColor() {
            return darkMode ? statusBarBackgroundDarkColor : statusBarBackgroundColor;
        }

        public String resolveBodyAreaColor() {
            return darkMode ? bodyAreaDarkColor : bodyAreaColor;
        }

        public String resolveBodyAreaHeadingColor() {
            return darkMode ? bodyAreaHeadingDarkColor : bodyAreaHeadingColor;
        }

        public String getBodyAreaHeading() {
            return bodyAreaHeading;
        }

        public String resolveBankPartnershipTextColor() {
            return darkMode ? bankPartnershipTextDarkColor : bankPartnershipTextColor;
        }

        public String getBankPartnershipText() {
            return bankPartnershipText;
        }

        public String getBiometricsPromptTitle() {
            return biometricsPromptTitle;
        }

        public String getBiometricsPromptDesc() {
            return biometricsPromptDesc;
        }

        public String getCloseButtonText() {
            return closeButtonText;
        }

        public String resolveCloseButtonTextColor() {
            return darkMode ? closeButtonTextDarkColor : closeButtonTextColor;
        }

        public String resolveXBtnTextColor() {
            return darkMode ? xBtnTextDarkColor : xBtnTextColor;
        }

        public boolean isXBtnVisible() { return xBtnVisibility; }
        public boolean isCloseBtnVisible() { return closeBtnVisibility; }
        /**
         * Affects only this style object: ftu and repeat each need their own call, and parseJson
         * never changes the flag.
         */
        public void setDarkMode(boolean darkMode) {
            this.darkMode = darkMode;
        }
    }

    /**
     * Style for the "ftu" block, adding description, payment button and resend button fields to
     * the base.
     */
    public static class FtuStyle extends StyleBase {
        public String bodyAreaDescColor, bodyAreaDescDarkColor, bodyAreaDescription;
        public String paymentButtonText, paymentButtonColor, paymentButtonDarkColor;
        public String paymentButtonTextColor, paymentButtonTextDarkColor;
        public String resendBtnTextColor, resendBtnTextDarkColor, resendBtnText;
        public String resendBtnTextHighlightColor, resendBtnTextHighlightDarkColor;

        @Override
        public void parseJson(JSONObject json) {
            // Checks for null before calling super, so a missing block changes neither the base
            // fields nor these.
            if (json == null) return;
            super.parseJson(json);
            bodyAreaDescColor = readString(json, "bodyAreaDescColor");
            bodyAreaDescDarkColor = readString(json, "bodyAreaDescDarkColor");
            bodyAreaDescription = readString(json, "bodyAreaDescription");
            paymentButtonText = readString(json, "paymentButtonText");
            paymentButtonColor = readString(json, "paymentButtonColor");
            paymentButtonDarkColor = readString(json, "paymentButtonDarkColor");
            paymentButtonTextColor = readString(json, "paymentButtonTextColor");
            paymentButtonTextDarkColor = readString(json, "paymentButtonTextDarkColor");
            resendBtnTextColor = readString(json, "resendBtnTextColor");
            resendBtnTextDarkColor = readString(json, "resendBtnTextDarkColor");
            resendBtnText = readString(json, "resendBtnText");
            resendBtnTextHighlightColor = readString(json, "resendBtnTextHighlightColor");
            resendBtnTextHighlightDarkColor = readString(json, "resendBtnTextHighlightDarkColor");
        }

        public String resolveBodyAreaDescColor() {
            return darkMode ? bodyAreaDescDarkColor : bodyAreaDescColor;
        }

        public String getBodyAreaDescription() {
            return bodyAreaDescription;
        }

        public String getPaymentButtonText() {
            return paymentButtonText;
        }

        public String resolvePaymentButtonColor() {
            return darkMode ? paymentButtonDarkColor : paymentButtonColor;
        }

        public String resolvePaymentButtonTextColor() {
            return darkMode ? paymentButtonTextDarkColor : paymentButtonTextColor;
        }

        public String resolveResendBtnTextColor() {
            return darkMode ? resendBtnTextDarkColor : resendBtnTextColor;
        }

        public String getResendBtnText() {
            return resendBtnText;
        }

        /**
         * The highlight colour follows darkMode like the other colours, while resendBtnText itself
         * has no dark variant.
         */
        public String resolveResendBtnTextHighlightColor() {
            return darkMode ? resendBtnTextHighlightDarkColor : resendBtnTextHighlightColor;
        }
    }

    /**
     * Style for the "repeat" block, adding biometric description, change-account and enable or
     * reconfirm prompt title fields to the base.
     */
    public static class BiometricStyle extends StyleBase {
        public String bodyAreaBiometricDescColor, bodyAreaBiometricDescDarkColor, bodyAreaBiometricDesc;
        public String changeAccountText, changeAccountTextColor, changeAccountTextDarkColor;
        public String biometricsPromptEnableTitle, biometricsPromptReconfirmTitle;

        @Override
        public void parseJson(JSONObject json) {
            if (json == null) return;
            super.parseJson(json);
            bodyAreaBiometricDescColor = readString(json, "bodyAreaBiometricDescColor");
            bodyAreaBiometricDescDarkColor = readString(json, "bodyAreaBiometricDescDarkColor");
            bodyAreaBiometricDesc = readString(json, "bodyAreaBiometricDesc");
            changeAccountText = readString(json, "changeAccountText");
            changeAccountTextColor = readString(json, "changeAccountTextColor");
            changeAccountTextDarkColor = readString(json, "changeAccountTextDarkColor");
            biometricsPromptEnableTitle = readString(json, "biometricsPromptEnableTitle");
            biometricsPromptReconfirmTitle = readString(json, "biometricsPromptReconfirmTitle");
        }

        public String resolveBodyAreaBiometricDescColor() {
            return darkMode ? bodyAreaBiometricDescDarkColor : bodyAreaBiometricDescColor;
        }

        public String getBodyAreaBiometricDesc() {
            return bodyAreaBiometricDesc;
        }

        public String getChangeAccountText() {
            return changeAccountText;
        }

        public String resolveChangeAccountTextColor() {
            return darkMode ? changeAccountTextDarkColor : changeAccountTextColor;
        }

        /**
         * The enable and reconfirm titles are plain texts with no dark variant, read alongside the
         * base biometricsPromptTitle.
         */
        public String getBiometricsPromptEnableTitle() {
            return biometricsPromptEnableTitle;
        }

        public String getBiometricsPromptReconfirmTitle() {
            return biometricsPromptReconfirmTitle;
        }
    }

    /**
     * Not read from the JSON. Only setTemplateId changes it, so it starts at 0.
     */
    public int templateId;
    /**
     * Final and created with the config, so these objects exist even when the JSON lacked the
     * block, with every field null or false.
     */
    public final FtuStyle ftu = new FtuStyle();
    public final BiometricStyle repeat = new BiometricStyle();

    /**
     * Parses at construction, and a null json or JSONObject.NULL leaves both styles at their
     * defaults.
     */
    public UiConfig(JSONObject json) {
        parseJson(json);
    }

    public int getTemplateId() {
        return templateId;
    }

    /**
     * Independent of parseJson, so reparsing keeps the template id.
     */
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public void parseJson(JSONObject json) {
        // JSONObject.NULL.equals is true for both a Java null and JSONObject.NULL, so either one
        // skips parsing.
        if (!JSONObject.NULL.equals(json)) {
            // optJSONObject yields null when "ftu" is missing or not an object, and the style then
            // keeps its current values. On a reparse, a dropped block therefore keeps old values,
            // while a present block resets its absent keys.
            ftu.parseJson(json.optJSONObject("ftu"));
            repeat.parseJson(json.optJSONObject("repeat"));
        }
    }

    /**
     * Returns the live object, not a copy, so setDarkMode on it changes what later resolve calls
     * return.
     */
    public FtuStyle getFtu() {
        return ftu;
    }

    /**
     * Returns the live object as getFtu does, and dark mode set on ftu does not carry over to
     * repeat.
     */
    public BiometricStyle getRepeat() {
        return repeat;
    }
}
