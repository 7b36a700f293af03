/*
 * Builds a SOAP envelope for one named operation and posts it on a fresh background thread. The
 * reply is flattened into a map of element names to text and handed back on the main looper as an
 * Answer to a per-operation handler. The public methods differ only in the operation name, their
 * parameter pairs and what their handler does. Some store fields in the user preferences on code
 * 0, and each then turns the Answer into its listener's arguments. The endpoint is looked up from
 * a system property on every request, so it can change between calls.
 */
package belnelix.com.segurphone.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import belnelix.com.segurphone.SegurPhone;

import com.melvano.pageengine.Page;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Client of the app's SOAP web service. Each call runs on its own thread and calls its listener
 * on the UI thread, whatever page shows by then. Success is HTTP 200 with "numero" 0; when no
 * answer comes the status is STATUS_NO_ANSWER.
 */
public class WSDataManager {
    /**
     * Lies above the standard HTTP range, so a lost request cannot be mistaken for an HTTP status;
     * numero() passes it through as the code.
     */
    private static final int STATUS_NO_ANSWER = 600;
    /**
     * Runs and tests point the client at the service on this machine through this property.
     */
    public static final String URL_PROPERTY = "segurphone.ws.url";

    public interface RequestIdWithPhoneListener {
        void onRequestIdWithPhoneListenerFinished(int statusCode, int numero, String mensaje);
    }

    public interface ObtenerInformacionListener {
        void onObtenerInformacionListenerFinished(int statusCode, int numero, String mensaje, String versionSkin);
    }

    public interface ObtenerSkinListener {
        void onObtenerSkinListenerFinished(int statusCode, String mensaje, JSONObject skin);
    }

    public interface ActualizarDatosPhoneListener {
        void onActualizarDatosPhoneListenerFinished(int code, String mensaje);
    }

    public interface SendFormListener {
        void onSendFormListenerFinished(int statusCode);
    }

    /**
     * The HTTP status and the fields of one operation's result, by element name.
     */
    private static class Answer {
        /**
         * Holds the HTTP response code, or STATUS_NO_ANSWER once post has caught an exception.
         */
        int status;
        /**
         * Keyed by local element name only, so same-named elements anywhere in the reply overwrite
         * one another and the last one read wins.
         */
        HashMap<String, String> fields = new HashMap<String, String>();

        String get(String name) {
            String value = fields.get(name);
            // An element present but empty reads as null, just like an absent one, so callers test
            // a single case; <versionSkin/> gives null.
            return value == null || value.isEmpty() ? null : value;
        }

        /**
         * The service's code when it answered, else the HTTP status, so that no failure reads as
         * success or as one of the service's codes.
         */
        int numero() {
            try {
                // HTTP 200 with numero "3" gives 3 and HTTP 500 gives 500. HTTP 200 with no numero
                // element makes parseInt(null) throw NumberFormatException, which gives 200.
                return status == 200 ? Integer.parseInt(fields.get("numero")) : status;
            } catch (NumberFormatException e) {
                return status;
            }
        }

        String mensaje() {
            String mensaje = get("mensaje");
            // Falls back to "HTTP " plus the status, such as "HTTP 404". After an exception, post
            // has stored the exception text under mensaje, so that text shows instead.
            return mensaje == null ? "HTTP " + status : mensaje;
        }
    }

    /**
     * Runs on the main thread with the finished Answer; each public method supplies one that turns
     * it into its listener's call.
     */
    private interface AnswerHandler {
        void onAnswer(Answer answer);
    }

    public void requestIdWithPhone(final Context context, Page page, final String phone, String soVersion, String deviceName, String appVersion, final RequestIdWithPhoneListener listener) {
        // The array alternates element name and value, and this order is the order of the elements
        // in the request body.
        call("requestIdWithPhone", new String[]{"phone", phone, "soVersion", soVersion, "deviceName", deviceName, "appVersion", appVersion}, new AnswerHandler() {
            @Override
            public void onAnswer(Answer answer) {
                // Stored before the listener runs, so a listener that reads the preferences
                // already sees the new phone and identifiers.
                storeIdentifiers(context, phone, answer);
                listener.onRequestIdWithPhoneListenerFinished(answer.status, answer.numero(), answer.mensaje());
            }
        });
    }

    public void EnviarSMSVerificacion(Context context, Page page, String phone, final RequestIdWithPhoneListener listener) {
        call("EnviarSMSVerificacion", new String[]{"phone", phone}, new AnswerHandler() {
            @Override
            public void onAnswer(Answer answer) {
                listener.onRequestIdWithPhoneListenerFinished(answer.status, answer.numero(), answer.mensaje());
            }
        });
    }

    public void ReActivarSPOnline(final Context context, Page page, final String phone, String smsCode, String soVersion, String deviceName, String appVersion, final RequestIdWithPhoneListener listener) {
        call("ReActivarSPOnline", new String[]{"phone", phone, "smsCode", smsCode, "soVersion", soVersion, "deviceName", deviceName, "appVersion", appVersion}, new AnswerHandler() {
            @Override
            public void onAnswer(Answer answer) {
                storeIdentifiers(context, phone, answer);
                listener.onRequestIdWithPhoneListenerFinished(answer.status, answer.numero(), answer.mensaje());
            }
        });
    }

    public void ObtenerInformacionExt(final Context context, Page page, String phone, final ObtenerInformacionListener listener) {
        call("ObtenerInformacionExt", new String[]{"phone", phone}, new AnswerHandler() {
            @Override
            public void onAnswer(Answer answer) {
                // Distributor fields are written only on code 0; otherwise the values stored
                // earlier stay, and a missing or empty field is passed on as null.
                if (answer.numero() == 0) {
                    SharedPreferences.Editor ed = context.getSharedPreferences(SegurPhone.USER_PREFERENCES, Context.MODE_PRIVATE).edit();
                    ed.putString("distribuidor", answer.get("distribuidor"));
                    ed.putString("tel_distribuidor", answer.get("telDistribuidor"));
                    ed.commit();
                }
                // versionSkin is passed even when numero is not 0, and is null when absent or
                // empty.
                listener.onObtenerInformacionListenerFinished(answer.status, answer.numero(), answer.mensaje(), answer.get("versionSkin"));
            }
        });
    }

    public void obtenerSkin(Context context, Activity activity, String phone, final ObtenerSkinListener listener) {
        call("obtenerSkin", new String[]{"phone", phone}, new AnswerHandler() {
            @Override
            public void onAnswer(Answer answer) {
                JSONObject skin = null;
                // skin stays null unless the code is 0 and the skin element has text that parses
                // as a JSON object. A parse error is absorbed so the listener still runs, with a
                // null skin.
                if (answer.numero() == 0 && answer.get("skin") != null) {
                    try {
                        skin = new JSONObject(answer.get("skin"));
                    } catch (JSONException e) {
                        skin = null;
                    }
                }
                listener.onObtenerSkinListenerFinished(answer.status, answer.mensaje(), skin);
            }
        });
    }

    public void actualizarDatosPhone(Context context, Page page, String phone, String soVersion, String deviceName, String appVersion, final ActualizarDatosPhoneListener listener) {
        call("actualizarDatosPhone", new String[]{"phone", phone, "soVersion", soVersion, "deviceName", deviceName, "appVersion", appVersion}, new AnswerHandler() {
            @Override
            public void onAnswer(Answer answer) {
                // This listener gets numero() in place of the HTTP status, so a non-200 reply
                // arrives as its HTTP code and a lost request as STATUS_NO_ANSWER.
                listener.onActualizarDatosPhoneListenerFinished(answer.numero(), answer.mensaje());
            }
        });
    }

    public void sendForm(Context context, Page page, String name, String p1, String p2, String email, final SendFormListener listener) {
        call("sendForm", new String[]{"name", name, "p1", p1, "p2", p2, "email", email}, new AnswerHandler() {
            @Override
            public void onAnswer(Answer answer) {
                // Only the HTTP status reaches this listener, not numero or mensaje.
                listener.onSendFormListenerFinished(answer.status);
            }
        });
    }

    /**
     * On code 0 keeps the phone and its four door identifiers in the user's preferences.
     */
    private static void storeIdentifiers(Context context, String phone, Answer answer) {
        if (answer.numero() == 0) {
            SharedPreferences.Editor ed = context.getSharedPreferences(SegurPhone.USER_PREFERENCES, Context.MODE_PRIVATE).edit();
            ed.putString("phone", phone);
            // Keys are identificador1 through identificador4; a missing or empty field is passed
            // as null.
            for (int i = 1; i <= 4; i++)
                ed.putString("identificador" + i, answer.get("identificador" + i));
            ed.commit();
        }
    }

    private static void call(final String method, final String[] params, final AnswerHandler handler) {
        // Bound to the main looper rather than the caller's thread, so the listener runs on the UI
        // thread even when call is made from a worker thread.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // Each request gets its own thread and nothing orders concurrent calls, so answers arrive
        // in the order their replies finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // post catches every Exception and returns an Answer, so the UI callback is posted
                // exactly once per call.
                final Answer answer = post(method, params);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onAnswer(answer);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends one SOAP 1.1 request; params holds name and value in turn.
     */
    private static Answer post(String method, String[] params) {
        Answer answer = new Answer();
        // The operation element declares the service namespace as its default, so the parameter
        // elements nested in it fall in that namespace too.
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + " xmlns=\"" + SegurPhone.APP_WS_NAMESPACE + "\">");
        // Steps in pairs, so params must have even length: params[i] is the element name and
        // params[i+1] its value. {"phone","600"} gives <phone>600</phone>.
        for (int i = 0; i < params.length; i += 2)
            body.append("<").append(params[i]).append(">").append(escape(params[i + 1])).append("</").append(params[i]).append(">");
        body.append("</").append(method).append("></soap:Body></soap:Envelope>");
        try {
            // The system property, when set, replaces the built-in endpoint; it is read again on
            // each request.
            HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, SegurPhone.APP_WS_URL)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAPAction is the namespace with the operation name appended, wrapped in double
            // quotes as SOAP 1.1 carries it.
            conn.setRequestProperty("SOAPAction", "\"" + SegurPhone.APP_WS_NAMESPACE + method + "\"");
            OutputStream out = conn.getOutputStream();
            // Encoded as UTF-8 to match the charset declared in both the XML header and
            // Content-Type.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            answer.status = conn.getResponseCode();
            // For 400 and above, HttpURLConnection gives the body only through getErrorStream,
            // which can be null, so a fault body's fields are still read when present.
            InputStream in = answer.status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole body is gathered before decoding, so a multi-byte UTF-8 character
                // split across two buffers is decoded intact.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                in.close();
                readFields(bytes.toString("UTF-8"), answer.fields);
            }
            conn.disconnect();
        } catch (Exception e) {
            // Any failure overwrites the status, including a reply that fails to parse after its
            // status was read, and the exception text becomes the message.
            answer.status = STATUS_NO_ANSWER;
            answer.fields.put("mensaje", e.toString());
        }
        return answer;
    }

    /**
     * Collects the text of every element that holds only text, by its local name.
     */
    private static void readFields(String xml, HashMap<String, String> fields) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names, so soap:Body reads as Body and a
        // prefixed element lands on the same key as an unprefixed one.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        String name = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // Each start tag restarts its entry as empty. A container element therefore keeps
                // only the text before its first child, and a repeated name keeps its last
                // occurrence.
                name = parser.getName();
                fields.put(name, "");
            } else if (event == XmlPullParser.TEXT && name != null) {
                // Appends, so text reported over more than one TEXT event for the same element is
                // joined.
                fields.put(name, fields.get(name) + parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                // Clearing the name on every end tag drops text that follows a child element, such
                // as whitespace between elements.
                name = null;
            }
        }
    }

    private static String escape(String value) {
        // A null value becomes an empty element rather than the text "null".
        if (value == null) return "";
        // & must be replaced first; done after <, it would turn the &lt; already written into
        // &amp;lt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
