// Stand-in for the app's backend server (HTTP API + XMPP): its XMPP side, as KRClient.XMPPConnect
// (Smack over TCP) uses it. Stream features, STARTTLS (required) with the certificate of Tls, SASL
// X-ROOM-PLATFORM checked against the server's own auth tokens (user ID, token, nonce, app ID and
// device, as SASLRoomMechanism sends them), resource bind (the device ID), session, presence, and
// answers to ping / roster / disco requests. Events reach the app as <message> stanzas whose body
// is the JSON that KRClient.processStanza reads ({"event": ..., ...}), sent by notifyUsers.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLSocket;

final class Xmpp {

    private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String MECHANISM = "X-ROOM-PLATFORM";

    private final StandInServer server;
    private final ServerSocket listener;
    /** Bound sessions by user ID. */
    private final Map<String, List<Session>> sessions = new HashMap<>();
    private final List<Session> all = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong();

    Xmpp(StandInServer server, InetAddress address, int port) throws IOException {
        this.server = server;
        this.listener = new ServerSocket(port, 50, address);
    }

    int port() {
        return listener.getLocalPort();
    }

    void start() {
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Session session = new Session(listener.accept());
                    synchronized (this) {
                        all.add(session);
                    }
                    Thread t = new Thread(session::run, "stand-in-xmpp");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stand-in-xmpp-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        closeAll();
    }

    void closeAll() {
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<>(all);
        }
        for (Session session : open) session.close();
    }

    /** Sends one event body to every bound session of these users. */
    void send(Collection<String> userIds, String body) {
        List<Session> targets = new ArrayList<>();
        synchronized (this) {
            for (String userId : userIds) targets.addAll(sessions.getOrDefault(userId, List.of()));
        }
        for (Session session : targets) {
            session.write("<message from='" + session.domain + "' to='" + Xml.escape(session.jid) + "' id='ev" + ids.incrementAndGet()
                    + "'><body>" + Xml.escape(body) + "</body></message>");
        }
        StandInServer.log("XMPP event to " + userIds + " (" + targets.size() + " sessions): " + body);
    }

    private final class Session {
        private final Socket plain;
        private Socket socket;
        private OutputStream out;
        private String domain = StandInServer.DOMAIN;
        private boolean tls;
        private boolean authenticated;
        private String nonce;
        private String userId;
        private String jid;

        Session(Socket socket) {
            this.plain = socket;
            this.socket = socket;
        }

        void run() {
            try {
                out = socket.getOutputStream();
                Xml xml = new Xml(socket.getInputStream());
                while (true) {
                    Xml.El el = xml.next();
                    if (el == Xml.END) {
                        write("</stream:stream>");
                        break;
                    }
                    switch (el.local()) {
                        case "stream":
                            openStream(el);
                            break;
                        case "starttls":
                            write("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                            SSLSocket ssl = (SSLSocket) Tls.serverContext().getSocketFactory().createSocket(plain, null, plain.getPort(), true);
                            ssl.setUseClientMode(false);
                            ssl.startHandshake();
                            socket = ssl;
                            out = ssl.getOutputStream();
                            xml = new Xml(ssl.getInputStream());
                            tls = true;
                            break;
                        case "auth":
                            auth(el);
                            break;
                        case "response":
                            response(el);
                            break;
                        case "abort":
                            write("<failure xmlns='" + SASL + "'><aborted/></failure>");
                            break;
                        case "iq":
                            iq(el);
                            break;
                        // Presence is only logged and never broadcast to other users, as an XMPP
                        // server would broadcast it.
                        case "presence":
                            StandInServer.log("XMPP presence of " + jid + ": " + (el.attr("type") == null ? "available" : el.attr("type")));
                            break;
                        // Messages from the app are dropped here rather than routed to the user
                        // they are addressed to, as an XMPP server would route them.
                        default:
                            // messages from the app and anything else: nothing to do
                    }
                }
            } catch (IOException e) {
                // the connection ended
            } finally {
                close();
            }
        }

        private void openStream(Xml.El header) {
            if (header.attr("to") != null) domain = header.attr("to");
            write("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='" + Store.hex(8) + "' from='" + Xml.escape(domain) + "' version='1.0' xml:lang='en'>");
            String features;
            if (!tls) {
                features = "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>";
            } else if (!authenticated) {
                features = "<mechanisms xmlns='" + SASL + "'><mechanism>" + MECHANISM + "</mechanism></mechanisms>";
            } else {
                features = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>";
            }
            write("<stream:features>" + features + "</stream:features>");
        }

        private void auth(Xml.El auth) {
            if (!tls || authenticated) {
                write("<failure xmlns='" + SASL + "'><encryption-required/></failure>");
            } else if (!MECHANISM.equals(auth.attr("mechanism"))) {
                write("<failure xmlns='" + SASL + "'><invalid-mechanism/></failure>");
            } else {
                nonce = Store.hex(16);
                write("<challenge xmlns='" + SASL + "'>" + base64("nonce=\"" + nonce + "\",qop=\"auth\"") + "</challenge>");
            }
        }

        /** Checks "username=...&access_token=...&nonce=...&api_key=...&device=..." against the server's tokens. */
        private void response(Xml.El response) {
            Map<String, String> fields = new HashMap<>();
            String text = new String(Base64.getDecoder().decode(response.text().trim()), StandardCharsets.UTF_8);
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            String username = fields.get("username");
            boolean valid = false;
            synchronized (server) {
                Store.Token token = server.store.tokens.get(fields.getOrDefault("access_token", ""));
                valid = nonce != null && nonce.equals(fields.get("nonce")) && token != null && token.userId.equals(username)
                        && (token.device == null || token.device.equals(fields.get("device")))
                        && (token.appId == null || token.appId.equals(fields.get("api_key")));
            }
            if (valid) {
                authenticated = true;
                userId = username;
                write("<success xmlns='" + SASL + "'>" + base64("rspauth=" + Store.hash(nonce + fields.get("access_token"))) + "</success>");
                StandInServer.log("XMPP signed in: user " + userId);
            } else {
                write("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
                StandInServer.log("XMPP sign-in refused for user " + username);
            }
            nonce = null;
        }

        private void iq(Xml.El iq) {
            String id = Xml.escape(iq.attr("id") == null ? "" : iq.attr("id"));
            String type = iq.attr("type");
            if (!"get".equals(type) && !"set".equals(type)) return;
            Xml.El query = iq.children.isEmpty() ? null : iq.children.get(0);
            String ns = query == null ? "" : query.attr("xmlns");
            String head = "<iq type='result' id='" + id + "' from='" + Xml.escape(domain) + "'" + (jid == null ? "" : " to='" + Xml.escape(jid) + "'");
            if (!authenticated) {
                write("<iq type='error' id='" + id + "'><error type='auth'><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            } else if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
                Xml.El resource = query.child("resource");
                String name = resource == null || resource.text().isEmpty() ? Store.hex(6) : resource.text().trim();
                jid = userId + "@" + domain + "/" + name;
                synchronized (Xmpp.this) {
                    sessions.computeIfAbsent(userId, k -> new ArrayList<>()).add(this);
                }
                write("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + Xml.escape(jid) + "</jid></bind></iq>");
            } else if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns) || "urn:xmpp:ping".equals(ns)) {
                write(head + "/>");
            } else if ("jabber:iq:roster".equals(ns)) {
                write(head + "><query xmlns='jabber:iq:roster'/></iq>");
            } else if ("http://jabber.org/protocol/disco#info".equals(ns)) {
                write(head + "><query xmlns='http://jabber.org/protocol/disco#info'><identity category='server' type='im' name='stand-in'/>"
                        + "<feature var='urn:xmpp:ping'/></query></iq>");
            } else {
                write("<iq type='error' id='" + id + "' from='" + Xml.escape(domain) + "'><error type='cancel'>"
                        + "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        }

        synchronized void write(String xml) {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            synchronized (Xmpp.this) {
                all.remove(this);
                if (userId != null && sessions.containsKey(userId)) {
                    sessions.get(userId).remove(this);
                    if (sessions.get(userId).isEmpty()) sessions.remove(userId);
                }
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private String base64(String text) {
            return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
