/*
 * Helpers for the server tests. settings writes a settings file and loads it as the AppConfig
 * instance, start runs MobileServer on a free local port, and get and post return the reply body
 * as text. The server tests always call settings before start.
 */
package org.drareria.webservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.drareria.resources.AppConfig;

/**
 * Settings in a temporary directory, the server started behind the licence gate, and HTTP calls.
 */
public final class TestServer {

    private TestServer() {
    }

    /** Writes the settings file "settings.properties" into dir and loads it. */
    public static AppConfig settings(File dir, String... lines) throws IOException {
        // The lines are joined with "\n", with no newline at the end, and any earlier file of the
        // same name is replaced.
        File file = new File(dir, "settings.properties");
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return AppConfig.getInstance(file);
    }

    /** Starts the server on a free local port; returns its base URI. */
    public static String start() throws IOException {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed before the server binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String uri = "http://localhost:" + port + "/";
        // The returned URI ends with "/", so callers append paths such as "drareria/secret/tse/"
        // directly.
        MobileServer.start(uri);
        return uri;
    }

    public static String get(String url) throws IOException {
        return call((HttpURLConnection) new URL(url).openConnection());
    }

    public static String post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return call(connection);
    }

    /**
     * Any status other than 200 becomes an IOException "HTTP <code>". Otherwise the body is read
     * in chunks of 4096 bytes and decoded as UTF-8.
     */
    private static String call(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        }
    }
}
