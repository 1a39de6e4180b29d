package com.selbero.azimov.services;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A request to the Eventbase API, which takes and returns JSON.
 */
public abstract class XomoApiHttpRequest extends HttpRequest {

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        return super.onSendHeaders(conn);
    }
}
