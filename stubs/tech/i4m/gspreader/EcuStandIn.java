/*
 * A plain stand-in for the spreader's controller (the ECU), a device that is not rebuilt here.
 * JDK only: `java stubs/tech/i4m/gspreader/EcuStandIn.java [port]` serves on 127.0.0.1, port 8080
 * by default. It keeps the readings the screens show as state, answers GET with them as JSON, and
 * applies each POSTed command by its postID before answering. Tests start it on port 0.
 */
package tech.i4m.gspreader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class EcuStandIn {

    // kept by saveFactory, restored by resetFactory
    private static final List<String> SETTINGS = List.of("storedProducts", "storedWidths", "productPointer",
            "loadcellsEnabled", "haFactorOneX1000", "networkName", "gpsInstalled", "gpsDistanceMm");

    public final Map<String, Object> state = Collections.synchronizedMap(defaults());
    /** The postIDs applied, in order. */
    public final List<Integer> applied = new CopyOnWriteArrayList<>();
    private final Map<String, Object> factory = defaults();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        EcuStandIn ecu = new EcuStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ECU stand-in at " + ecu.url());
    }

    public EcuStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply;
            synchronized (state) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    apply(body);
                }
                reply = json(state).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, Object> defaults() {
        Map<String, Object> readings = new LinkedHashMap<>();
        readings.put("storedProducts", List.of("UREA", "DAP", "LIME"));
        readings.put("storedWidths", List.of(2400, 1800, 1250));  // hundredths of a metre
        readings.put("productPointer", 0);
        readings.put("loadcellsEnabled", false);
        readings.put("hopperKg", 1500);
        readings.put("countdownKgX10000", 12359999);
        readings.put("haCounterOneX1000000", 2550000);
        readings.put("haFactorOneX1000", 1000);
        readings.put("networkName", "MACHINE WIFI 1");
        readings.put("gpsInstalled", true);
        readings.put("gpsDistanceMm", 12750);
        readings.put("door", "stopped");
        return readings;
    }

    private void apply(String command) {
        int postID = Integer.parseInt(field(command, "postID"));
        switch (postID) {
            case 10: state.put("door", "stopped"); break;  // resetController
            case 11: SETTINGS.forEach(key -> state.put(key, factory.get(key))); break;  // resetFactory
            case 12: SETTINGS.forEach(key -> factory.put(key, state.get(key))); break;  // saveFactory
            case 13: state.putAll(defaults()); break;  // initNewEeprom
            case 14: state.put("networkName", field(command, "value")); break;
            case 20: state.put("gpsInstalled", !(Boolean) state.get("gpsInstalled")); break;
            case 21: state.put("gpsDistanceMm", Integer.parseInt(field(command, "value"))); break;
            case 30: state.put("haCounterOneX1000000", 0); break;  // zeroHectares
            case 31:  // calHectaresOne
                state.put("haFactorOneX1000", Integer.parseInt(field(command, "haFactorOneX1000")));
                state.put("haCounterOneX1000000", Integer.parseInt(field(command, "haCounterOneX1000000")));
                break;
            case 40: state.put("door", "opening"); break;
            case 41: state.put("door", "closing"); break;
            case 42: state.put("door", "stopped"); break;
            default: return;  // an unknown command changes nothing
        }
        System.out.println("applied " + command);
        applied.add(postID);
    }

    // the value of a key in a flat JSON object: a string's content, or a number's text
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
    }

    private static String json(Object value) {
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        } else if (value instanceof List) {
            return ((List<?>) value).stream().map(EcuStandIn::json).collect(Collectors.joining(",", "[", "]"));
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        return String.valueOf(value);
    }
}
