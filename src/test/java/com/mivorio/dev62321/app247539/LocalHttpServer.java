package com.mivorio.dev62321.app247539;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves the remote and live tracks that the track arrays name (http://localhost:18089/...) and
 * the status pages of the live streams, for the tests and the start.
 */
public final class LocalHttpServer implements AutoCloseable
{
    /**
     * Overridable with the system property local.server.port; url() builds on whichever port is in
     * force.
     */
    public static final int PORT = Integer.getInteger("local.server.port", 18089);

    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * The latch pair for each path whose next reply is held after half its body.
     */
    private final Map<String, CountDownLatch[]> held = new ConcurrentHashMap<>();

    public LocalHttpServer() throws IOException
    {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null)
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    // Removing the entry holds one reply only; later requests for the path get the
                    // whole body at once.
                    CountDownLatch[] latches = held.remove(path);
                    if (latches != null)
                    {
                        // Splits at half, rounding down: 100 bytes go as 50 and 50, 101 bytes as
                        // 50 and 51.
                        out.write(body, 0, body.length / 2);
                        out.flush();
                        latches[0].countDown();
                        // The await result is ignored, so after 10 seconds the rest is sent even
                        // if the second latch stays shut.
                        latches[1].await(10, TimeUnit.SECONDS);
                        out.write(body, body.length / 2, body.length - body.length / 2);
                    }
                    else
                    {
                        out.write(body);
                    }
                }
                catch (InterruptedException e)
                {
                    // Keeps the interrupt; the rest of the body is never written, so the client
                    // reads fewer bytes than the declared length.
                    Thread.currentThread().interrupt();
                }
            }
            // Runs on every path, including the 404.
            exchange.close();
        });
        server.start();
    }

    /** Serves body at path with the given content type. */
    public LocalHttpServer serve(String path, String contentType, byte[] body)
    {
        types.put(path, contentType);
        bodies.put(path, body);
        return this;
    }

    /**
     * Holds the next reply for path after half its body: the first latch opens once that half is
     * sent, the rest follows once the caller opens the second.
     */
    public CountDownLatch[] hold(String path)
    {
        CountDownLatch[] latches = {new CountDownLatch(1), new CountDownLatch(1)};
        held.put(path, latches);
        return latches;
    }

    public static String url(String path)
    {
        return "http://localhost:" + PORT + path;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
