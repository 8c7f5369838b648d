/*
 * Holds the settings shared by every payment: the store provider, the backend tier, the billing
 * public key, two flags, and the service and websocket base addresses chosen by the tier. Every
 * constructor leads to the designated five-argument one, which first fills both addresses from the
 * backend tier and then stores the other arguments. The integer overloads turn their numbers into
 * enum values through the fromVal lookups. The URL builders append fixed paths to the service
 * address, so the tier's address, or one set later with setPaymentServiceURL, decides where each
 * request goes.
 */
package com.soldelin.androidpayment;

/**
 * Contains arguments which used for all payments within the module
 * example: paymentServiceURL depended on the selected backend
 */

@Api
public class IGPaymentConfig {

    // ------------------------------------------------------------------------------------------------------------
    // - Constants
    // ------------------------------------------------------------------------------------------------------------

    /*
    /provider/notifications
    {generateRequestSessionURI}/{sessionId}
    {generateSessionURI}
     */
    private static final String PAYMENT_SESSION_URI = "/api/sessions";
    /**
     * Trailing slash lets generateRequestSessionURL append a session id directly, e.g. id "42"
     * gives base + "/api/sessions/42".
     */
    private static final String PAYMENT_SESSION_REQUEST_URI = PAYMENT_SESSION_URI + "/";
    /**
     * generateCreditingURL adds the provider's alternate name after this path, separated by a
     * slash.
     */
    private static final String PAYMENT_CREDITING_URI = "/provider/notifications";

    // ------------------------------------------------------------------------------------------------------------
    // - Enumeration
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Available backend server types.
     */
    @Api
    public enum ConfigPaymentBackend {
        /**
         * The integer codes are independent of declaration order; fromVal maps them back, so keep
         * both in step when adding a tier.
         */
        @Api local(3),
        @Api develop(2),
        @Api staging(1),
        @Api production(0);

        private int val;

        ConfigPaymentBackend(int value) {
            this.val = value;
        }

        public int getVal() {
            return this.val;
        }

        /**
         * Returns null for any code outside 0 to 3; the int constructors pass that null on, and
         * switching on a null enum throws NullPointerException.
         */
        public static ConfigPaymentBackend fromVal(int val) {
            switch(val) {
                case 0:
                    return ConfigPaymentBackend.production;
                case 1:
                    return staging;
                case 2:
                    return develop;
                case 3:
                    return local;
            }
            return null;
        }

    }

    /**
     * Available payment providers -- Amazon, GooglePlay and Samsung
     */
    @Api
    public enum ConfigPaymentProvider {
        /**
         * Each provider pairs an integer code for fromVal with the name used in the crediting path
         * and matched by fromXmlName.
         */
        @Api
        Amazon(1, "amazon-appstore"),
        @Api
        GooglePlay(0, "google-play"),
        @Api
        Samsung(2, "samsung");

        private int val;
        private String input;

        @Api
        ConfigPaymentProvider(int value, String input) {
            this.val = value;
            this.input = input;
        }

        /**
         * Matching is exact and case-sensitive; an unknown name returns null, and a null argument
         * throws NullPointerException because equals is called on it.
         */
        public static ConfigPaymentProvider fromXmlName(String alternateName) {
            if(alternateName.equals("google-play")) {
                return GooglePlay;
            }else if(alternateName.equals("amazon-appstore")) {
                return Amazon;
            }else if(alternateName.equals("samsung")) {
                return Samsung;
            }
            return null;
        }

        public String getAlternateName() {
            return input;
        }

        public int getVal() {
            return val;
        }

        /**
         * Codes other than 0, 1 or 2 return null, which later makes getPaymentProviderName and
         * generateCreditingURL throw NullPointerException.
         */
        public static ConfigPaymentProvider fromVal(int val) {
            switch(val) {
                case 0:
                    return GooglePlay;
                case 1:
                    return Amazon;
                case 2:
                    return Samsung;
            }
            return null;
        }

    }

    // ------------------------------------------------------------------------------------------------------------
    // - Properties
    // ------------------------------------------------------------------------------------------------------------

    private String paymentServiceURL;
    /**
     * Read by the delivery observer as the URI of its WebSocket connection; set from the tier and
     * replaceable through setPaymentWebsocketUrl.
     */
    private String paymentWebsocketUrl;
    private ConfigPaymentProvider paymentProvider;
    private ConfigPaymentBackend paymentBackend;
    private String base64PublicKey;
    private boolean isUsingStartMarketActivity;
    private boolean debugRemote = false;

    // ------------------------------------------------------------------------------------------------------------
    // - Constructors
    // ------------------------------------------------------------------------------------------------------------

    /**
     * designated constructor
     *
     * @param paymentProvider           The payment provider (e.g. google or amazon)
     * @param base64PublicKey           (optional) Your public BASE64 key for google billing
     * @param paymentBackend            Actual server backend type
     * @param isUsingStartMarketActivity (optional) if using Google, you might just want to start an invisible activity and don't start the market activity.
     * @param debugRemote               use remote backend anyway in debug builds
     */
    public IGPaymentConfig(ConfigPaymentProvider paymentProvider, String base64PublicKey, ConfigPaymentBackend paymentBackend, boolean isUsingStartMarketActivity, boolean debugRemote) {
        // Runs before any field assignment, so both addresses depend only on the tier; a null tier
        // throws NullPointerException here, and the default branch leaves both addresses null.
        switch (paymentBackend) {
            case local:
                setLocalPaymentConfig();
                break;
            case develop:
                setDevelopPaymentConfig();
                break;
            case staging:
                setStagingPaymentConfig();
                break;
            case production:
                setProductionPaymentConfig();
                break;
            default:
                break;
        }

        // The tier is stored as given, so getPaymentBackend still reports it even if the addresses
        // are overridden afterwards with the setters.
        this.paymentProvider = paymentProvider;
        this.base64PublicKey = base64PublicKey;
        this.paymentBackend = paymentBackend;
        this.isUsingStartMarketActivity = isUsingStartMarketActivity;
        this.debugRemote = debugRemote;
    }

    @Api
    public IGPaymentConfig(int paymentProvider, String base64PublicKey, int paymentBackend, boolean isUsingStartMarketActivity) {
        // debugRemote is false on this path; use the five-argument overload to enable it.
        this(ConfigPaymentProvider.fromVal(paymentProvider), base64PublicKey, ConfigPaymentBackend.fromVal(paymentBackend), isUsingStartMarketActivity, false);
    }

    @Api
    public IGPaymentConfig(int paymentProvider, String base64PublicKey, int paymentBackend, boolean isUsingStartMarketActivity, boolean debugRemote) {
        this(ConfigPaymentProvider.fromVal(paymentProvider), base64PublicKey, ConfigPaymentBackend.fromVal(paymentBackend), isUsingStartMarketActivity, debugRemote);
    }

    /**
     * basic constructor
     *
     * @param paymentProvider           The payment provider (e.g. google or amazon)
     * @param base64PublicKey           (optional) Your public BASE64 key for google billing
     * @param paymentBackend            Actual server backend type
     * @param isUsingStartMarketActivity (optional) if using Google, you might just want to start an invisible activity and don't start the market activity.
     */
    public IGPaymentConfig(ConfigPaymentProvider paymentProvider, String base64PublicKey, ConfigPaymentBackend paymentBackend, boolean isUsingStartMarketActivity) {
        // Delegates with debugRemote false, matching the field's default.
        this(paymentProvider, base64PublicKey, paymentBackend, isUsingStartMarketActivity, false);
    }

    // ------------------------------------------------------------------------------------------------------------
    // - URL
    // ------------------------------------------------------------------------------------------------------------

    public String generateSessionURL() {
        // Base address plus the sessions path, without a trailing slash.
        return paymentServiceURL + PAYMENT_SESSION_URI;
    }

    public String generateCreditingURL() {
        // For GooglePlay the result is the base address followed by
        // "/provider/notifications/google-play".
        return paymentServiceURL + String.format("%s/%s", PAYMENT_CREDITING_URI, paymentProvider.getAlternateName());
    }

    public String generateRequestSessionURL(String sessionId) {
        // sessionId is appended unescaped, so it must already be a valid path segment.
        return paymentServiceURL + PAYMENT_SESSION_REQUEST_URI + sessionId;
    }

    // ------------------------------------------------------------------------------------------------------------
    // - Accessors
    // ------------------------------------------------------------------------------------------------------------

    @Api
    private void setProductionPaymentConfig() {
        // Private and called only from the constructor switch; the websocket address is the same
        // for all four tiers.
        this.paymentServiceURL = "https://payadmin.example";
        this.paymentWebsocketUrl = "ws://172.17.52.138:9993";
    }

    /**
     * Same websocket address as the other tiers; only the service address differs.
     */
    @Api
    private void setStagingPaymentConfig() {
        this.paymentServiceURL = "https://paystageadmin.example";
        this.paymentWebsocketUrl = "ws://172.17.52.138:9993";
    }

    /**
     * Same pattern as the other tiers; only the service address differs.
     */
    @Api
    private void setDevelopPaymentConfig() {
        this.paymentServiceURL = "https://paymentdev.example";
        this.paymentWebsocketUrl = "ws://172.17.52.138:9993";
    }

    /**
     * The only tier whose service address uses plain http instead of https.
     */
    @Api
    private void setLocalPaymentConfig() {
        this.paymentServiceURL = "http://172.17.52.138:9998";
        this.paymentWebsocketUrl = "ws://172.17.52.138:9993";
    }

    /**
     * Overrides the address chosen by the tier; the URL builders read it on each call, so the new
     * value applies to URLs built afterwards.
     */
    @Api
    public void setPaymentServiceURL(String paymentServiceURL) {
        this.paymentServiceURL = paymentServiceURL;
    }

    public void setPaymentWebsocketUrl(String paymentWebsocketUrl) {
        this.paymentWebsocketUrl = paymentWebsocketUrl;
    }

    @Api
    public String getBase64PublicKey() {
        return base64PublicKey;
    }

    @Api
    public ConfigPaymentProvider getConfigPaymentProvider() {
        return paymentProvider;
    }

    @Api
    public ConfigPaymentBackend getPaymentBackend() {
        return paymentBackend;
    }

    @Api
    public boolean isUsingStartMarketActivity() {
        return isUsingStartMarketActivity;
    }

    @Api
    public String getPaymentProviderName() {
        // Throws NullPointerException when the provider is null, as it is after an unknown integer
        // code.
        return paymentProvider.getAlternateName();
    }

    @Api
    public boolean isDebugRemote() {
        return debugRemote;
    }

    @Api
    public void setDebugRemote(boolean debugRemote) {
        this.debugRemote = debugRemote;
    }

    @Api
    public String getPaymentWebsocketUrl() {
        return paymentWebsocketUrl;
    }
}
