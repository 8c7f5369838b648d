package com.soldelin.androidpayment;

/**
 * Contains all data of provided by game (developer payload, productId, playerId and so on)
 */

@Api
public class IGPayment {

    // ------------------------------------------------------------------------------------------------------------
    // - Errors
    // ------------------------------------------------------------------------------------------------------------

    /**
     * Errors that are able to occur while completing a {@link IGPayment payment}
     * (with a {@link IGPaymentSession payment session}).
     */
    @Api
    public enum IGPaymentError {
        @Api IGPaymentErrorUnknown(0),

        // Payment service errors
        /**
         * The payment service is reachable, but doesn't provide any valid information.
         */
        @Api IGPaymentErrorInnoPaymentInvalidResponse(1),
        /**
         * The payment service is not reachable.
         */
        @Api IGPaymentErrorInnoPaymentNotReachable(2),

        // Provider Errors
        /**
         * Failed to establish a connection to the market provider for a valid request.
         */
        @Api IGPaymentErrorPaymentProviderNotReachable(3),
        /**
         * This developer asked for a product identifier, which isn't registered within the provider.
         */
        @Api IGPaymentErrorPaymentProviderInvalidProductId(4),
        /**
         * This developer asked for a product identifier, which is possibly registered with the provider,
         * but isn't able to fulfilled now.
         */
        @Api IGPaymentErrorPaymentProviderUnavailableProductId(5),
        /**
         * The user opened the payment portal, but decided not to continue and aborted the process.
         */
        @Api IGPaymentErrorPaymentProviderUserCancelled(6);

        private int val;
        IGPaymentError(int val) {
            this.val = val;
        }
        public int getVal() {
            return val;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // - Properties
    // ------------------------------------------------------------------------------------------------------------

    protected IGProductIdentifier productIdentifier;
    private String developerPayload;
    private String trackingId;
    private String userAgent;
    private int playerId = -1;
    private String marketIdentifier;
    private String worldIdentifier;
    private int expectedPriceInCents = -1;
    private String currencyIdentifier;
    private IGPaymentSession paymentSession;
    private Integer resourceBonusPercental;
    private Integer resourceBonusAbsolut;
    private Boolean oneTimeBonusApplicable;
    private IGError error;

    // ------------------------------------------------------------------------------------------------------------
    // - Constructors
    // ------------------------------------------------------------------------------------------------------------

    @Api
    public IGPayment() {
    }

    /**
     * designated constructor
     *
     * @param productIdentifier       The product id of the in-app-purchase item
     * @param developerPayload        A developerPayload that distinct the request to the server
     * @param trackingId              Unique tracking-Id which identifies the purchase
     * @param userAgent               The users User-Agent (the browser)
     * @param marketIdentifier        the users market, (lang code. e.g en)
     * @param worldIdentifier         the users world id
     * @param playerId                the users player-id
     * @param expectedPriceInCents    The expected price in cents
     * @param currencyIdentifier      The platform independent identifier for the currency
     * @param resourceBonusPercental  The bonus of all resources in percent
     * @param resourceBonusAbsolut    The bonus of all resources in absolute numbers
     * @param oneTimeBonusApplicable  if one-time-bonus should automatically applied on this IAP
     */
    @Api
    public IGPayment(
        IGProductIdentifier productIdentifier,
        String developerPayload,
        String trackingId,
        String userAgent,
        String marketIdentifier,
        String worldIdentifier,
        int playerId,
        int expectedPriceInCents,
        String currencyIdentifier,
        Integer resourceBonusPercental,
        Integer resourceBonusAbsolut,
        Boolean oneTimeBonusApplicable
    ) {
        this.productIdentifier = productIdentifier;
        this.developerPayload =developerPayload;
        this.trackingId = trackingId;
        this.userAgent = userAgent;
        this.marketIdentifier = marketIdentifier;
        this.worldIdentifier = worldIdentifier;
        this.playerId = playerId;
        this.expectedPriceInCents = expectedPriceInCents;
        this.currencyIdentifier = currencyIdentifier;
        this.resourceBonusPercental = resourceBonusPercental;
        this.resourceBonusAbsolut = resourceBonusAbsolut;
        this.oneTimeBonusApplicable = oneTimeBonusApplicable;
    }

    /**
     *  basic constructor, without tracking-Id and User-Agent
     *
     * @param productIdentifier       The product id of the in-app-purchase item
     * @param developerPayload        A developerPayload that distinct the request to the server
     * @param marketIdentifier        the users market, (lang code. e.g en), NOT null!
     * @param worldIdentifier         the users world id, NOT null!
     * @param playerId                the users player-id
     * @param expectedPriceInCents    The expected price in cents
     * @param currencyIdentifier      The platform independent identifier for the currency
     */
    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload, String marketIdentifier
            , String worldIdentifier, int playerId, int expectedPriceInCents, String currencyIdentifier) {
        this(productIdentifier, developerPayload, null, marketIdentifier, worldIdentifier, playerId
                , expectedPriceInCents, currencyIdentifier);
    }

    /**
     * basic constructor, without User-Agent
     *
     * @param productIdentifier       The product id of the in-app-purchase item
     * @param developerPayload        A developerPayload that distinct the request to the server
     * @param trackingId              Unique tracking-Id which identifies the purchase
     * @param marketIdentifier        the users market, (lang code. e.g en), NOT null!
     * @param worldIdentifier         the users world id, NOT null!
     * @param playerId                the users player-id
     * @param expectedPriceInCents    The expected price in cents
     * @param currencyIdentifier      The platform independent identifier for the currency
     */
    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload, String trackingId
            , String marketIdentifier, String worldIdentifier, int playerId, int expectedPriceInCents
            , String currencyIdentifier) {
        this(productIdentifier, developerPayload, trackingId, null, marketIdentifier, worldIdentifier, playerId, expectedPriceInCents, currencyIdentifier);
    }

    /**
     *  basic constructor, without optional values <code>resourceBonusAbsolut</code> and
     *  <code>resourceBonusPercental</code>
     *
     * @param productIdentifier       The product id of the in-app-purchase item
     * @param developerPayload        A developerPayload that distinct the request to the server
     * @param trackingId              Unique tracking-Id which identifies the purchase
     * @param userAgent               The users User-Agent (the browser)
     * @param marketIdentifier        the users market, (lang code. e.g en), NOT null!
     * @param worldIdentifier         the users world id, NOT null!
     * @param playerId                the users player-id
     * @param expectedPriceInCents    The expected price in cents
     * @param currencyIdentifier      The platform independent identifier for the currency
     */
    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload, String trackingId
            , String userAgent, String marketIdentifier, String worldIdentifier, int playerId, int expectedPriceInCents
            , String currencyIdentifier) {
        this(productIdentifier, developerPayload, trackingId, userAgent, marketIdentifier
                , worldIdentifier, playerId, expectedPriceInCents, currencyIdentifier, null, null);
    }

    /**
     * designated constructor except the <code>oneTimeBonusApplicable</code>
     *
     * @param productIdentifier       The product id of the in-app-purchase, NOT null!
     * @param developerPayload        A developerPayload that distinct the request to the server
     * @param trackingId              Unique tracking-Id which identifies the purchase
     * @param userAgent               The users User-Agent (the browser)
     * @param marketIdentifier        the users market, (lang code. e.g en), NOT null
     * @param worldIdentifier         the users world id, NOT null
     * @param playerId                the users player-id
     * @param expectedPriceInCents    The expected price in cents
     * @param currencyIdentifier      The platform independent identifier for the currency
     * @param resourceBonusPercental  The bonus of all resources in percent
     * @param resourceBonusAbsolut    The bonus of all resources in absolute numbers
     */
    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload, String trackingId
        , String userAgent, String marketIdentifier, String worldIdentifier, int playerId, int expectedPriceInCents
        , String currencyIdentifier, Integer resourceBonusPercental, Integer resourceBonusAbsolut) {
        this(productIdentifier, developerPayload, trackingId, userAgent, marketIdentifier, worldIdentifier, playerId
            , expectedPriceInCents, currencyIdentifier, resourceBonusPercental, resourceBonusAbsolut, null);
    }

    // ------------------------------------------------------------------------------------------------------------
    // - Validation
    // ------------------------------------------------------------------------------------------------------------

    @Api
    protected void validatePayment() {
        if (productIdentifier == null) {
            throw new IllegalArgumentException("Property \"productIdentifier\" must be set");
        }
        if (marketIdentifier == null) {
            throw new IllegalArgumentException("Property \"marketIdentifier\" must be set");
        }
        if (worldIdentifier == null) {
            throw new IllegalArgumentException("Property \"worldIdentifier\" must be set");
        }
        if (playerId == -1) {
            throw new IllegalArgumentException("Property \"playerId\" must be set");
        }
        if (expectedPriceInCents == -1) {
            throw new IllegalArgumentException("Property \"expectedPriceInCents\" must be set");
        }
        if (currencyIdentifier == null) {
            throw new IllegalArgumentException("Property \"currencyIdentifier\" must be set");
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // - Accessors
    // ------------------------------------------------------------------------------------------------------------

    @Api
    public String getProductId() {
        return getProductIdentifier().toString();
    }

    @Api
    public IGProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    @Api
    public String getTrackingId() {
        return trackingId;
    }

    @Api
    public String getUserAgent() {
        return userAgent;
    }

    @Api
    public String getMarketIdentifier() {
        return marketIdentifier;
    }

    @Api
    public String getWorldIdentifier() {
        return worldIdentifier;
    }

    @Api
    public int getPlayerId() {
        return playerId;
    }

    @Api
    public int getExpectedPriceInCents() {
        return expectedPriceInCents;
    }

    @Api
    public String getCurrencyIdentifier() {
        return currencyIdentifier;
    }

    @Api
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Api
    public Integer getResourceBonusPercental() {
        return resourceBonusPercental;
    }

    @Api
    public Integer getResourceBonusAbsolut() {
        return resourceBonusAbsolut;
    }

    @Api
    public Boolean getOneTimeBonusApplicable() {
        return oneTimeBonusApplicable;
    }

    @Api
    public IGPaymentSession getPaymentSession() {
        return paymentSession;
    }

    @Api
    public void setPaymentSession(IGPaymentSession paymentSession) {
        this.paymentSession = paymentSession;
    }

    public IGError getError() {
        return error;
    }

    public void setError(IGError error) {
        this.error = error;
    }
}
