/*
 * Creates a new server payment session for one IGPayment. The constructor copies the payment's
 * fields, and requestSession POSTs them as an encoded body to the session URL from
 * IGPaymentConfig. A 200 response is decoded as JSON into an IGPaymentSession and passed to the
 * delegate. Any failure is reduced to a SessionCreationError, whose name is passed to the delegate
 * as a string. One creator is built per payment, and requestSession starts a single request.
 */
package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONDecoder;
import com.soldelin.androidpayment.network.JSONEncoder;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class IGPaymentSessionCreator implements
        IGHTTPRequestDelegate<JSONDecoder> {

    public static enum SessionCreationError {
        NoConnectionError, ParseResponseError, InvalidGameError, UnsetPropertyError, UnsupportedPropertyError, UnknownError
    }

    /**
     * Gets exactly one of these callbacks per request: a session on success, or an error name on
     * failure.
     */
    public static interface IGPaymentSessionCreatorDelegate {
        void sessionCreatorDidCreatePaymentSession(IGPaymentSession paymentSession);

        void sessionCreatorDidFailCreatingSessionWithError(String error);
    }

    private final static String TAG = IGPaymentSessionCreator.class.getSimpleName();
    private final static String HTTP_HEADER_API_VERSION = "API-VERSION";
    private final static String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Form keys of the request body; the bonus and user-agent keys are sent only when their values
     * are set.
     */
    private static final String TAG_GAME = "game";
    private static final String TAG_MARKET = "market";
    private static final String TAG_WORLD = "world";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_PRODUCT_ID = "productId";
    private static final String TAG_PROVIDER = "provider";
    private static final String TAG_AMOUNT = "amount";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_USERAGENT = "userAgent";
    private static final String TAG_TRACKINGID = "trackingId";
    private static final String TAG_RESOURCE_BONUS_PERCENTAL = "bonusPercental";
    private static final String TAG_RESOURCE_BONUS_FIX = "bonusFix";
    private static final String TAG_ONETIME_BONUS_APPLICABLE = "oneTimeBonusApplicable";
    private IGPaymentSessionCreatorDelegate sessionCreatorDelegate;
    private IGHTTPRequest<JSONEncoder, JSONDecoder> request;
    private IGPaymentConfig config;
    private String trackingId;
    private String userAgent;
    private IGProductIdentifier productIdentifier;
    private String marketIdentifier;
    private String worldIdentifier;
    private Integer playerId;
    private Integer expectedPriceInCents;
    private String currencyIdentifier;
    private Integer resourceBonusPercental;
    private Integer resourceBonusAbsolut;
    private Boolean oneTimeBonusApplicable;

    public IGPaymentSessionCreator() {
    }

    /**
     * Lets an empty instance act as a template that builds a configured creator for each payment.
     */
    public IGPaymentSessionCreator createCopyWith(IGPaymentConfig config, IGPayment payment,
                                                  IGPaymentSessionCreatorDelegate delegate) {
        return new IGPaymentSessionCreator(config, payment, delegate);
    }

    public IGPaymentSessionCreator(IGPaymentConfig config, IGPayment payment,
                                   IGPaymentSessionCreatorDelegate sessionCreatorDelegate) {
        this.sessionCreatorDelegate = sessionCreatorDelegate;
        this.config = config;

        this.trackingId = payment.getTrackingId();
        this.userAgent = payment.getUserAgent();
        productIdentifier = payment.getProductIdentifier();
        // The developer payload is set as the suffix on the product identifier the payment
        // returns, and toStringIncludingSuffix later sends it as part of productId.
        productIdentifier.setSuffix(payment.getDeveloperPayload());

        marketIdentifier = payment.getMarketIdentifier();
        worldIdentifier = payment.getWorldIdentifier();
        playerId = payment.getPlayerId();

        expectedPriceInCents = payment.getExpectedPriceInCents();
        currencyIdentifier = payment.getCurrencyIdentifier();

        this.resourceBonusPercental = payment.getResourceBonusPercental();
        this.resourceBonusAbsolut = payment.getResourceBonusAbsolut();
        this.oneTimeBonusApplicable = payment.getOneTimeBonusApplicable();
    }

    public void requestSession() {

        URL sessionURL = computeRequestSessionURL();
        // Each call builds a fresh request and overwrites the field, so a later call replaces the
        // reference to an earlier request.
        request = new IGHTTPRequest<JSONEncoder, JSONDecoder>(sessionURL);
        request.setHttpMethod(IGHTTPRequest.IGHTTPMethod.POST);
        request.setValueForHTTPHeaderField("application/x-www-form-urlencoded",
                HTTP_HEADER_CONTENT_TYPE);
        request.setValueForHTTPHeaderField("2.2.0", HTTP_HEADER_API_VERSION);

        // Any other status code reaches httpRequestDidFail as InvalidStatusCode.
        request.setExpectedStatusCode(HttpURLConnection.HTTP_OK);

        request.setDelegate(this);

        HashMap<String, Object> outputHashMap = new HashMap<String, Object>();
        // The game comes from the product identifier, while productId is sent with the suffix
        // included.
        outputHashMap.put(TAG_GAME, productIdentifier.getGameIdentifier());
        outputHashMap.put(TAG_MARKET, marketIdentifier);
        outputHashMap.put(TAG_WORLD, worldIdentifier);
        outputHashMap.put(TAG_PLAYER, playerId);
        outputHashMap.put(TAG_PROVIDER, config.getPaymentProviderName());
        outputHashMap.put(TAG_PRODUCT_ID, productIdentifier.toStringIncludingSuffix());
        outputHashMap.put(TAG_AMOUNT, expectedPriceInCents);
        outputHashMap.put(TAG_CURRENCY, currencyIdentifier);

        // Optional fields are left out entirely when null, instead of being sent as empty values.
        if (userAgent != null) {
            outputHashMap.put(TAG_USERAGENT, userAgent);
        }

        if (trackingId != null) {
            outputHashMap.put(TAG_TRACKINGID, trackingId);
        }

        if (resourceBonusPercental != null) {
            outputHashMap.put(TAG_RESOURCE_BONUS_PERCENTAL, this.resourceBonusPercental);
        }
        if (resourceBonusAbsolut != null) {
            outputHashMap.put(TAG_RESOURCE_BONUS_FIX, this.resourceBonusAbsolut);
        }
        if (oneTimeBonusApplicable != null) {
            outputHashMap.put(TAG_ONETIME_BONUS_APPLICABLE, this.oneTimeBonusApplicable);
        }

        JSONEncoder encoder = new JSONEncoder(outputHashMap);
        request.setBodyEncoder(encoder);

        JSONDecoder requestDecoder = new JSONDecoder();
        request.setResponseDecoder(requestDecoder);

        request.start();
    }

    /**
     * On a MalformedURLException it only logs and returns null, and requestSession still passes
     * that null to IGHTTPRequest.
     */
    public URL computeRequestSessionURL() {
        String urlSequence = config.generateSessionURL();
        URL url = null;

        try {
            if (config.isDebugRemote()) {
                urlSequence = String.format("%s?%s", urlSequence, "XDEBUG_SESSION_START=PHPSTORM");
            }

            url = new URL(urlSequence);
        } catch (MalformedURLException e) {
            IGPaymentLog.e(TAG, "computeRequestSessionURL()", e);
        }

        return url;
    }

    @Override
    public void httpRequestDidFinish(IGHTTPRequest request, JSONDecoder response) {
        // IGPaymentSession only logs JSON errors, so the delegate can receive a partly filled
        // session here.
        IGPaymentSession paymentSession = new IGPaymentSession(response.getContents());
        sessionCreatorDelegate.sessionCreatorDidCreatePaymentSession(paymentSession);
    }

    @Override
    public void httpRequestDidFail(IGHTTPRequest request, Integer status, IGHTTPRequest.IGHTTPError error) {
        SessionCreationError sessionCreationError = SessionCreationError.UnknownError;
        // InvalidStatusCode maps to NoConnectionError, and EncodeContents maps to
        // ParseResponseError just like DecodeContents; any case not listed stays UnknownError.
        switch (error) {

            case Unknown:
                sessionCreationError = SessionCreationError.UnknownError;
                break;
            case NoConnection:
                sessionCreationError = SessionCreationError.NoConnectionError;
                break;
            case EncodeContents:
                sessionCreationError = SessionCreationError.ParseResponseError;
                break;
            case InvalidStatusCode:
                sessionCreationError = SessionCreationError.NoConnectionError;
                break;
            case DecodeContents:
                sessionCreationError = SessionCreationError.ParseResponseError;
                break;
            default:
                break;
        }
        // Only the enum name is passed on, for example "NoConnectionError"; IGPaymentQueue wraps
        // that string as the reason of its own error.
        sessionCreatorDelegate.sessionCreatorDidFailCreatingSessionWithError(sessionCreationError
                .toString());
    }

    public IGPaymentSessionCreatorDelegate getSessionCreatorDelegate() {
        return sessionCreatorDelegate;
    }
}
