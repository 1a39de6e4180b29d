// Stand-in for com.facebook.HttpMethod (Facebook SDK, not served here): the request methods the
// app's API requests name.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
