package com.lanlazo.transfer.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.lanlazo.util.DocumentFileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.b.f;
import org.apache.http.e_2;
import org.apache.http.f.g;
import org.apache.http.f.i;
import org.apache.http.f.k;
import org.apache.http.f.m;
import org.apache.http.f.n;
import org.apache.http.f.o;
import org.apache.http.f.p;
import org.apache.http.f.q;
import org.apache.http.j;
import org.apache.http.u;

/**
 * Lets the peer connect in: a GET sends it a queued file and a PUT receives one. All instances
 * share one static ServerSocket and accept thread, counted by refCount, and handlers routes
 * "path?query" keys to the instance that registered them.
 */
public class HttpFileServer extends BatchTransfer {

    /**
     * Set by findFreePort to the first free candidate and reused afterwards; stays 0 if none was
     * free.
     */
    private static int port = 0;
    /**
     * The first request for a key removes it, so each key is routed once per registration.
     */
    private static ConcurrentHashMap<String, HttpFileServer> handlers = new ConcurrentHashMap<>();
    private static int refCount = 0;
    static ServerSocket serverSocket = null;
    private static Thread serverThread = null;
    /**
     * Stays 0 until a request matches, so awaitClient's recent-access test cannot pass before
     * then.
     */
    private long lastAccessTime;

    public HttpFileServer(Context context) {
        super(context);
        sockets = Collections.synchronizedList(new ArrayList<Socket>());
        servedUrls = Collections.synchronizedList(new ArrayList<URL>());
    }

    List<Socket> sockets;
    /**
     * URLs handled so far, whether they succeeded or failed; transferAll finishes when this count
     * reaches requests.size().
     */
    List<URL> servedUrls;

    static final class RequestHandler implements i {

        /**
         * Writes the GET body when the entity is sent. A send failure cancels the owning instance,
         * and the URL is counted as served either way.
         */
        final class ContentWriter implements org.apache.http.b.e {
            @Override
            public final void a(OutputStream outputStream) {
                try {
                    server.send(uri, offset, end, url, outputStream);
                } catch (IOException e) {
                    server.cancel();
                } finally {
                    server.servedUrls.add(url);
                }
            }

            final Uri uri; final long offset; final long end; final URL url;
            ContentWriter(Uri uri, long offset, long end, URL url) {
                this.uri = uri; this.offset = offset; this.end = end; this.url = url;
            }
        }

        private Socket socket;
        HttpFileServer server;

        private RequestHandler(Socket socket) {
            this.socket = socket;
        }

        /**
         * Accepts only GET and PUT. The target has to be a registered key that matches a request
         * not yet served, otherwise the answer is 404.
         */
        @Override
        public final void a(org.apache.http.n httpRequest, org.apache.http.q httpResponse) throws IOException {
            String method = httpRequest.getRequestLine().a().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("PUT")) {
                throw new IOException(method + " method not supported");
            }

            String uri = httpRequest.getRequestLine().c();
            server = handlers.get(uri);
            if (server != null) {
                handlers.remove(uri);
            } else {
                Log.e(getClass().getName(), "Not Found (No http): " + uri);
                httpResponse.a(404);
                return;
            }

            BatchTransfer.Request req = null;
            synchronized (server.requests) {
                // The match key is the path plus "?query", the same form transferAll registers.
                for (BatchTransfer.Request request: server.requests) {
                    String u = request.url.getPath();
                    if (request.url.getQuery() != null) {
                        u += "?" + request.url.getQuery();
                    }
                    if (u.equals(uri) && server.servedUrls.indexOf(request.url) == -1) {
                        req = request;
                        break;
                    }
                }
            }
            if (req == null) {
                Log.e(getClass().getName(), "Not Found: " + uri);
                httpResponse.a(404);
                return;
            }

            // Registered so cancel() can close it; ConnectionTask removes it when the exchange
            // ends.
            server.sockets.add(socket);
            server.lastAccessTime = System.currentTimeMillis();

            if (method.equals("GET")) {
                getClass().getName();
                Long start = 0L;
                Uri uri1 = req.uri;
                long end = req.end, size = req.size;
                URL url = req.url;
                // Only the start of Range is used and the body always runs to req.end; for example
                // "bytes=500-" gives a 206 with "bytes 500-end/end".
                e_2 rangeHeader = httpRequest.d("Range");
                if (rangeHeader != null) {
                    Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(rangeHeader.c());
                    if (matcher.find()) {
                        start = Long.parseLong(matcher.group(1));
                    }
                }
                ContentWriter writer = new ContentWriter(uri1, start, end, url);
                httpResponse.a(new f(writer));
                if (start > 0) {
                    httpResponse.a(206);
                    httpResponse.b("Content-Range", String.format("bytes %d-%d/%d",
                            start, end, end));
                } else {
                    httpResponse.a(200);
                }
                // For ranged requests req.size carries the lastModified value; for the others it
                // is 0.
                httpResponse.b("Last-Modified", Transfer.formatHttpDate(size));
            } else if (method.equals("PUT")) {
                getClass().getName();
                // end -1 goes to receive where download passes the body length.
                long start = 0, end = -1;
                URL url = req.url;
                Uri uri1 = req.uri;
                if (httpRequest instanceof j) {
                    e_2 rangeHeader = httpRequest.d("Content-Range");
                    if (rangeHeader != null) {
                        Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(rangeHeader.c());
                        if (matcher.find()) {
                            start = Long.parseLong(matcher.group(1));
                        }
                    }
                    InputStream content = ((j) httpRequest).getEntity().e();
                    try {
                        // A receive failure cancels the instance, yet the URL still counts as
                        // served so transferAll's wait can end.
                        server.receive(url, content, uri1, start, end);
                    } catch (IOException e) {
                        server.cancel();
                    } finally {
                        server.servedUrls.add(url);
                    }
                    long modifiedTime = 0;
                    e_2 modifiedHeader = httpRequest.c("Last-Modified");
                    if (modifiedHeader != null) modifiedTime = Transfer.parseHttpDate(modifiedHeader.c());
                    if (uri1 != null && modifiedTime > 0 &&
                            !DocumentFileUtils.setLastModified(server.context, uri1, modifiedTime)) {
                        Log.e(getClass().getName(), "set modified time error: " + uri1.toString());
                    }
                }
            }
        }
    }

    /**
     * Probes the candidates in order by binding and closing them, and caches the first free one;
     * returns 0 when none was free.
     */
    public static int findFreePort() {
        if (port == 0) {
            int[] ports = {8080, 8000, 8888, 8668, 3882};
            for (int pt: ports) {
                try {
                    new ServerSocket(pt).close();
                    port = pt;
                    break;
                } catch (IOException e) {
                    HttpFileServer.class.getName();
                }
            }
        }
        return port;
    }

    /**
     * Serves one request on the accepted socket and then closes it.
     */
    static final class ConnectionTask implements Runnable {

        final Socket socket;

        ConnectionTask(Socket socket) {
            this.socket = socket;
        }

        @Override
        public final void run() {
            try {
                i handler = null;
                org.apache.http.f.b_2 processor = new org.apache.http.f.b_2();
                processor.a(new p());
                processor.a(new q((byte) 0));
                processor.a(new o());
                processor.a(new n());
                k registry = new k();
                RequestHandler requestHandler = new RequestHandler(socket);
                org.apache.http.g.a_2.a("*", "URI request pattern");
                org.apache.http.g.a_2.a(requestHandler, "Request handler");
                registry.a.a("*", requestHandler);

                m service = new m(processor, new org.apache.http.impl.b_2(), new org.apache.http.impl.d());
                service.b = new m.a_2(registry);

                org.apache.http.e.c_2 params = new org.apache.http.e.b_2();
                // Reads on the connection give up after 5 s.
                params.b("http.socket.timeout", 5000).
                        b("http.socket.buffer-size", 8192).
                        a("http.connection.stalecheck").
                        a("http.tcp.nodelay");

                try {
                    org.apache.http.impl.e connection = new org.apache.http.impl.e();
                    connection.a(socket, params);
                    org.apache.http.f.d context = new org.apache.http.f.a_2((byte) 0);
                    try {
                        context.a("http.connection", connection);
                        org.apache.http.n request = null;
                        org.apache.http.q response = null;
                        try {
                            request = connection.a();
                            if (request instanceof j) {
                                // For Expect: 100-continue the interim 1xx reply is sent and
                                // flushed before the entity is read.
                                if (((j) request).expectContinue()) {
                                    response = service.d.a(u.c, 100);
                                    if (service.e != null) {
                                        try {
                                            if (false) {
                                                throw (org.apache.http.k) null;
                                            }
                                            g verifier = service.e;
                                        } catch (org.apache.http.k ex) {
                                            response = service.d.a(u.b, 500);
                                            m.a(ex, response);
                                        }
                                    }
                                    if (response.b().b() < 200) {
                                        connection.a(response);
                                        connection.b();
                                        connection.a((j) request);
                                        response = null;
                                    }
                                } else {
                                    connection.a((j) request);
                                }
                            }
                            context.a("http.request", request);
                            if (response == null) {
                                response = service.d.a(u.c, 200);
                                service.a.a(request, context);
                                if (service.b != null) handler = service.b.a(request);
                                if (handler != null) {
                                    handler.a(request, response);
                                } else {
                                    response.a(501);
                                }
                            }
                            if (request instanceof j) {
                                org.apache.http.i entity = ((j) request).getEntity();
                                if (entity != null && entity.f()) {
                                    InputStream instream = entity.e();
                                    if (instream != null) instream.close();
                                }
                            }
                        } catch (org.apache.http.k ex) {
                            response = service.d.a(u.b, 500);
                            m.a(ex, response);
                        }
                        context.a("http.response", response);
                        service.a.a(response, context);
                        connection.a(response);

                        // HEAD requests and bodiless status codes get no entity
                        boolean entityFlag = false;
                        if (request == null || !"HEAD".equalsIgnoreCase(request.getRequestLine().a())) {
                            int status = response.b().b();
                            if (status >= 200 && status != 204 && status != 304 && status != 205) {
                                entityFlag = true;
                            }
                        }
                        if (entityFlag) connection.b(response);
                        connection.b();
                        if (!service.c.a(response, context)) connection.close();
                    } catch (org.apache.http.k ex) {
                        throw new IOException(ex.getMessage());
                    }
                    // Closed after a single exchange, whatever the keep-alive outcome.
                    socket.close();
                } finally {
                    // Deregistered even when the exchange throws.
                    if (requestHandler.server != null) requestHandler.server.sockets.remove(socket);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static List<Thread> threads = new ArrayList<>();
    /**
     * Loops while serverSocket is set. The 10 s accept timeout lets it recheck the field, and
     * closing the socket raises SocketException, which ends the loop.
     */
    final static class AcceptLoop implements Runnable {

        @Override
        public final void run() {
            try {
                while (serverSocket != null) {
                    try {
                        Socket socket = serverSocket.accept();
                        // Accepted connections time out after 10 s without data.
                        socket.setSoTimeout(10000);
                        Thread thread = new Thread(new ConnectionTask(socket));
                        threads.add(thread);
                        thread.start();
                    } catch (InterruptedIOException ex) {
                        // accept timed out; keep listening
                    } catch (SocketException e) {
                        HttpFileServer.class.getName();
                        new StringBuilder("accept exception: ").append(e.getMessage());
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The last user closes the socket, which ends the accept loop, then waits for that thread;
     * serverSocket is cleared only after a successful close.
     */
    private static void releaseServer() {
        if (--refCount == 0) {
            HttpFileServer.class.getName();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    serverSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls once a second for up to limit seconds and returns true once everything is served, a
     * connection is open, or a request matched within limit seconds. For example 400 requests give
     * limit 17. Returns false on timeout or cancel.
     */
    private boolean awaitClient() {
        final int limit = requests.size() / 200 + 15;
        for (int i = 0; i < limit && !cancelled.get(); ++i) {
            if (servedUrls.size() == requests.size() || sockets.size() > 0
                    || System.currentTimeMillis() - lastAccessTime < limit * 1000) return true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e2) { e2.printStackTrace(); }
        }
        return false;
    }

    @Override
    public final void cancel() {
        super.cancel();
        synchronized (sockets) {
            for (Socket socket: sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected final void transferAll(int threadNum) throws IOException {
        // Cleared so a reused instance counts only this batch.
        servedUrls.clear();
        for (BatchTransfer.Request request: requests) {
            String uri = request.url.getPath();
            if (request.url.getQuery() != null) uri += "?" + request.url.getQuery();
            handlers.put(uri, this);
        }
        // A failed server start skips the reference count but still waits for clients
        startServer: {
            if (serverSocket == null) {
                HttpFileServer.class.getName();
                int port = findFreePort();
                try {
                    // A port of 0 makes the socket bind to any free port.
                    serverSocket = new ServerSocket(port);
                    serverSocket.setReuseAddress(true);
                    // Lets AcceptLoop wake every 10 s to recheck serverSocket.
                    serverSocket.setSoTimeout(10000);
                } catch (IOException e) {
                    e.printStackTrace();
                    break startServer;
                }
                serverThread = new Thread(new AcceptLoop());
                serverThread.start();
            }
            ++refCount;
        }
        try {
            // 36000 rounds of at least 500 ms each, about 5 hours, on top of awaitClient's own
            // waits.
            final int trialLimit = 100 * 60 * 6;
            for (int trial = 0; trial < trialLimit; ++trial) {
                // An open connection skips awaitClient and its sleeps.
                if (sockets.size() != 0 || awaitClient()) {
                    if (servedUrls.size() == requests.size()) break;
                } else {
                    throw new IOException("Passive wait timeout");
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) { e2.printStackTrace(); }
            }
            if (cancelled.get()) {
                throw new IOException("Closed session");
            }
        } finally {
            // Closes connections still open and releases the shared server on every exit path.
            cancel();
            releaseServer();
        }
    }

}
