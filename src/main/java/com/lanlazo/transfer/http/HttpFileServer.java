/*
 * Serves queued transfers to peers that connect to this device, over one listening socket shared
 * by every batch in the process. transferAll registers each request's path and query in the static
 * handlers map, starts the accept thread if none runs, and counts itself in refCount. The accept
 * loop gives each connection its own ConnectionTask thread, which reads one HTTP exchange and
 * passes it to a RequestHandler. The handler claims the URI from the map, finds the matching
 * queued request, and either streams its Uri out with send for a GET or writes a PUT body into it
 * with receive, then marks the URL served. transferAll polls until the served count equals the
 * queue size, then closes leftover sockets, and the last batch to finish closes the server.
 */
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpExpectationVerifier;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerMapper;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;
import org.apache.http.util.Args;

public class HttpFileServer extends BatchTransfer {

    /**
     * Cached result of findFreePort; 0 until the first probe.
     */
    private static int port = 0;
    /**
     * Maps path plus query to the batch that queued it. The first request that claims an entry
     * removes it, and a later batch registering the same key replaces the earlier owner.
     */
    private static ConcurrentHashMap<String, HttpFileServer> handlers = new ConcurrentHashMap<>();
    /**
     * Number of batches using serverSocket; releaseServer shuts the server down when it drops to
     * 0.
     */
    private static int refCount = 0;
    /**
     * Set to null on shutdown, which ends the while condition in AcceptLoop.
     */
    static ServerSocket serverSocket = null;
    private static Thread serverThread = null;
    /**
     * Time of the latest matched request. It is 0 before any request, so the recency test in
     * awaitClient fails until a peer arrives.
     */
    private long lastAccessTime;

    public HttpFileServer(Context context) {
        super(context);
        sockets = Collections.synchronizedList(new ArrayList<Socket>());
        servedUrls = Collections.synchronizedList(new ArrayList<URL>());
    }

    /**
     * Sockets of this batch's exchanges in progress; cancel closes them to abort their transfers.
     */
    List<Socket> sockets;
    /**
     * URLs whose exchange has finished, with or without success. transferAll compares its size
     * with requests.size() to detect completion, and the handler skips URLs already in it.
     */
    List<URL> servedUrls;

    /**
     * Handles the single exchange on one socket. server is set to the batch that owns the
     * requested URI, so ConnectionTask can deregister the socket from that batch afterwards.
     */
    static final class RequestHandler implements HttpRequestHandler {

        /**
         * Streams the response body when HttpCore sends the entity, which happens after handle
         * returns. A send failure cancels the whole batch, and the URL counts as served either
         * way, so the completion count still advances.
         */
        final class ContentWriter implements ContentProducer {
            @Override
            public final void writeTo(OutputStream outputStream) {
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

        @Override
        public final void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws IOException {
            // The method is upper-cased so lower-case verbs match. Any verb other than GET or PUT
            // throws an IOException, which ConnectionTask only logs; the socket is then closed
            // without a response.
            String method = httpRequest.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("PUT")) {
                throw new IOException(method + " method not supported");
            }

            String uri = httpRequest.getRequestLine().getUri();
            // The key is the raw request target, path plus query, built the same way transferAll
            // built it. Removing it means a repeated request for the same URI gets 404.
            server = handlers.get(uri);
            if (server != null) {
                handlers.remove(uri);
            } else {
                Log.e(getClass().getName(), "Not Found (No http): " + uri);
                httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }

            // Picks the first queued request whose path and query equal the URI and whose URL has
            // not been served. It holds the list's lock because runAndClear clears the list under
            // the same lock.
            BatchTransfer.Request req = null;
            synchronized (server.requests) {
                for (BatchTransfer.Request request: server.requests) {
                    String key = request.url.getPath();
                    if (request.url.getQuery() != null) {
                        key += "?" + request.url.getQuery();
                    }
                    if (key.equals(uri) && server.servedUrls.indexOf(request.url) == -1) {
                        req = request;
                        break;
                    }
                }
            }
            if (req == null) {
                Log.e(getClass().getName(), "Not Found: " + uri);
                httpResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return;
            }

            // Registered so cancel can close this socket. Updating lastAccessTime keeps
            // awaitClient waiting while peers are active.
            server.sockets.add(socket);
            server.lastAccessTime = System.currentTimeMillis();

            if (method.equals("GET")) {
                long start = 0;
                Uri fileUri = req.uri;
                long end = req.end, lastModified = req.lastModified;
                URL url = req.url;
                // Only the first number of Range is used: bytes=500- gives start 500, any end
                // after the dash is ignored, and a missing or unmatched header starts at 0.
                Header rangeHeader = httpRequest.getLastHeader("Range");
                if (rangeHeader != null) {
                    Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(rangeHeader.getValue());
                    if (matcher.find()) {
                        start = Long.parseLong(matcher.group(1));
                    }
                }
                // The entity only wraps the writer; the bytes are produced when the response
                // entity is sent.
                ContentWriter writer = new ContentWriter(fileUri, start, end, url);
                httpResponse.setEntity(new EntityTemplate(writer));
                // A resumed GET answers 206 with req.end as both last byte and total: start 500
                // and end 2000 give bytes 500-2000/2000.
                if (start > 0) {
                    httpResponse.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
                    httpResponse.addHeader("Content-Range", String.format("bytes %d-%d/%d",
                            start, end, end));
                } else {
                    httpResponse.setStatusCode(HttpStatus.SC_OK);
                }
                // Only ranged requests carry a lastModified value; for the others it is 0.
                httpResponse.addHeader("Last-Modified", Transfer.formatHttpDate(lastModified));
            } else if (method.equals("PUT")) {
                // end stays -1 and is passed where download passes the body length.
                long start = 0, end = -1;
                URL url = req.url;
                Uri fileUri = req.uri;
                if (httpRequest instanceof HttpEntityEnclosingRequest) {
                    Header rangeHeader = httpRequest.getLastHeader("Content-Range");
                    if (rangeHeader != null) {
                        // Only the first number of Content-Range is used, so bytes 100-500/500
                        // resumes writing at byte 100.
                        Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d*).*").matcher(rangeHeader.getValue());
                        if (matcher.find()) {
                            start = Long.parseLong(matcher.group(1));
                        }
                    }
                    InputStream content = ((HttpEntityEnclosingRequest) httpRequest).getEntity().getContent();
                    try {
                        // As in ContentWriter, a failure cancels the batch and the URL still
                        // counts as served.
                        server.receive(url, content, fileUri, start, end);
                    } catch (IOException e) {
                        server.cancel();
                    } finally {
                        server.servedUrls.add(url);
                    }
                    // The sender's Last-Modified time is applied to the received file; a failure
                    // to set it is only logged.
                    long modifiedTime = 0;
                    Header modifiedHeader = httpRequest.getFirstHeader("Last-Modified");
                    if (modifiedHeader != null) modifiedTime = Transfer.parseHttpDate(modifiedHeader.getValue());
                    if (fileUri != null && modifiedTime > 0 &&
                            !DocumentFileUtils.setLastModified(server.context, fileUri, modifiedTime)) {
                        Log.e(getClass().getName(), "set modified time error: " + fileUri.toString());
                    }
                }
            }
        }
    }

    /**
     * Probes the candidate ports in order by binding and closing a socket, and caches the first
     * that succeeds; later calls return the cached port without probing again. When all five are
     * busy it returns 0, and new ServerSocket(0) then binds any free port.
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
                    // in use: the next candidate is tried
                }
            }
        }
        return port;
    }

    /**
     * Runs exactly one HTTP exchange on an accepted socket using HttpCore's blocking connection.
     * It reads the request head, reads the body of an entity-enclosing request, dispatches to a
     * RequestHandler registered for every URI, and sends the response.
     */
    static final class ConnectionTask implements Runnable {

        final Socket socket;

        ConnectionTask(Socket socket) {
            this.socket = socket;
        }

        @Override
        public final void run() {
            try {
                HttpRequestHandler handler = null;
                // These response interceptors add the Date, Server, content length or chunked
                // encoding, and Connection headers before the head is sent.
                HttpProcessor processor = HttpProcessorBuilder.create()
                        .add(new ResponseDate())
                        .add(new ResponseServer())
                        .add(new ResponseContent())
                        .add(new ResponseConnControl()).build();
                UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();
                RequestHandler requestHandler = new RequestHandler(socket);
                Args.notNull("*", "URI request pattern");
                Args.notNull(requestHandler, "Request handler");
                registry.register("*", requestHandler);

                HttpResponseFactory responseFactory = DefaultHttpResponseFactory.INSTANCE;
                DefaultConnectionReuseStrategy reuseStrategy = DefaultConnectionReuseStrategy.INSTANCE;
                HttpRequestHandlerMapper handlerMapper = registry;
                // With no verifier, an Expect: 100-continue request always gets 100 Continue, and
                // its body is read afterwards.
                HttpExpectationVerifier expectationVerifier = null;

                // Replaces the 10 s timeout set at accept, so a read that waits more than 5 s
                // fails.
                socket.setSoTimeout(5000);
                socket.setTcpNoDelay(true);

                try {
                    DefaultBHttpServerConnection connection = new DefaultBHttpServerConnection(8192);
                    connection.bind(socket);
                    HttpContext context = new BasicHttpContext();
                    try {
                        context.setAttribute("http.connection", connection);
                        HttpRequest request = null;
                        HttpResponse response = null;
                        try {
                            request = connection.receiveRequestHeader();
                            if (request instanceof HttpEntityEnclosingRequest) {
                                if (((HttpEntityEnclosingRequest) request).expectContinue()) {
                                    response = responseFactory.newHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_CONTINUE, context);
                                    if (expectationVerifier != null) {
                                        try {
                                            expectationVerifier.verify(request, response, context);
                                        } catch (HttpException ex) {
                                            response = responseFactory.newHttpResponse(HttpVersion.HTTP_1_0, HttpStatus.SC_INTERNAL_SERVER_ERROR, context);
                                            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                                        }
                                    }
                                    // 100 is below 200, so the interim head is sent and flushed,
                                    // the body is read, and response is reset so that a final
                                    // response is built below.
                                    if (response.getStatusLine().getStatusCode() < HttpStatus.SC_OK) {
                                        connection.sendResponseHeader(response);
                                        connection.flush();
                                        connection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
                                        response = null;
                                    }
                                } else {
                                    connection.receiveRequestEntity((HttpEntityEnclosingRequest) request);
                                }
                            }
                            context.setAttribute("http.request", request);
                            // A fresh 200 response is created here, and the handler changes the
                            // status where needed.
                            if (response == null) {
                                response = responseFactory.newHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, context);
                                processor.process(request, context);
                                if (handlerMapper != null) handler = handlerMapper.lookup(request);
                                if (handler != null) {
                                    handler.handle(request, response, context);
                                } else {
                                    response.setStatusCode(HttpStatus.SC_NOT_IMPLEMENTED);
                                }
                            }
                            // Any request body the handler left unread is closed here.
                            if (request instanceof HttpEntityEnclosingRequest) {
                                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                                if (entity != null && entity.isStreaming()) {
                                    InputStream instream = entity.getContent();
                                    if (instream != null) instream.close();
                                }
                            }
                        } catch (HttpException ex) {
                            // A protocol error during parsing or handling becomes a 500 response.
                            response = responseFactory.newHttpResponse(HttpVersion.HTTP_1_0, HttpStatus.SC_INTERNAL_SERVER_ERROR, context);
                            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                        }
                        context.setAttribute("http.response", response);
                        processor.process(response, context);
                        connection.sendResponseHeader(response);

                        // HEAD requests and bodiless status codes get no entity
                        boolean entityFlag = false;
                        // request is null only when reading its head failed, and the response then
                        // still gets a body.
                        if (request == null || !"HEAD".equalsIgnoreCase(request.getRequestLine().getMethod())) {
                            int status = response.getStatusLine().getStatusCode();
                            if (status >= HttpStatus.SC_OK && status != HttpStatus.SC_NO_CONTENT && status != HttpStatus.SC_NOT_MODIFIED && status != HttpStatus.SC_RESET_CONTENT) {
                                entityFlag = true;
                            }
                        }
                        if (entityFlag) connection.sendResponseEntity(response);
                        connection.flush();
                        if (!reuseStrategy.keepAlive(response, context)) connection.close();
                    } catch (HttpException ex) {
                        throw new IOException(ex.getMessage());
                    }
                } finally {
                    // Deregistered, and closed after a single exchange whatever the keep-alive
                    // outcome, even when the exchange throws.
                    if (requestHandler.server != null) requestHandler.server.sockets.remove(socket);
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static List<Thread> threads = new ArrayList<>();
    /**
     * Accepts connections until serverSocket becomes null or is closed, giving each socket a 10 s
     * timeout and its own ConnectionTask thread. The 10 s accept timeout raises
     * SocketTimeoutException, an InterruptedIOException, so the loop wakes to recheck the field.
     * Closing the socket makes accept throw SocketException, which ends the loop.
     */
    final static class AcceptLoop implements Runnable {

        @Override
        public final void run() {
            try {
                while (serverSocket != null) {
                    try {
                        Socket socket = serverSocket.accept();
                        socket.setSoTimeout(10000);
                        Thread thread = new Thread(new ConnectionTask(socket));
                        threads.add(thread);
                        thread.start();
                    } catch (InterruptedIOException ex) {
                        // accept timed out; keep listening
                    } catch (SocketException e) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops one reference. The last holder closes the listening socket, clears the field, and
     * waits for the accept thread, which ends once accept fails on the closed socket.
     */
    private static void releaseServer() {
        if (--refCount == 0) {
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
     * Decides whether a peer is still expected. limit is 15 plus one per 200 requests: 400
     * requests give 17, so it polls up to 17 times a second apart. It returns true once all URLs
     * are served, a socket is open, or a request matched in the last 17 s, and false when the
     * polls run out or the batch is cancelled.
     */
    private boolean awaitClient() {
        final int limit = requests.size() / 200 + 15;
        for (int i = 0; i < limit && !cancelled.get(); ++i) {
            if (servedUrls.size() == requests.size() || sockets.size() > 0
                    || System.currentTimeMillis() - lastAccessTime < limit * 1000) return true;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) { e.printStackTrace(); }
        }
        return false;
    }

    @Override
    public final void cancel() {
        // After the base cancellation, closes every open socket of this batch, so blocked send or
        // receive calls fail.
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
        // Cleared so that a reused instance counts only this batch's completions.
        servedUrls.clear();
        for (BatchTransfer.Request request: requests) {
            String uri = request.url.getPath();
            if (request.url.getQuery() != null) uri += "?" + request.url.getQuery();
            // Each key is path plus optional query, the same form RequestHandler reads from the
            // request target.
            handlers.put(uri, this);
        }
        // A failed server start skips the reference count but still waits for clients
        boolean counted = false;
        startServer: {
            // Only the first batch opens the socket and starts AcceptLoop; later batches reuse
            // them and only raise refCount.
            if (serverSocket == null) {
                int port = findFreePort();
                try {
                    serverSocket = new ServerSocket(port);
                    serverSocket.setReuseAddress(true);
                    serverSocket.setSoTimeout(10000);
                } catch (IOException e) {
                    e.printStackTrace();
                    break startServer;
                }
                serverThread = new Thread(new AcceptLoop());
                serverThread.start();
            }
            ++refCount;
            counted = true;
        }
        try {
            // 36000 rounds with a 500 ms sleep each make 5 hours of sleep alone, before any time
            // spent in awaitClient.
            final int trialLimit = 100 * 60 * 6;
            for (int trial = 0; trial < trialLimit; ++trial) {
                // An open socket counts as progress; without one, awaitClient must see a peer
                // within its window or the batch fails. The batch is complete when every queued
                // URL has been marked served.
                if (sockets.size() != 0 || awaitClient()) {
                    if (servedUrls.size() == requests.size()) break;
                } else {
                    throw new IOException("Passive wait timeout");
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) { e.printStackTrace(); }
            }
            // A failed exchange still marks its URL served, so the loop can complete after a
            // cancellation; this turns that case into an error.
            if (cancelled.get()) {
                throw new IOException("Closed session");
            }
        } finally {
            // Closes connections still open and releases the shared server if this batch counted.
            cancel();
            if (counted) releaseServer();
        }
    }

}
