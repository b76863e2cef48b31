/*
 * Adapts OkHttp to Volley's HttpStack. performRequest copies the Volley request's URL, headers,
 * method and body into an OkHttp request and runs it on the caller's thread. It then wraps the
 * OkHttp reply in an Apache HttpResponse: the status line, a streaming entity and every header.
 * The helper methods do the method, body and protocol mapping.
 */
package cn.talvizo.psychology.network.stack;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Volley HttpStack that runs each request through OkHttp. The request's timeout is applied to a
 * copy of the client, so the shared client keeps its own settings.
 */
public class OkHttpStack implements HttpStack {

    /**
     * Shared base client; it is only cloned and never changed here.
     */
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        OkHttpClient callClient = client.clone();
        int timeoutMs = request.getTimeoutMs();
        // All three timeouts get the same value and each applies to one phase. With getTimeoutMs
        // 10000, connect, each read and each write may each take up to 10 s, so a whole call can
        // run longer than 10 s.
        callClient.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        callClient.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        builder.url(request.getUrl());
        // Request headers go in first, then the additional ones. addHeader appends, so a name
        // present in both maps is sent twice, not replaced.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        setConnectionParametersForRequest(builder, request);

        // execute blocks the calling thread until the reply headers arrive; an IOException goes
        // straight up to Volley.
        Response okResponse = callClient.newCall(builder.build()).execute();

        // Volley's network layer reads the status, entity and headers from this Apache-style
        // response, so all three must be copied over.
        StatusLine statusLine = new BasicStatusLine(parseProtocol(okResponse.protocol()),
                okResponse.code(), okResponse.message());
        BasicHttpResponse response = new BasicHttpResponse(statusLine);
        // The entity wraps the open body stream without reading it; whoever consumes the entity
        // reads it and closes it.
        response.setEntity(entityFromOkHttpResponse(okResponse));
        Headers responseHeaders = okResponse.headers();
        // Looping by index keeps repeated headers such as several Set-Cookie lines as separate
        // entries.
        for (int i = 0; i < responseHeaders.size(); i++) {
            response.addHeader(new BasicHeader(responseHeaders.name(i), responseHeaders.value(i)));
        }
        return response;
    }

    private static HttpEntity entityFromOkHttpResponse(Response response) throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody body = response.body();
        entity.setContent(body.byteStream());
        // contentLength is -1 when the server gave no length, and the entity keeps -1 to mean
        // unknown.
        entity.setContentLength(body.contentLength());
        // Null when the reply has no Content-Encoding header.
        entity.setContentEncoding(response.header("Content-Encoding"));
        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString());
        }
        return entity;
    }

    private static void setConnectionParametersForRequest(com.squareup.okhttp.Request.Builder builder,
                                                          Request<?> request) throws AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // A body means POST, no body means GET.
                byte[] postBody = request.getPostBody();
                // With no body nothing is set, and the builder's default method, GET, applies.
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE have no builder shortcut, so they are built by method name
                // with no body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createRequestBody(request));
                break;
            default:
                // Any other method code makes performRequest fail with this unchecked exception
                // instead of sending a request.
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private static ProtocolVersion parseProtocol(Protocol protocol) {
        switch (protocol) {
            case HTTP_1_0:
                return new ProtocolVersion("HTTP", 1, 0);
            case HTTP_1_1:
                return new ProtocolVersion("HTTP", 1, 1);
            case SPDY_3:
                // SPDY_3 is reported as version 3.1, not 3.0.
                return new ProtocolVersion("SPDY", 3, 1);
            case HTTP_2:
                return new ProtocolVersion("HTTP", 2, 0);
        }
        // Reached only for a Protocol constant that has no case above.
        throw new IllegalStateException("Unknown protocol");
    }

    private static RequestBody createRequestBody(Request<?> request) throws AuthFailureError {
        // OkHttp needs a body for POST, PUT and PATCH, so an empty one stands in for none.
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        // A missing body therefore goes out as a zero-length body of the request's content type.
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }
}
