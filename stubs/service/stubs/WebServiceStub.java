/*
 * Stand-in for the app's SOAP web service, which can't be had here: a plain HTTP server on a
 * loopback port that answers each operation WSDataManager calls from its own small data
 * (stubs/service/accounts.txt) and serves a skin with placeholder images of its own. The SMS
 * gateway is this server's log: the verification code is printed there.
 * Run on its own: java stubs/service/stubs/WebServiceStub.java [port] [accounts file]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebServiceStub {
    public static final String PATH = "/WebService/Service.asmx";
    /** The skin's colours, unlike the app's orange and white. */
    public static final String BASE_COLOUR = "1565c0", CONTRAST_COLOUR = "ffeb3b";

    /** The skin's images: key, width, height, colour; each one solid shape. */
    private static final Object[][] SKIN_IMAGES = {
            {"bkDoorButton", 100, 100, new Color(0x0d47a1)},
            {"animOpenDoor1", 100, 100, new Color(0x1565c0)},
            {"animOpenDoor2", 100, 100, new Color(0x00acc1)},
            {"animOpenDoor3", 100, 100, new Color(0x8e24aa)},
            {"imgTopLogo", 200, 50, new Color(0x1565c0)}};

    static class Account {
        String phone, distributor, distributorPhone, device, skinVersion, smsCode;
        String[] identifiers;
        boolean enabled;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static WebServiceStub start(int port, String accountsFile) throws IOException {
        WebServiceStub stub = new WebServiceStub();
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            Account a = new Account();
            a.phone = f[0];
            a.identifiers = new String[]{f[1], f[2], f[3], f[4]};
            a.distributor = f[5];
            a.distributorPhone = f[6];
            a.device = f[7];
            a.skinVersion = f[8];
            a.enabled = f[9].equals("on");
            stub.accounts.put(a.phone, a);
        }
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext(PATH, stub::serveSoap);
        stub.server.createContext("/skin/", stub::serveImage);
        stub.server.start();
        stub.log("listening on " + stub.url());
        return stub;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8095, args.length > 1 ? args[1] : "stubs/service/accounts.txt");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server has logged: requests, SMS sent, phone data and forms received. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[web service] " + line);
    }

    private void serveSoap(HttpExchange ex) throws IOException {
        String operation = null;
        Map<String, String> params = new HashMap<>();
        try {
            Element body = (Element) DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
                    .getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
            Element op = firstElement(body.getFirstChild());
            operation = op.getLocalName();
            for (Element p = firstElement(op.getFirstChild()); p != null; p = firstElement(p.getNextSibling()))
                params.put(p.getLocalName(), p.getTextContent());
        } catch (Exception e) {
            send(ex, 400, fault("Bad request: " + e));
            return;
        }
        log(operation + " " + params);
        Map<String, String> result;
        synchronized (this) {
            result = answer(operation, params, ex.getRequestHeaders().getFirst("Host"));
        }
        if (result == null) {
            send(ex, 500, fault("Unknown operation " + operation));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>");
        for (Map.Entry<String, String> e : result.entrySet())
            xml.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
        xml.append("</").append(operation).append("Result></").append(operation).append("Response></soap:Body></soap:Envelope>");
        send(ex, 200, xml.toString());
    }

    /** The result's fields, or null for an operation the service doesn't have. */
    private Map<String, String> answer(String operation, Map<String, String> p, String host) {
        Map<String, String> r = new LinkedHashMap<>();
        String phone = p.getOrDefault("phone", "");
        Account a = accounts.get(phone);
        switch (operation) {
            case "requestIdWithPhone":
            case "ReActivarSPOnline":
            case "EnviarSMSVerificacion":
            case "ObtenerInformacionExt":
            case "obtenerSkin":
            case "actualizarDatosPhone":
                if (phone.isEmpty()) return code(r, -4, "Missing phone");
                if (a == null) return code(r, -2, "Unknown phone " + phone);
                if (!a.enabled) return code(r, -7, "Account disabled");
                break;
            case "sendForm":
                for (String key : new String[]{"name", "p1", "p2", "email"})
                    if (p.getOrDefault(key, "").isEmpty()) return code(r, -4, "Missing " + key);
                log("form received: " + p.get("name") + ", " + p.get("p1") + ", " + p.get("p2") + ", " + p.get("email"));
                return code(r, 0, "OK");
            default:
                return null;
        }
        String device = p.getOrDefault("deviceName", "");
        switch (operation) {
            case "requestIdWithPhone":
                if (!a.device.isEmpty() && !a.device.equals(device))
                    return code(r, -6, "Active on " + a.device);
                return activate(r, a, device);
            case "EnviarSMSVerificacion":
                a.smsCode = String.format("%06d", random.nextInt(1000000));
                log("SMS to " + phone + ": your verification code is " + a.smsCode);
                return code(r, 0, "SMS sent");
            case "ReActivarSPOnline":
                if (a.smsCode == null) return code(r, -5, "No code requested");
                if (!a.smsCode.equals(p.get("smsCode"))) return code(r, -3, "Wrong code");
                a.smsCode = null;
                return activate(r, a, device);
            case "ObtenerInformacionExt":
                code(r, 0, "OK");
                r.put("distribuidor", a.distributor);
                r.put("telDistribuidor", a.distributorPhone);
                if (!a.skinVersion.isEmpty()) r.put("versionSkin", a.skinVersion);
                return r;
            case "obtenerSkin":
                if (a.skinVersion.isEmpty()) return code(r, -1, "No skin for " + phone);
                StringBuilder skin = new StringBuilder("{\"baseColor\":\"" + BASE_COLOUR + "\",\"contrastColor\":\"" + CONTRAST_COLOUR + "\"");
                for (Object[] image : SKIN_IMAGES)
                    skin.append(",\"").append(image[0]).append("\":\"http://").append(host).append("/skin/").append(image[0]).append(".png\"");
                code(r, 0, "OK");
                r.put("skin", skin.append('}').toString());
                return r;
            default: // actualizarDatosPhone
                log("phone data of " + phone + ": " + p.get("soVersion") + ", " + device + ", " + p.get("appVersion"));
                return code(r, 0, "OK");
        }
    }

    private Map<String, String> activate(Map<String, String> r, Account a, String device) {
        a.device = device;
        log(a.phone + " active on " + device);
        code(r, 0, "OK");
        for (int i = 0; i < 4; i++) r.put("identificador" + (i + 1), a.identifiers[i]);
        return r;
    }

    private static Map<String, String> code(Map<String, String> r, int numero, String mensaje) {
        r.put("numero", Integer.toString(numero));
        r.put("mensaje", mensaje);
        return r;
    }

    private void serveImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/skin/".length()).replace(".png", "");
        for (Object[] image : SKIN_IMAGES) {
            if (image[0].equals(name)) {
                int w = (Integer) image[1], h = (Integer) image[2];
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor((Color) image[3]);
                g.fillRoundRect(0, 0, w, h, h / 3, h / 3);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.size());
                try (OutputStream out = ex.getResponseBody()) {
                    png.writeTo(out);
                }
                return;
            }
        }
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) node = node.getNextSibling();
        return (Element) node;
    }

    private static String fault(String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(text)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
