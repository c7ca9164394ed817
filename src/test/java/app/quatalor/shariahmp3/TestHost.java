package app.quatalor.shariahmp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What Android does for the app under test: runs the services it starts, serves its files. */
final class TestHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what a new process of the app would not have: the singletons and statics of the last test. */
    static void newProcess() throws Exception {
        // Without this reset, getInstance would return the manager holding earlier tests'
        // receivers.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        Field cacheRegistry = AudioCacheService.class.getDeclaredField("cacheRegistry");
        cacheRegistry.setAccessible(true);
        cacheRegistry.set(null, null);
        Audioplayer_1626405828_57b624eb7c_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlistLoaded(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background tasks run. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after about 5 s (500 × 10 ms); the assert below then fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs a started service as Android would: an IntentService's work as its worker thread would. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T run(Intent intent) throws Exception {
        // The intent must name its component explicitly, or getComponent() returns null.
        Class<T> serviceClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        // The work runs on the test thread and is finished when invoke returns; it is destroyed
        // afterwards, as an IntentService stops once its queue is empty.
        if (controller.get() instanceof IntentService) {
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
            controller.destroy();
        } else {
            // Flags 0 and start id 1. The service stays alive, so its caller must destroy it.
            controller.startCommand(0, 1);
        }
        // Local broadcasts and other posted work reach the main looper and are only delivered
        // here.
        idle();
        return controller.get();
    }

    /** Runs every service that was started, and those that they start in turn. */
    static void runStartedServices() throws Exception {
        // Services started from posted work are listed only after the looper runs it.
        idle();
        Intent intent;
        // Each call removes one intent, and services run here can add more, so the loop ends only
        // when none are left.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The host lists bindService() calls too: the binder that the test set answers those
            if (!(intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())))
                run(intent);
        }
    }

    /** Records the actions of the local broadcasts whose action starts with the prefix. */
    static List<String> recordBroadcasts(String prefix, String... actions) {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(prefix + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so "app.x.broadcast.ERROR" with prefix "app.x.broadcast."
                // records "ERROR".
                received.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        return received;
    }

    static HttpServer server() throws Exception {
        // Port 0 takes any free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    /** Serves the body at the path and returns its address. */
    static String serve(HttpServer server, String path, int code, String type, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length counts UTF-8 bytes, not characters: "é" is 2 bytes.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
