package com.soldelin.androidpayment;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Observator which uses a WebSocket connection to notify when items are delivered.
 * <p>
 * The valid URI for the configured <code>paymentWebsocketUrl</code> is crucial for creating a new connection.
 * <p>
 * Used to make sure that after a payment was verified, that the provided or consumed items or coins
 * or anything else was now accessible or delivered to the player itself.
 */
public class IGItemDeliveryObservator {

    // ------------------------------------------------------------------------------------------------------------
    // - Constants
    // ------------------------------------------------------------------------------------------------------------

    private static final String TAG = IGItemDeliveryObservator.class.getSimpleName();

    //------------------------------------------------------------------------------------------------------------
    // - Properties
    // ------------------------------------------------------------------------------------------------------------
    private boolean cancelled = false;
    private IGItemDeliveryObservatorDelegate delegate;
    private IGPayment payment;
    private IGPaymentConfig config;
    private WebSocketClient client;

    public static final String NOTIFY = "NOTIFY";

    // ------------------------------------------------------------------------------------------------------------
    // - Constructors
    // ------------------------------------------------------------------------------------------------------------

    public IGItemDeliveryObservator() {
    }

    public IGItemDeliveryObservator(IGPaymentConfig config, IGItemDeliveryObservatorDelegate delegate) {
        this.config = config;
        this.delegate = delegate;
    }

    public IGItemDeliveryObservator createCopyWith(IGPaymentConfig paymentConfig, IGItemDeliveryObservatorDelegate delegate) {
        return new IGItemDeliveryObservator(paymentConfig, delegate);
    }

    /**
     * Open an {@link #client WebSocket connection} for which a payment should be observed.
     *
     * @param payment to be observed.
     */
    public void observe(IGPayment payment) throws URISyntaxException, InterruptedException {
        this.payment = payment;

        /**
         * Subscribes to the {@link IGPaymentSession paymentSession} of the given {@link IGPayment payment}.
         *
         * It will check the opened {@link WebSocketClient message client} if the given {@link IGPayment payment}
         * matches the send message {@link WebSocketClient#onMessage(String) content}.
         *
         * Callbacks will contain the given {@link IGPayment payment} in case of a success,
         * otherwise nothing will happen.
         */
        this.client = new WebSocketClient(new URI(config.getPaymentWebsocketUrl())) {

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                IGPaymentSession session = IGItemDeliveryObservator.this.payment.getPaymentSession();
                IGItemDeliveryObservator.this.client.send(String.format("SUBSCRIBE %d %s", session.getSessionId(), session.getToken()));
            }

            @Override
            public void onMessage(String message) {
                try {
                    if (message.startsWith(NOTIFY)) {
                        String sessionId = message.split(" ")[1];
                        String paymentSessionId = Integer.toString(payment.getPaymentSession().getSessionId());
                        if (sessionId.equals(paymentSessionId)) {
                            if (!cancelled) {
                                delegate.onItemDelivered(IGItemDeliveryObservator.this, payment);
                                cancel();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "Couldn't parse web socket notification:" + e.toString());
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {}

            @Override
            public void onError(Exception e) {}

        };
        this.client.connect();

    }

    /**
     * Cancel the connection to the {@link #client WebSocket client}.
     * Will happened regardless of a successful {@link #observe(IGPayment) observed} {@link IGPayment payment} or not.
     */
    public void cancel() {
        try {
            cancelled = true;
            if (client != null) {
                client.close();
                client = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Closing websocket connection for items delivery failed:" + e.toString());
        }
    }

    @Override
    protected void finalize() throws Throwable {
        cancel();
        super.finalize();
    }

}
