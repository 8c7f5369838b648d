package com.soldelin.androidpayment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.RemoteException;

import com.soldelin.androidpayment.controller.IGPurchaseController;
import com.soldelin.androidpayment.google.IGGooglePlayActorBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BillingServiceStandIn;
import standin.PaymentBackendStandIn;

/**
 * The game's host as the tests and the example play it: an activity, the billing stand-in bound as
 * Google Play's service, the backend stand-in started and the engine's library loaded. Each test
 * is a new process, so the library's process-wide singletons start empty.
 */
public class TestHost {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final int PURCHASE_REQUEST = 10001;

    private static boolean engineLoaded;
    private Object lastPurchaseScreen;

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final BillingServiceStandIn billing;
    public final PaymentBackendStandIn backend;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public TestHost(BillingServiceStandIn billing) throws Exception {
        resetProcess();
        loadEngine();
        this.billing = billing;
        if (billing != null) {
            billing.addProduct("gates_100", "100 gems", "A pouch of gems", "1,99 €", 1990000, "EUR");
            billing.addProduct("gates_500", "500 gems", "A chest of gems", "7,99 €", 7990000, "EUR");
            bindBillingService(billing);
        }
        backend = new PaymentBackendStandIn();
        backend.start();
        System.setOut(new PrintStream(new TeeStream(console, printed), true));
        IGPaymentWrapper.mainActivity = activity;
    }

    public TestHost() throws Exception {
        this(new BillingServiceStandIn(RuntimeEnvironment.getApplication()));
    }

    /**
     * A config for Google Play whose URLs point at the backend stand-in.
     */
    public IGPaymentConfig config(boolean startMarketActivity) {
        IGPaymentConfig config = new IGPaymentConfig(IGPaymentConfig.ConfigPaymentProvider.GooglePlay, "key",
                IGPaymentConfig.ConfigPaymentBackend.local, startMarketActivity);
        config.setPaymentServiceURL(backend.getServiceUrl());
        config.setPaymentWebsocketUrl(backend.getWebsocketUrl());
        return config;
    }

    public void close() throws Exception {
        System.setOut(console);
        if (IGPurchaseController.getPurchaseController() != null) {
            IGPurchaseController.getPurchaseController().onDestroy();
        }
        backend.stop();
    }

    /**
     * What the engine stand-in (and anything else) printed since the host started.
     */
    public String printed() {
        System.out.flush();
        return printed.toString();
    }

    /**
     * The backend's view of the payment's session, as JSON text.
     */
    public String backendSession(IGPayment payment) {
        IGPaymentSession session = payment.getPaymentSession();
        return send("GET", "/api/sessions/" + session.getSessionId(), session.getToken(), null)[1];
    }

    /**
     * The billing stand-in's owned purchases, by product id.
     */
    public List<String> ownedProducts() throws RemoteException {
        return billing.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    /**
     * Sends a request to the backend stand-in as another client would; gives the status and the
     * body's text.
     */
    public String[] send(String method, String path, String token, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(backend.getServiceUrl() + path).openConnection();
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("TOKEN", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            java.io.InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream();
            return new String[] {Integer.toString(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A purchase of gates_100 that an earlier run of the game paid and did not finish: its backend
     * session is open and the billing stand-in owns it. Gives the session.
     */
    public JSONObject interruptPurchase(PaidBillingService billing) throws JSONException {
        String request = new JSONObject().put("game", "gates").put("market", "en").put("world", "world1").put("player", 42)
                .put("provider", "google-play").put("productId", "gates_100").put("amount", 199).put("currency", "EUR").toString();
        JSONObject session = new JSONObject(send("POST", "/api/sessions", null, request)[1]);
        billing.own("gates_100", new JSONObject().put("sessionId", session.getInt("sessionId"))
                .put("token", session.getString("token")).toString());
        return session;
    }

    /**
     * Credits the purchase screen's receipt at the backend, as a notification that reaches it
     * before the game; gives the status.
     */
    public String credit(BillingServiceStandIn.Answer answer) throws JSONException {
        String notification = new JSONObject().put("data", answer.data.getStringExtra("INAPP_PURCHASE_DATA"))
                .put("signature", answer.data.getStringExtra("INAPP_DATA_SIGNATURE")).toString();
        return send("POST", "/provider/notifications/google-play", null, notification)[0];
    }

    /**
     * Waits until the purchase screen is launched from the activity; gives the billing stand-in's
     * answer for it.
     */
    public BillingServiceStandIn.Answer awaitPurchaseScreen(Activity from) {
        idleUntil("the purchase screen", () -> shadowOf(from).getLastIntentSenderRequest() != null
                && shadowOf(from).getLastIntentSenderRequest() != lastPurchaseScreen);
        lastPurchaseScreen = shadowOf(from).getLastIntentSenderRequest();
        return billing.answerPurchaseScreen();
    }

    /**
     * Runs the main looper until the condition holds, as Android would while the game waits.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                Assert.fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void idleUntilPrinted(String text) {
        idleUntil(text, () -> printed().contains(text));
    }

    private static void bindBillingService(BillingServiceStandIn billing) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.android.vending", BillingServiceStandIn.class.getName());
        Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, billing);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
    }

    /**
     * The engine loads its library once per process; each Robolectric class loader is one.
     */
    private static void loadEngine() throws Exception {
        if (!engineLoaded) {
            Path copy = Files.createTempFile("engine_standin", ".so");
            Files.copy(Paths.get(System.getProperty("engine.library")), copy, StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.toString());
            engineLoaded = true;
        }
    }

    private static void resetProcess() throws Exception {
        setStatic(IGPaymentModule.class, "instance", null);
        setStatic(IGPurchaseController.class, "staticInstance", null);
        setStatic(IGGooglePlayActorBuilder.class, "googlePlayContext", null);
        setStatic(IGPaymentWrapper.class, "instance", null);
        setStatic(IGPaymentWrapper.class, "purchaseController", null);
        setStatic(IGPaymentWrapper.class, "alreadyAddedAsListener", false);
        setStatic(IGPaymentWrapper.class, "alreadyConnected", false);
        setStatic(IGPaymentWrapper.class, "alreadyRegistered", false);
        setStatic(IGPaymentWrapper.class, "m_activity", null);
        setStatic(IGPaymentLog.class, "paymentLogDelegate", null);
        setStatic(IGPaymentLog.class, "logLevel", IGPaymentLog.Level.Debug);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static class TeeStream extends java.io.OutputStream {
        private final PrintStream console;
        private final ByteArrayOutputStream copy;

        TeeStream(PrintStream console, ByteArrayOutputStream copy) {
            this.console = console;
            this.copy = copy;
        }

        @Override
        public synchronized void write(int b) {
            console.write(b);
            copy.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            console.write(b, off, len);
            copy.write(b, off, len);
        }
    }
}
