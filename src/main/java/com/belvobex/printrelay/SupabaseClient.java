/*
 * Talks to a PostgREST endpoint under url/rest/v1 with blocking OkHttp calls, which on Android
 * must run off the main thread. verifyStore and fetchPendingJobs send GETs with eq. filters and
 * parse the returned JSON array, and markPrinted sends a PATCH that sets status to printed. All
 * three go through request, which sends the key both as apikey and as a bearer token and turns any
 * non-2xx status into an IOException. The url and key are read from system properties when an
 * instance is created.
 */
package com.belvobex.printrelay;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Supabase's REST interface (PostgREST); settings from the system properties supabase.url and supabase.key
public class SupabaseClient {

    private static final MediaType JSON = MediaType.parse("application/json");

    private final OkHttpClient http = new OkHttpClient();
    /**
     * An unset property falls back to these defaults; an empty key is still sent in both headers.
     */
    private final String url = System.getProperty("supabase.url", "http://localhost:54321");
    private final String key = System.getProperty("supabase.key", "");

    // The store's name, or null when there is no such store
    public String verifyStore(String tenantId) throws IOException, JSONException {
        // The id is URL-encoded so that characters such as & or = in it stay inside the filter
        // value instead of adding query parameters.
        JSONArray rows = new JSONArray(request("GET", "tenants?id=eq." + encode(tenantId) + "&select=name", null));
        // An empty array means no matching store and gives null; with several rows only the first
        // name is used.
        return rows.length() > 0 ? rows.getJSONObject(0).getString("name") : null;
    }

    // The store's pending jobs (id, content), oldest first
    public JSONArray fetchPendingJobs(String tenantId) throws IOException, JSONException {
        return new JSONArray(request("GET", "print_jobs?tenant_id=eq." + encode(tenantId)
                + "&status=eq.pending&order=created_at.asc&select=id,content", null));
    }

    public void markPrinted(String jobId) throws IOException {
        // Filters by id alone, and the empty body of a successful reply is discarded. A PATCH that
        // matches no row still succeeds in PostgREST, so an unknown id raises no error here.
        request("PATCH", "print_jobs?id=eq." + encode(jobId), "{\"status\":\"printed\"}");
    }

    private String request(String method, String path, String body) throws IOException {
        Request req = new Request.Builder()
            .url(url + "/rest/v1/" + path)
            .header("apikey", key)
            .header("Authorization", "Bearer " + key)
            .method(method, body == null ? null : RequestBody.create(JSON, body))
            .build();
        try (Response res = http.newCall(req).execute()) {
            if (!res.isSuccessful()) throw new IOException("Supabase HTTP " + res.code());
            // The body is read inside the try so the response is closed only after it has been
            // consumed.
            return res.body().string();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
