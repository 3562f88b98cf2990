/*
 * Set up one instance per test in this order: construct it, which starts the server; serve paths
 * and record broadcasts; start services; waitFor a condition; then close. The server listens on a
 * port the system picks and counts every request on any served path. Receivers and service
 * controllers are kept in lists so close() can undo them all.
 */
package com.bririria.dev001.aipcaApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts around the app in tests: an HTTP server on 127.0.0.1, Android creating the
 * services that the app starts, and the wait for their workers.
 */
final class TestHost {
    /**
     * Its shadow keeps the queue of services the app asked to start, which waitFor drains.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests across all served paths together; it is read from the test thread and
     * written by server threads, hence atomic.
     */
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    TestHost() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads it back; a backlog of 0
        // selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a handler that blocks does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, HttpHandler handler) {
        // The JDK server rejects a second context on the same path, so each path can be served
        // once per host.
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            handler.handle(exchange);
        });
        return url(path);
    }

    String serve(String path, int status, String contentType, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is the body length; in this API 0 would mean chunked encoding.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Collects the local broadcasts with these actions.
     */
    List<Intent> record(String... actions) {
        // The returned list is live: deliveries from LocalBroadcastManager arrive through the main
        // looper, so entries appear as waitFor idles it.
        List<Intent> received = new ArrayList<>();
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, actions);
        return received;
    }

    void register(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // A filter must hold every category an intent carries, so adding DEFAULT lets broadcasts
        // tagged with it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    <S extends Service> S start(Class<S> serviceClass, Intent intent) {
        // Created only; the command is delivered below.
        ServiceController<S> controller = Robolectric.buildService(serviceClass, intent).create();
        services.add(controller);
        if (intent != null) {
            // Start ids follow the count of services this host has started: 1, 2, and so on.
            controller.startCommand(0, services.size());
        }
        return controller.get();
    }

    /**
     * Runs the main looper and creates each service that the app has asked to start, as Android
     * would, until the condition holds.
     */
    void waitFor(BooleanSupplier condition) throws Exception {
        // Gives up after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Each service the app started is created from its intent's component class and given
            // that intent, which may queue further starts; the loop drains them all.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Gives worker threads time to progress before the next round.
            Thread.sleep(10);
        }
    }

    void close() {
        // Receivers go first, so services destroyed afterwards add nothing to the recorded lists.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
