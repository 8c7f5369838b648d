package com.soldelin.androidpayment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.soldelin.androidpayment.controller.IGPurchaseController;
import com.soldelin.androidpayment.google.IGGooglePlayActorBuilder;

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
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(backend.getServiceUrl() + "/api/sessions/" + session.getSessionId()).openConnection();
            connection.setRequestProperty("TOKEN", session.getToken());
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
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
