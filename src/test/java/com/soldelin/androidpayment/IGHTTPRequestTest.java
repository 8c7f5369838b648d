/*
 * Tests IGHTTPRequest and its coders against an in-process HTTP server on a free local port.
 * request() builds a request for a path with a method, an expected status and a JSONDecoder. run()
 * installs a delegate that turns either callback into one outcome string, starts the request and
 * idles until that string is set. Together the tests cover successful GET, POST and PUT calls, a
 * status mismatch, an undecodable body, a refused connection, and how StringDecoder treats lines.
 */
package com.soldelin.androidpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONDecoder;
import com.soldelin.androidpayment.network.JSONEncoder;
import com.soldelin.androidpayment.network.StringDecoder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * IGHTTPRequest with its coders against a server on 127.0.0.1 that answers with the method, the
 * TOKEN header and the body it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class IGHTTPRequestTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; request() reads it back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // "/text" returns non-JSON so that JSONDecoder fails, and "/missing" returns CRLF text
            // with a 404. Every other path echoes JSON, with an empty body written as null so the
            // JSON stays valid; a GET with TOKEN "abc" gives
            // {"method":"GET","token":"abc","body":null}.
            String text = path.equals("/text") ? "not json"
                    : path.equals("/missing") ? "gone\r\naway"
                    : "{\"method\":\"" + exchange.getRequestMethod() + "\",\"token\":\"" + exchange.getRequestHeaders().getFirst("TOKEN")
                    + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}";
            int status = path.equals("/missing") ? 404 : path.equals("/empty") ? 204 : 200;
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no response body, which is what a 204
            // requires, so nothing is written for it.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (status != 204) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs the request and gives "finished <contents>" or "failed <status> <error>".
     */
    private static String run(IGHTTPRequest<JSONEncoder, JSONDecoder> request) {
        // A one-element array lets the anonymous delegate store the outcome that the enclosing
        // method returns.
        String[] outcome = new String[1];
        request.setDelegate(new IGHTTPRequestDelegate<JSONDecoder>() {
            @Override
            public void httpRequestDidFinish(IGHTTPRequest request, JSONDecoder response) {
                outcome[0] = "finished " + (response == null ? null : response.getContents());
            }

            @Override
            public void httpRequestDidFail(IGHTTPRequest request, Integer status, IGHTTPRequest.IGHTTPError error) {
                outcome[0] = "failed " + status + " " + error;
            }
        });
        request.start();
        // Delegate callbacks arrive asynchronously, so the method idles until one of them has set
        // the outcome.
        TestHost.idleUntil("the outcome", () -> outcome[0] != null);
        return outcome[0];
    }

    private IGHTTPRequest<JSONEncoder, JSONDecoder> request(String path, IGHTTPRequest.IGHTTPMethod method, Integer expected) throws Exception {
        IGHTTPRequest<JSONEncoder, JSONDecoder> request = new IGHTTPRequest<>(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path));
        request.setHttpMethod(method);
        request.setExpectedStatusCode(expected);
        request.setResponseDecoder(new JSONDecoder());
        return request;
    }

    @Test
    public void requestsSendTheirHeadersAndBodyAndDecodeTheAnswer() throws Exception {
        IGHTTPRequest<JSONEncoder, JSONDecoder> get = request("/json", IGHTTPRequest.IGHTTPMethod.GET, 200);
        // The value comes first and the header name second, as the echoed token "abc" shows.
        get.setValueForHTTPHeaderField("abc", "TOKEN");
        assertEquals("finished {\"method\":\"GET\",\"token\":\"abc\",\"body\":null}", run(get));

        Map<String, Object> values = new HashMap<>();
        values.put("status", "cancel");
        IGHTTPRequest<JSONEncoder, JSONDecoder> post = request("/json", IGHTTPRequest.IGHTTPMethod.POST, 200);
        post.setBodyEncoder(new JSONEncoder(new HashMap<>(values)));
        // With no TOKEN header sent, getFirst returns null, and the server writes it as the text
        // "null".
        assertEquals("finished {\"method\":\"POST\",\"token\":\"null\",\"body\":{\"status\":\"cancel\"}}", run(post));

        // Without a response decoder the status is still read.
        IGHTTPRequest<JSONEncoder, JSONDecoder> put = request("/empty", IGHTTPRequest.IGHTTPMethod.PUT, 204);
        put.setResponseDecoder(null);
        put.setBodyEncoder(new JSONEncoder(new HashMap<>(values)));
        // The 204 status matches the expected code, and with no decoder the delegate receives a
        // null response.
        assertEquals("finished null", run(put));
    }

    @Test
    public void failuresAreReportedByKind() throws Exception {
        IGHTTPRequest<JSONEncoder, JSONDecoder> missing = request("/missing", IGHTTPRequest.IGHTTPMethod.GET, 200);
        // The expected status is 200 but the server sends 404, so the request fails with the real
        // status, and the error body is still kept as text.
        assertEquals("failed 404 InvalidStatusCode", run(missing));
        // The CRLF body "gone\r\naway" comes back split into lines, each ending in "\n", as
        // StringDecoder does below.
        assertEquals("gone\naway\n", missing.getErrorMsg());

        // The status matches, but "not json" cannot be decoded, so the failure is DecodeContents
        // and it still carries the status 200.
        assertEquals("failed 200 DecodeContents", run(request("/text", IGHTTPRequest.IGHTTPMethod.GET, 200)));

        int port;
        // Opening and closing a ServerSocket frees a port that nothing then listens on, so the
        // connection is refused and no status is ever read.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        IGHTTPRequest<JSONEncoder, JSONDecoder> refused = new IGHTTPRequest<>(new URL("http://127.0.0.1:" + port + "/json"));
        assertEquals("failed null NoConnection", run(refused));
    }

    @Test
    public void stringDecoderEndsEveryLineWithNewline() throws Exception {
        StringDecoder decoder = new StringDecoder();
        // "a\r\nb" is read line by line and each line gets "\n", giving "a\nb\n", including the
        // last line that had no break.
        decoder.decode(new ByteArrayInputStream("a\r\nb".getBytes(StandardCharsets.UTF_8)));
        assertEquals("a\nb\n", decoder.getContents());
        // createCopy gives a decoder with no contents rather than a copy of the decoded text;
        // after decoding empty input it holds "".
        StringDecoder empty = decoder.createCopy();
        assertNull(empty.getContents());
        empty.decode(new ByteArrayInputStream(new byte[0]));
        assertEquals("", empty.toHumanReadableString());
    }
}
