// Stand-in for the app's backend server (HTTP API + XMPP): reads the XML of an XMPP stream one
// top-level element at a time. It reads byte by byte from its own buffer, so that at STARTTLS no
// byte of the TLS handshake has been taken from the socket.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {

    static final class El {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<El> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        El(String name) {
            this.name = name;
        }

        /** The local name, without a prefix such as "stream:". */
        String local() {
            // Prefixes are only cut off and never resolved to namespaces, as a namespace-aware XML
            // parser would resolve them.
            return name.substring(name.indexOf(':') + 1);
        }

        String attr(String key) {
            return attrs.get(key);
        }

        El child(String localName) {
            for (El child : children) if (child.local().equals(localName)) return child;
            return null;
        }

        String text() {
            return text.toString();
        }
    }

    /** Returned by next() for the closing </stream:stream>. */
    static final El END = new El("/stream");

    private final InputStream in;
    private final byte[] buffer = new byte[4096];
    private int pos;
    private int len;

    Xml(InputStream in) {
        this.in = in;
    }

    private int read() throws IOException {
        if (pos == len) {
            len = in.read(buffer);
            pos = 0;
            if (len <= 0) throw new EOFException();
        }
        return buffer[pos++] & 0xFF;
    }

    private int peek() throws IOException {
        int c = read();
        pos--;
        return c;
    }

    /**
     * The next top-level element: the stream header (an El "stream:stream" without content), a
     * whole stanza or nonza with its children, or END.
     */
    El next() throws IOException {
        while (true) {
            int c = read();
            if (c != '<') continue; // whitespace keep-alives between stanzas
            int d = peek();
            if (d == '?' || d == '!') {
                skipTo('>');
                continue;
            }
            if (d == '/') {
                read();
                String name = name();
                skipTo('>');
                if (name.endsWith("stream")) return END;
                continue;
            }
            El el = new El(name());
            boolean empty = attributes(el);
            if (!empty && !el.name.equals("stream:stream")) content(el);
            return el;
        }
    }

    private void content(El el) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (true) {
            int c = read();
            if (c != '<') {
                text.write(c);
                continue;
            }
            int d = peek();
            if (d == '/') {
                read();
                name();
                skipTo('>');
                el.text.append(unescape(text.toString(StandardCharsets.UTF_8)));
                return;
            }
            if (d == '!') {
                read();
                if (peek() == '[') { // <![CDATA[ ... ]]>
                    for (int k = 0; k < 7; k++) read();
                    ByteArrayOutputStream cdata = new ByteArrayOutputStream();
                    while (true) {
                        cdata.write(read());
                        byte[] b = cdata.toByteArray();
                        int n = b.length;
                        if (n >= 3 && b[n - 3] == ']' && b[n - 2] == ']' && b[n - 1] == '>') {
                            el.text.append(unescape(text.toString(StandardCharsets.UTF_8)));
                            text.reset();
                            el.text.append(new String(b, 0, n - 3, StandardCharsets.UTF_8));
                            break;
                        }
                    }
                } else {
                    skipTo('>');
                }
                continue;
            }
            if (d == '?') {
                skipTo('>');
                continue;
            }
            El child = new El(name());
            if (!attributes(child)) content(child);
            el.children.add(child);
        }
    }

    private String name() throws IOException {
        StringBuilder name = new StringBuilder();
        while (true) {
            int c = peek();
            if (c == '>' || c == '/' || Character.isWhitespace(c)) return name.toString();
            name.append((char) read());
        }
    }

    /** Reads the attributes up to the end of the start tag; true if the element was empty ("/>"). */
    private boolean attributes(El el) throws IOException {
        while (true) {
            int c = read();
            if (c == '>') return false;
            if (c == '/') {
                skipTo('>');
                return true;
            }
            if (Character.isWhitespace(c)) continue;
            StringBuilder key = new StringBuilder().append((char) c);
            while ((c = read()) != '=') {
                if (!Character.isWhitespace(c)) key.append((char) c);
            }
            int quote;
            do {
                quote = read();
            } while (quote != '"' && quote != '\'');
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            while ((c = read()) != quote) value.write(c);
            el.attrs.put(key.toString(), unescape(value.toString(StandardCharsets.UTF_8)));
        }
    }

    private void skipTo(int end) throws IOException {
        while (read() != end) {
            // skip
        }
    }

    private static String unescape(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                out.append(c);
                continue;
            }
            String entity = s.substring(i + 1, semi);
            switch (entity) {
                case "lt": out.append('<'); break;
                case "gt": out.append('>'); break;
                case "amp": out.append('&'); break;
                case "quot": out.append('"'); break;
                case "apos": out.append('\''); break;
                // An entity other than the five predefined ones or a numeric reference is kept as
                // written, where a conforming XML parser would reject it as undefined.
                default:
                    if (entity.startsWith("#x")) out.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
                    else if (entity.startsWith("#")) out.appendCodePoint(Integer.parseInt(entity.substring(1)));
                    else out.append('&').append(entity).append(';');
            }
            i = semi;
        }
        return out.toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
