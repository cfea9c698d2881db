/*
 * Stand-in for the cloud server the app syncs with: a small HTTPS server on 127.0.0.1 (a free port)
 * that keeps what is uploaded in memory and serves it back. It answers the four endpoints the app
 * calls:
 *   /positector/gage/get_sync_data_revf.php         the app's batch list -> <batch_deleted> for a
 *                                                   batch it does not hold, <batch_change> for one
 *                                                   renamed here (rename())
 *   /positector/gage/batch_loader_revf.php          stores batch headers, readings, deleted
 *                                                   readings and pictures of a <gage> message and
 *                                                   acks each stored part
 *   /positector/mobile/BatchList.php                JSON array of the stored batches of GAGESN
 *   /positector/gage/copy_batch_from_dot_net_revf.php  JSON object of one stored batch, every
 *                                                   field it holds
 * A stored batch takes the gage type that gauges registers for its serial, as the account knows
 * its gauges (the app's upload names none). Start it with start(); it points netController.hostName
 * at itself. Its certificate, for 127.0.0.1 and localhost, is the key store target/cloud.p12 that the build makes
 * with the JDK's keytool; surefire's argLine makes it the JVM's trust store, so the app's client
 * trusts this server as a phone trusts the real one.
 */
package com.taltevik.positector.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
    /** The gauges of the cloud account: the gage type each registered gauge serial has. */
    public final Map<String, String> gauges = new HashMap<>();
    /** Batch headers by batch_uid, each with its "picture" (base64, "" when none) and its gauge's "gage_type". */
    public final Map<String, Map<String, String>> batches = new LinkedHashMap<>();
    /** Readings by batch_uid, keyed "seq_no:value_no" in order; each with its "picture". */
    public final Map<String, TreeMap<String, Map<String, String>>> readings = new HashMap<>();
    /** Batches renamed on the server that the app has not heard of yet. */
    final List<String> renamed = new ArrayList<>();
    public int requests;
    HttpsServer http;

    public CloudServer start() throws Exception {
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(certificate()));
        http.createContext("/", this::handle);
        http.start();
        netController.hostName = "127.0.0.1:" + http.getAddress().getPort();
        return this;
    }

    /** The server's key and certificate: the key store that the build makes and the tests' JVM trusts. */
    static SSLContext certificate() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void rename(String uid, String name) {
        batches.get(uid).put("batch_name", name);
        renamed.add(uid);
    }

    void handle(HttpExchange exchange) {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = params(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            String answer;
            synchronized (this) {
                requests++;
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("/get_sync_data_revf.php")) answer = syncData(params.get("userfile"));
                else if (path.endsWith("/batch_loader_revf.php")) answer = load(params.get("userfile"));
                else if (path.endsWith("/BatchList.php")) answer = batchList(params.get("GAGESN"));
                else if (path.endsWith("/copy_batch_from_dot_net_revf.php")) answer = copyBatch(params.get("BATCH_UID"));
                else answer = null;
            }
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream o = exchange.getResponseBody()) {
                o.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The fields of a multipart/form-data or an application/x-www-form-urlencoded body. */
    static Map<String, String> params(String type, byte[] body) throws Exception {
        Map<String, String> params = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (split < 0 || name < 0 || name > split) continue;
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                params.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
            }
        } else {
            for (String pair : text.split("&")) {
                if (pair.contains("=")) {
                    params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                            URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    String syncData(String list) {
        StringBuilder answer = new StringBuilder();
        boolean inList = false;
        for (String line : list.split("\r?\n")) {
            if (line.equals("<batch_list>")) inList = true;
            else if (line.equals("</batch_list>")) inList = false;
            else if (inList && !batches.containsKey(line)) {
                answer.append("<batch_deleted>\nbatch_uid:").append(line).append("\n</batch_deleted>\n");
            } else if (inList && renamed.remove(line)) {
                answer.append("<batch_change>\nbatch_uid:").append(line).append("\nbatch_name:")
                        .append(batches.get(line).get("batch_name")).append("\n</batch_change>\n");
            }
        }
        return answer.toString();
    }

    static Map<String, String> row(String header, String values) {
        Map<String, String> row = new LinkedHashMap<>();
        String[] names = header.split(",");
        String[] cells = values.split(",", -1);
        for (int i = 0; i < names.length && i < cells.length; i++) row.put(names[i], cells[i]);
        return row;
    }

    String load(String message) {
        StringBuilder acks = new StringBuilder();
        String[] lines = message.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            switch (lines[i]) {
                case "<reset_sync_flags>": {
                    String uid = lines[++i].substring("batch_uid:".length());
                    batches.remove(uid);
                    readings.remove(uid);
                    acks.append("reset_sync_flags.batch_uid:").append(uid).append('\n');
                    break;
                }
                case "<batch_header>": {
                    Map<String, String> header = row(lines[i + 1], lines[i + 2]);
                    i += 2;
                    String uid = header.get("batch_uid");
                    Map<String, String> stored = batches.computeIfAbsent(uid, k -> new HashMap<>(Map.of("picture", "")));
                    stored.putAll(header);
                    stored.put("gage_type", gauges.getOrDefault(header.get("gagesn"), ""));
                    acks.append("batch_header.batch_uid:").append(uid).append('\n');
                    break;
                }
                case "<readings>": {
                    String header = lines[++i];
                    List<String> acked = new ArrayList<>();
                    while (!lines[++i].equals("</readings>")) {
                        Map<String, String> r = row(header, lines[i]);
                        String key = r.get("seq_no") + ":" + r.get("value_no");
                        Map<String, String> stored = readings.computeIfAbsent(r.get("batch_uid"), k -> new TreeMap<>(readingOrder))
                                .computeIfAbsent(key, k -> new HashMap<>(Map.of("picture", "")));
                        stored.putAll(r);
                        String ack = "readings.batch_uid.seq_no:" + r.get("batch_uid") + ":" + r.get("seq_no");
                        if (!acked.contains(ack)) acked.add(ack);
                    }
                    for (String ack : acked) acks.append(ack).append('\n');
                    break;
                }
                case "<deleted_readings>": {
                    String header = lines[++i];
                    while (!lines[++i].equals("</deleted_readings>")) {
                        Map<String, String> r = row(header, lines[i]);
                        TreeMap<String, Map<String, String>> held = readings.get(r.get("batch_uid"));
                        if (held != null) held.keySet().removeIf(k -> k.startsWith(r.get("seq_no") + ":"));
                        acks.append("deleted_readings.batch_uid.seq_no:").append(r.get("batch_uid")).append(':').append(r.get("seq_no")).append('\n');
                    }
                    break;
                }
                case "<pictures>":
                    while (!lines[++i].equals("</pictures>")) {
                        String name = lines[i].substring(0, lines[i].indexOf(':'));
                        String picture = lines[i].substring(lines[i].indexOf(':') + 1);
                        String[] parts = name.split("\\.");
                        if (parts.length == 2 && batches.containsKey(parts[0])) {
                            batches.get(parts[0]).put("picture", picture);
                            acks.append("pictures.picture.batch_uid:").append(parts[0]).append('\n');
                        } else if (parts.length == 3) {
                            TreeMap<String, Map<String, String>> held = readings.get(parts[0]);
                            Map<String, String> first = held == null ? null : held.get(parts[1] + ":0");
                            if (first != null) first.put("picture", picture);
                            acks.append("pictures.picture.batch_uid.seq_no:").append(parts[0]).append(':').append(parts[1]).append('\n');
                        }
                    }
                    break;
            }
        }
        return acks.toString();
    }

    static final Comparator<String> readingOrder = Comparator.<String>comparingInt(k -> Integer.parseInt(k.split(":")[0]))
            .thenComparingInt(k -> Integer.parseInt(k.split(":")[1]));

    String batchList(String gageList) {
        List<String> gages = Arrays.asList(gageList.split(","));
        List<Map<String, String>> held = new ArrayList<>();
        for (Map<String, String> b : batches.values()) if (gages.contains(b.get("gagesn"))) held.add(b);
        held.sort(Comparator.<Map<String, String>, String>comparing(b -> b.get("gagesn")).thenComparing(b -> b.get("probe_type"))
                .thenComparing(b -> b.get("probe_sn")).thenComparing(b -> b.get("batch_name")));
        JSONArray list = new JSONArray();
        for (Map<String, String> b : held) {
            TreeMap<String, Map<String, String>> r = readings.getOrDefault(b.get("batch_uid"), new TreeMap<>());
            long count = r.keySet().stream().filter(k -> k.endsWith(":0")).count();
            list.put(new JSONObject(Map.of("batch_uid", b.get("batch_uid"), "batch_name", b.get("batch_name"),
                    "reading_count", String.valueOf(count), "gagesn", b.get("gagesn"), "probe_type", b.get("probe_type"), "probe_sn", b.get("probe_sn"))));
        }
        return list.toString();
    }

    String copyBatch(String uid) throws Exception {
        Map<String, String> b = batches.get(uid);
        if (b == null) return null;
        JSONObject batch = new JSONObject();
        for (Map.Entry<String, String> e : b.entrySet()) batch.put(e.getKey(), e.getValue());
        batch.put("note_text", b.getOrDefault("note_text", "").replace("<br>", "\n"));
        batch.put("net_sync", "false");
        batch.put("net_pic_sync", "false");
        batch.put("pic_annotation", new JSONArray());
        JSONArray rows = new JSONArray();
        for (Map<String, String> r : readings.getOrDefault(uid, new TreeMap<>()).values()) {
            JSONObject row = new JSONObject();
            for (Map.Entry<String, String> e : r.entrySet()) row.put(e.getKey(), e.getValue());
            row.put("ignored", "1".equals(r.get("ignored")) ? "true" : "false");
            row.put("note_text", r.getOrDefault("note_text", "").replace("<br>", "\n"));
            row.put("net_sync", "false");
            row.put("net_pic_sync", "false");
            row.put("pic_annotation", new JSONArray());
            rows.put(row);
        }
        batch.put("readings", rows);
        return batch.toString();
    }
}
