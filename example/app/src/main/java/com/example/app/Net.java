/*
 * Opens a connection to the given URL and returns its content type, or the message of an
 * IOException thrown while building the URL or opening the connection.
 */
package com.example.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

// Its URL.openConnection call is rewritten by the methodReplacement.
public class Net {
    public static String fetch(String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            return connection.getContentType();
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
