package com.example.app;

import okhttp3.OkHttpClient;

// Builds an OkHttpClient through the builder that the plugin hooks.
public class Http {
    public static OkHttpClient client() {
        // This build() is the Builder's own, so the added report runs before the client is
        // returned.
        return new OkHttpClient.Builder().build();
    }
}
