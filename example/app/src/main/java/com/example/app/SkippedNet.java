package com.example.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

// Named in the methodReplacement's skipFile: its URL.openConnection call stays.
public class SkippedNet {
    public static int open(String url) throws IOException {
        List<URLConnection> connections = new ArrayList<>();
        // Left as is because this class is listed in the rule's skipFile.
        connections.add(new URL(url).openConnection());
        // When openConnection returns, this is always 1.
        return connections.size();
    }
}
