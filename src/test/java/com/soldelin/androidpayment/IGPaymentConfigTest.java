/*
 * Checks value types and the provider factory on their own, with no connection or billing flow. It
 * covers the backend URLs built by IGPaymentConfig and its enum lookups by value and by XML name,
 * how IGProductIdentifier splits an id and its suffix, how GoogleReceiptToPaymentConverter turns
 * receipt JSON into a restorable payment, and which providers IGPaymentActorBuilderFactory can
 * build.
 */
package com.soldelin.androidpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.soldelin.androidpayment.exception.ReceiptParseException;
import com.soldelin.androidpayment.google.GoogleReceiptToPaymentConverter;
import com.soldelin.androidpayment.google.IGGooglePlayActorBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Configs, product identifiers, receipts and the actor builder factory.
 */
@RunWith(RobolectricTestRunner.class)
public class IGPaymentConfigTest {

    @Test
    public void configUrlsForEachBackendAndForAUrlSet() {
        // Indexed by backend value 0 to 3; generateSessionURL appends "/api/sessions" to that
        // backend's base URL.
        String[] expected = {"https://payadmin.example", "https://paystageadmin.example", "https://paymentdev.example", "http://172.17.52.138:9998"};
        for (int backend = 0; backend < 4; backend++) {
            IGPaymentConfig config = new IGPaymentConfig(0, "key", backend, false);
            assertSame(IGPaymentConfig.ConfigPaymentBackend.fromVal(backend), config.getPaymentBackend());
            assertEquals(backend, config.getPaymentBackend().getVal());
            assertEquals(expected[backend] + "/api/sessions", config.generateSessionURL());
        }
        IGPaymentConfig config = new IGPaymentConfig(0, "key", 0, true, true);
        // A service URL that has been set replaces the backend's base in every generated URL:
        // crediting adds the provider path with "google-play", and the session request adds
        // "/api/sessions/" and the id.
        config.setPaymentServiceURL("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080/provider/notifications/google-play", config.generateCreditingURL());
        assertEquals("http://127.0.0.1:8080/api/sessions/7", config.generateRequestSessionURL("7"));
        assertTrue(config.isDebugRemote());
        assertEquals("google-play", config.getPaymentProviderName());

        // Out-of-range values give null rather than an exception, for backends at 4 and for
        // providers at 3.
        assertNull(IGPaymentConfig.ConfigPaymentBackend.fromVal(4));
        assertSame(IGPaymentConfig.ConfigPaymentProvider.Samsung, IGPaymentConfig.ConfigPaymentProvider.fromVal(2));
        assertNull(IGPaymentConfig.ConfigPaymentProvider.fromVal(3));
        assertSame(IGPaymentConfig.ConfigPaymentProvider.Amazon, IGPaymentConfig.ConfigPaymentProvider.fromXmlName("amazon-appstore"));
        assertSame(IGPaymentConfig.ConfigPaymentProvider.Samsung, IGPaymentConfig.ConfigPaymentProvider.fromXmlName("samsung"));
    }

    @Test
    public void productIdentifiersWithAndWithoutSuffix() {
        // The part before ';' is the identifier and the rest is the suffix; the game identifier is
        // the text before '_' and the premium count is the number after it, here "gates" and 100.
        IGProductIdentifier withSuffix = new IGProductIdentifier("gates_100_pack;payload");
        assertEquals("gates_100_pack", withSuffix.toString());
        assertEquals("gates_100_pack;payload", withSuffix.toStringIncludingSuffix());
        assertEquals("gates", withSuffix.getGameIdentifier());
        assertEquals(100, withSuffix.getNumberOfPremiumToPurchase());

        // An empty suffix is dropped along with its ';', both when parsed and when set with
        // setSuffix("").
        IGProductIdentifier plain = new IGProductIdentifier("gates_100;");
        assertEquals("gates_100", plain.toStringIncludingSuffix());
        plain.setSuffix("");
        assertEquals("gates_100", plain.toStringIncludingSuffix());
        // An id with no '_' is rejected at construction, but a non-numeric count fails only when
        // it is asked for.
        assertThrows(IllegalArgumentException.class, () -> new IGProductIdentifier("gates"));
        assertThrows(NumberFormatException.class, () -> new IGProductIdentifier("gates_x").getNumberOfPremiumToPurchase());
    }

    @Test
    public void receiptsBecomeRestorablePayments() throws Exception {
        GoogleReceiptToPaymentConverter converter = new GoogleReceiptToPaymentConverter();
        // The developer payload is JSON inside a JSON string, so its quotes are escaped once for
        // Java and once for JSON; the numeric sessionId 7 comes back as the string "7".
        String payload = "{\\\"sessionId\\\":7,\\\"token\\\":\\\"abc\\\"}";
        IGRestorablePayment payment = converter.convert("{\"orderId\":\"GPA.1\",\"productId\":\"gates_100\",\"developerPayload\":\"" + payload + "\"}", "sig");
        assertEquals("GPA.1", payment.getOrderId());
        assertEquals("gates_100", payment.getProductId());
        assertEquals("7", payment.getSessionId());
        assertEquals("abc", payment.getToken());
        assertEquals("sig", payment.getSignature());

        // A receipt with no orderId gets "test" as its order id.
        assertEquals("test", converter.convert("{\"productId\":\"gates_100\",\"developerPayload\":\"" + payload + "\"}", "sig").getOrderId());
        // A payload without a sessionId and a token cannot be made into a payment and raises
        // ReceiptParseException.
        assertThrows(ReceiptParseException.class, () -> converter.convert("{\"productId\":\"gates_100\",\"developerPayload\":\"{}\"}", "sig"));
    }

    @Test
    public void factoryBuildsOnlyGooglePlay() {
        IGPaymentActorBuilderFactory factory = new IGPaymentActorBuilderFactory();
        // The factory needs an activity; buildActivity().get() creates one without running its
        // lifecycle.
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();
        IGPaymentConfig config = new IGPaymentConfig(0, "key", 0, false);
        // Only GooglePlay gives a builder; Amazon raises UnsupportedOperationException.
        assertTrue(factory.createActorBuilderWithProvider(IGPaymentConfig.ConfigPaymentProvider.GooglePlay, activity, config) instanceof IGGooglePlayActorBuilder);
        assertThrows(UnsupportedOperationException.class,
                () -> factory.createActorBuilderWithProvider(IGPaymentConfig.ConfigPaymentProvider.Amazon, activity, config));
    }
}
