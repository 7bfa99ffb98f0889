// Stand-in for the resource version server, which can't be had here: a small HTTP server on
// 127.0.0.1. It holds resource packages in a folder, one folder a type: <folder>/<type>/<version>.zip,
// and a <version>.wait file beside a package holds it back (answered with needWait). POST /rpc answers
// version.res.getResUpdate from the request's data (resVersion, types) with the newest package, and
// GET /<type>/<version>.zip serves that zip. ResourceManager finds it through the system property
// mirotro.resource.server.
package com.mirotro.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ResourceVersionServer implements AutoCloseable {
    private final File folder;
    private final HttpServer server;

    public ResourceVersionServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rpc", this::answerRpc);
        server.createContext("/", this::serveZip);
        server.start();
    }

    public String rpcUrl() {
        return address() + "/rpc";
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answerRpc(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"version.res.getResUpdate".equals(request.optString("cmd"))) {
                answer.put("code", 404).put("msg", "unknown cmd: " + request.optString("cmd"));
            } else {
                answer.put("code", 0).put("msg", "").put("data", newest(request.getJSONObject("data")));
            }
        } catch (Exception e) {
            send(exchange, 400, ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    // The newest package among the asked types; none newer than resVersion answers resVersion itself.
    private JSONObject newest(JSONObject data) throws Exception {
        int version = data.getInt("resVersion");
        JSONObject result = new JSONObject().put("resVersion", version).put("needWait", false)
                .put("fullDownloadUrl", "").put("zips", new JSONArray());
        JSONArray types = data.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            File[] zips = new File(folder, types.getString(i)).listFiles((dir, name) -> name.matches("\\d+\\.zip"));
            for (File zip : zips == null ? new File[0] : zips) {
                String name = zip.getName();
                int zipVersion = Integer.parseInt(name.substring(0, name.length() - 4));
                if (zipVersion <= version) {
                    continue;
                }
                version = zipVersion;
                String path = "/" + types.getString(i) + "/" + name;
                result.put("resVersion", zipVersion)
                        .put("needWait", new File(zip.getParentFile(), zipVersion + ".wait").exists())
                        .put("fullDownloadUrl", address() + path)
                        .put("zips", new JSONArray().put(new JSONObject().put("name", path).put("size", zip.length())));
            }
        }
        return result;
    }

    private void serveZip(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File zip = new File(folder, path);
        if (!path.matches("/[\\w-]+/\\d+\\.zip") || !zip.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(zip.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
