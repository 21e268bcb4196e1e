/*
 * A test calls serve and listen first, since listen swaps the broadcast manager singleton, then
 * start or startAll to run services, then last and count to read what was heard. await and last
 * pump the main looper, which is what delivers broadcasts queued by worker threads, and poll the
 * wall clock for up to ten seconds. The static requests list is not cleared anywhere in this
 * class, so it gathers paths from every server and test in the JVM.
 */
package com.ElriBex.TWICE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the parts of Android that Robolectric leaves to the test: it runs started services, hears
 * local broadcasts and serves HTTP on 127.0.0.1.
 */
final class Host {
    /**
     * Only static helpers; no instances.
     */
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Records the local broadcasts with the given actions. The broadcast manager is a static that
     * outlives a test: a new one is made first, so that no receiver of an earlier test hears them.
     */
    static List<Intent> listen(String... actions) throws ReflectiveOperationException {
        // Clearing the private mInstance field makes the next getInstance build a fresh manager
        // for app(), dropping every receiver registered before; a rename of that field in the
        // support library breaks this.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A copy-on-write list lets the streams in last and count iterate a snapshot while
        // receivers keep adding, without ConcurrentModificationException.
        final List<Intent> heard = new CopyOnWriteArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast matches only if every category it carries is in the filter, so adding
        // DEFAULT lets intents tagged with it through while untagged ones still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) {
        // The condition is tested before the deadline, so one that turns true on the last round
        // still passes; each round idles first so pending broadcasts are delivered.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short sleep gives worker threads time to progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates the service and hands it the intent, as the system does for startService. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        // Every call builds a new instance with start id 1, so nothing in a service's fields
        // carries between calls.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Starts the service that the app asked for last. */
    static Service startNext() throws ClassNotFoundException {
        // getNextStartedService pops the request; with none recorded the intent is null and this
        // throws NullPointerException, which is why startAll peeks first.
        final Intent intent = shadowOf(app()).getNextStartedService();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
    }

    /** Starts each service that the app asked for, in turn, until none is left. */
    static void startAll() throws ClassNotFoundException {
        // Services requested while one runs are recorded too, so the loop drains those as well; it
        // would not end if each start asked for another.
        while (shadowOf(app()).peekNextStartedService() != null) {
            startNext();
        }
    }

    /** Runs the main looper until a broadcast with the action is heard, and returns the last one. */
    static Intent last(List<Intent> heard, String action) {
        await(() -> count(heard, action) > 0);
        // reduce keeps the later of each pair, giving the last match; get() cannot fail because
        // await has already seen a count above zero.
        return heard.stream().filter(intent -> action.equals(intent.getAction())).reduce((a, b) -> b).get();
    }

    static long count(List<Intent> heard, String action) {
        return heard.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /** The paths requested from the servers, in order. */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Serves *.mp3 (audio; /slow.mp3 pauses halfway), /page (text/html) and 404 for anything else. */
    static HttpServer serve() throws java.io.IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requests.add(path);
            final byte[] body = path.equals("/page") ? "<html></html>".getBytes() : new byte[1000];
            exchange.getResponseHeaders().set("Content-Type",
                    path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Example: /song.mp3 gets 200 with Content-Length 1000, written as 500 and 500 bytes;
            // /missing gets 404, where -1 means no body at all.
            if (path.endsWith(".mp3") || path.equals("/page")) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Flushing the first half lets the client see partial data and report progress
                    // before the rest; for /slow.mp3 the pause between halves is the window a
                    // cancel uses.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    if (path.equals("/slow.mp3")) {
                        Thread.sleep(1500);
                    }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored; the second half is then not written and the
                    // stream closes short.
                    Thread.currentThread().interrupt();
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
