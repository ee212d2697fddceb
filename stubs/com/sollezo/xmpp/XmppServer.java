/*
 * Stand-in for the maker's XMPP chat server (no served server answers the app's pre-standard message archive
 * query, urn:xmpp:mam:tmp): a small XMPP server for the app's messaging (Smack). It opens streams, offers STARTTLS
 * (with the certificate of target/xmpp/server.p12, made once with the JDK's keytool for 127.0.0.1; its trust store
 * is target/xmpp/trust.p12), signs users in with SASL PLAIN (user = attendee's jabber id, password = session
 * token, checked by the given test), binds resources, answers roster, time (XEP-0202) and archive queries, routes
 * messages between users (stored while the recipient is offline, delivered at their next presence) and keeps every
 * message in the archives of both users. The backend stand-in sends meeting messages through it. State is kept in
 * memory.
 */
package com.sollezo.xmpp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Runs a small XMPP server in memory on 127.0.0.1. An acceptor thread starts one Session thread
 * for each connection. Each Session cuts the stream into tags, collects them until the nesting
 * depth returns to zero, then parses and handles that stanza. A client has to go in order:
 * STARTTLS if it wants it, then SASL PLAIN checked by the credentials predicate, then resource
 * binding, which adds the session to the shared online map. route stores every message in the
 * archives of both sender and recipient, then either writes it to the recipient's bound sessions
 * or queues it in offline until that user's next initial presence; the TLS key pair is made once
 * with the JDK keytool under target/xmpp.
 */
public class XmppServer {

    private static final File KEYS = new File("target/xmpp");
    /** The password of both key stores. */
    public static final String PASSWORD = "changeit";

    private final ServerSocket server;
    private final String domain;
    private final BiPredicate<String, String> credentials;
    private final Map<String, List<Session>> online = new ConcurrentHashMap<>();
    private final Map<String, List<String>> offline = new ConcurrentHashMap<>();
    /** Per user: [epoch millis, message] of every message sent to or by them. */
    private final Map<String, List<Object[]>> archives = new ConcurrentHashMap<>();

    public XmppServer(int port, String domain, BiPredicate<String, String> credentials) throws IOException {
        this.domain = domain;
        this.credentials = credentials;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> new Session(socket).run()).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The trust store that holds this server's certificate (a device that trusts it can connect with TLS), made with
     * the server's key pair on first use.
     */
    public static synchronized File trustStore() throws IOException, InterruptedException {
        File trust = new File(KEYS, "trust.p12");
        if (!trust.isFile()) {
            KEYS.mkdirs();
            keytool("-genkeypair", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-keystore", "server.p12");
            keytool("-exportcert", "-alias", "xmpp", "-keystore", "server.p12", "-file", "server.cer");
            keytool("-importcert", "-noprompt", "-alias", "xmpp", "-file", "server.cer", "-keystore", "trust.p12");
        }
        return trust;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", PASSWORD));
        if (new ProcessBuilder(command).directory(KEYS).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    private static SSLContext tls() throws Exception {
        trustStore();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(KEYS, "server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        online.values().forEach(sessions -> sessions.forEach(Session::close));
    }

    /** A message of the server itself (e.g. a meeting's news, its extensions given) to the user, delivered and archived as any other. */
    public void send(String user, String extensions) {
        route(user, null, parse("<message type='normal' id='" + UUID.randomUUID() + "' from='" + domain + "' to='" + user + "@" + domain
                + "'>" + extensions + "</message>"));
    }

    private synchronized void route(String to, String from, Element message) {
        String stanza = serialize(message);
        archives.computeIfAbsent(to, k -> new ArrayList<>()).add(new Object[]{Instant.now().toEpochMilli(), stanza});
        if (from != null && !from.equals(to)) {
            archives.computeIfAbsent(from, k -> new ArrayList<>()).add(new Object[]{Instant.now().toEpochMilli(), stanza});
        }
        List<Session> sessions = online.getOrDefault(to, List.of());
        if (sessions.isEmpty()) {
            offline.computeIfAbsent(to, k -> new ArrayList<>()).add(stanza);
        }
        sessions.forEach(session -> session.write(stanza));
    }

    private class Session implements Runnable {
        private Socket socket;
        private PushbackReader in;
        private Writer out;
        private boolean secured;
        private String user;
        private String resource;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                in = new PushbackReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                StringBuilder stanza = new StringBuilder();
                int depth = 0;
                for (String token = next(in); token != null; token = next(in)) {
                    if (token.startsWith("<?") || depth == 0 && !token.startsWith("<")) {
                        continue;
                    }
                    if (token.startsWith("<stream:stream")) {
                        openStream();
                        continue;
                    }
                    if (token.startsWith("</stream:stream")) {
                        break;
                    }
                    stanza.append(token);
                    if (token.startsWith("</")) {
                        depth--;
                    } else if (token.startsWith("<") && !token.endsWith("/>")) {
                        depth++;
                    }
                    if (depth == 0) {
                        handle(parse(stanza.toString()));
                        stanza.setLength(0);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the client went away
            } finally {
                close();
            }
        }

        /** The next tag (whole, quoted attribute values included) or text between tags; null at the end. */
        private String next(PushbackReader in) throws IOException {
            StringBuilder token = new StringBuilder();
            int c = in.read();
            if (c != '<') {
                while (c != -1 && c != '<') {
                    token.append((char) c);
                    c = in.read();
                }
                if (c != -1) {
                    in.unread(c);
                }
                return token.length() > 0 ? token.toString() : null;
            }
            char quote = 0;
            while (c != -1) {
                token.append((char) c);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '\'' || c == '"') {
                    quote = (char) c;
                } else if (c == '>') {
                    return token.toString();
                }
                c = in.read();
            }
            return null;
        }

        private void openStream() {
            write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='"
                    + domain + "' id='" + UUID.randomUUID() + "' version='1.0'><stream:features>"
                    + (user == null && !secured ? "<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>" : "")
                    + (user == null ? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
                    : "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>") + "</stream:features>");
        }

        private void handle(Element stanza) {
            String name = stanza.getTagName();
            if (name.equals("starttls") && !secured) {
                // the client waits for the answer before its handshake, so nothing more is buffered
                write("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                try {
                    SSLSocket tls = (SSLSocket) tls().getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                    socket = tls;
                    in = new PushbackReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
                    out = new java.io.OutputStreamWriter(tls.getOutputStream(), StandardCharsets.UTF_8);
                    secured = true;
                } catch (Exception e) {
                    close();
                }
            } else if (name.equals("auth")) {
                String[] plain = new String(Base64.getDecoder().decode(stanza.getTextContent().trim()), StandardCharsets.UTF_8).split("\0");
                if (plain.length == 3 && credentials.test(plain[1], plain[2])) {
                    user = plain[1];
                    write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                } else {
                    write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                }
            } else if (user == null) {
                close();
            } else if (name.equals("iq")) {
                iq(stanza);
            } else if (name.equals("presence") && !stanza.hasAttribute("to") && !stanza.hasAttribute("type")) {
                // initial presence: what came while the user was offline
                List<String> waiting = offline.remove(user);
                if (waiting != null) {
                    waiting.forEach(this::write);
                }
            } else if (name.equals("message") && stanza.hasAttribute("to")) {
                stanza.setAttribute("from", user + "@" + domain + "/" + resource);
                route(stanza.getAttribute("to").split("[@/]")[0], user, stanza);
            }
        }

        private void iq(Element iq) {
            String id = iq.getAttribute("id");
            Element query = firstChild(iq);
            String ns = query != null ? query.getNamespaceURI() : "";
            String to = iq.getAttribute("to");
            String result = "<iq type='result' id='" + id + "' to='" + user + "@" + domain + "/" + resource + "'";
            if (iq.getAttribute("type").equals("result") || iq.getAttribute("type").equals("error")) {
                return;
            }
            if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
                Element wanted = firstChild(query);
                resource = wanted != null ? wanted.getTextContent() : UUID.randomUUID().toString();
                online.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(this);
                write("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + user + "@" + domain
                        + "/" + resource + "</jid></bind></iq>");
            } else if ("jabber:iq:roster".equals(ns)) {
                // The roster is always answered empty, whereas an XMPP server returns the contacts
                // stored for the user.
                write(result + "><query xmlns='jabber:iq:roster'/></iq>");
            } else if ("http://jabber.org/protocol/disco#info".equals(ns) && to.equals(domain)) {
                write(result + " from='" + domain + "'><query xmlns='http://jabber.org/protocol/disco#info'><identity category='server' type='im'/>"
                        + "<feature var='urn:xmpp:time'/><feature var='urn:xmpp:mam:tmp'/></query></iq>");
            } else if ("urn:xmpp:time".equals(ns) && (to.isEmpty() || to.equals(domain))) {
                write(result + " from='" + domain + "'><time xmlns='urn:xmpp:time'><tzo>Z</tzo><utc>" + Instant.now() + "</utc></time></iq>");
            } else if ("urn:xmpp:mam:tmp".equals(ns)) {
                Element start = firstChild(query);
                long since = start != null ? Instant.parse(start.getTextContent()).toEpochMilli() : 0;
                for (Object[] archived : archives.getOrDefault(user, List.of())) {
                    if ((long) archived[0] >= since) {
                        write("<message to='" + user + "@" + domain + "'><result xmlns='urn:xmpp:mam:tmp' id='" + UUID.randomUUID()
                                + "'><forwarded xmlns='urn:xmpp:forward:0'><delay xmlns='urn:xmpp:delay' stamp='"
                                + Instant.ofEpochMilli((long) archived[0]) + "'/>" + archived[1] + "</forwarded></result></message>");
                    }
                }
                write(result + "/>");
            } else {
                write("<iq type='error' id='" + id + "'" + (to.isEmpty() ? "" : " from='" + to + "'")
                        + "><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        }

        synchronized void write(String text) {
            try {
                out.write(text);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (user != null) {
                online.getOrDefault(user, new ArrayList<>()).remove(this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }

    private static Element firstChild(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    /** The stanza as an element in the client namespace (as inside the stream). */
    private static Element parse(String stanza) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            String wrapped = "<stream xmlns='jabber:client'>" + stanza + "</stream>";
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(wrapped.getBytes(StandardCharsets.UTF_8)));
            return firstChild(document.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String serialize(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter text = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(text));
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
