/*
 * A Volley request that sends its params as a POST form body and turns the reply into a
 * JSONObject. Volley calls parseNetworkResponse on its worker thread and deliverResponse on the
 * main thread. A reply that cannot be parsed goes to the error listener as a ParseError.
 */
package com.obterex.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * POSTs its params as a form and delivers the JSON object the server answers.
 */
public class ObterexJsonRequest extends Request<JSONObject> {
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public ObterexJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    /**
     * One attempt with this timeout: the caller resends by itself.
     */
    public void setTimeoutMillis(int timeoutMillis) {
        // Zero retries with a backoff multiplier of 1, so for example 5000 gives a single try that
        // times out after 5 seconds.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1f));
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset named in Content-Type and falls back to UTF-8 when
            // the header names none.
            String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, including a body that is not a JSON object or an unknown charset,
            // becomes a ParseError, so the listener only ever receives parsed objects.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
