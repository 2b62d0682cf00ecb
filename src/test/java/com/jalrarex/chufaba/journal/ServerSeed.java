package com.jalrarex.chufaba.journal;

import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

/** What other users put on the server stand-in before a test, through its own endpoints. */
public final class ServerSeed {

    private ServerSeed() {
    }

    /** Sends form pairs (name, value, ...) and returns the answer's text. */
    static String call(String method, String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        boolean get = "GET".equals(method);
        URL url = new URL(StubServer.baseUrl() + path + (get && body.length() > 0 ? "?" + body : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
        return text.toString("UTF-8");
    }

    /** Signs a new account up on the server; the returned user carries its id and token. */
    public static User register(String name) throws Exception {
        String email = name.hashCode() + "." + System.nanoTime() + "@mail.example";
        JSONObject answer = new JSONObject(call("POST", "/users.json", "email", email, "password", "secret1",
                "password_confirmation", "secret1", "name", name));
        User user = new User();
        user.main_account = answer.getInt("id");
        user.auth_token = answer.getString("auth_token");
        user.name = name;
        return user;
    }

    /** Stores the user's place comment on the server, as the app's upload does. */
    public static void poiComment(User user, JSONObject comment) throws Exception {
        call("POST", "/users/my.json", "auth_token", user.auth_token, "poi_comment", new JSONArray().put(comment).toString());
    }

    static JSONArray comments(String page) throws Exception {
        return new JSONArray(call("GET", page + "/comments.json"));
    }
}
