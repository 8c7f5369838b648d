/*
 * Checks IGGooglePlayConnection as a ServiceConnection bound directly with bindService to the
 * billing action, with each delegate callback recorded as a string in reported. bind creates the
 * host, which registers the given billing service for that action, then binds and idles until the
 * first report.
 */
package com.soldelin.androidpayment.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.soldelin.androidpayment.IGPaymentActorBuilderDelegate;
import com.soldelin.androidpayment.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.BillingServiceStandIn;

/**
 * IGGooglePlayConnection bound by its caller, reporting to the delegate its caller hands in.
 */
@RunWith(RobolectricTestRunner.class)
public class IGGooglePlayConnectionTest {

    private TestHost host;
    /**
     * Callbacks in arrival order; a failure is recorded as "failed " followed by the error text.
     */
    private final List<String> reported = new ArrayList<>();
    private final IGPaymentActorBuilderDelegate delegate = new IGPaymentActorBuilderDelegate() {
        @Override
        public void paymentActorBuilderDidConnect() {
            reported.add("connected");
        }

        @Override
        public void paymentActorBuilderFailedToConnect(String error) {
            reported.add("failed " + error);
        }

        @Override
        public void paymentActorBuilderDidLostConnectivity() {
            reported.add("lost");
        }
    };

    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * A test may call bind only once, since each call creates a new host and close shuts down only
     * the last one.
     */
    private IGGooglePlayConnection bind(BillingServiceStandIn billing) throws Exception {
        host = new TestHost(billing);
        IGGooglePlayConnection connection = new IGGooglePlayConnection(host.activity, delegate);
        // The binding resolves to the billing object the host registered for this action and
        // package, so the connection receives that exact object.
        host.activity.bindService(new Intent(TestHost.BIND_ACTION).setPackage("com.android.vending"), connection, Context.BIND_AUTO_CREATE);
        // Either callback ends the wait, so the result of a successful or a failed connection can
        // be checked.
        TestHost.idleUntil("the connection", () -> !reported.isEmpty());
        return connection;
    }

    @Test
    public void reportsConnectAndLostConnection() throws Exception {
        BillingServiceStandIn billing = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
        IGGooglePlayConnection connection = bind(billing);
        assertEquals(List.of("connected"), reported);
        assertTrue(connection.isConnected());
        // The connection exposes the very billing object the host registered, not a copy.
        assertSame(billing, connection.getInAppBillingService());

        // The component name is not checked, so any name reports lost connectivity and clears the
        // service.
        connection.onServiceDisconnected(new ComponentName("com.android.vending", "billing"));
        assertEquals(List.of("connected", "lost"), reported);
        assertFalse(connection.isConnected());
        assertNull(connection.getInAppBillingService());
    }

    @Test
    public void reportsBillingThatIsNotSupported() throws Exception {
        IGGooglePlayConnection connection = bind(new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // This return value makes the connection report failure with the text "Failed" and
                // stay disconnected.
                return 3;
            }
        });
        assertEquals(List.of("failed Failed"), reported);
        assertFalse(connection.isConnected());
    }
}
