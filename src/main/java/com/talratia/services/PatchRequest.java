/*
 * Reuses HttpPost's entity support but reports PATCH as its method, so PATCH requests can carry a
 * body.
 */
package com.talratia.services;

import org.apache.http.client.methods.HttpPost;

public class PatchRequest extends HttpPost {
    public PatchRequest(String uri) {
        super(uri);
    }

    @Override
    public String getMethod() {
        return "PATCH";
    }
}
