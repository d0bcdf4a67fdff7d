/*
 * Implements a custom SASL mechanism for Smack's XMPP login as a two-step state machine kept in
 * the instance field state. On the first server challenge, evaluateChallenge reads nonce and qop
 * from comma-separated key=value pairs and derives digest values from the credentials. It then
 * replies with an ampersand-joined text carrying the user name, password, nonce, and the app and
 * device IDs read from the KRClient singleton. The second challenge only moves the state to
 * VALID_SERVER_RESPONSE, which checkIfSuccessfulOrThrow requires unless the static
 * verifyServerResponse flag is off. newInstance gives each authentication a fresh object, so state
 * and nonce start empty.
 */
package co.velvovex.klassroom.sdk.klassroom.xmpp;

import co.velvovex.klassroom.sdk.klassroom.KRClient;

import javax.security.auth.callback.CallbackHandler;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.ByteUtils;
import org.jivesoftware.smack.util.MD5;
import org.jivesoftware.smack.util.StringUtils;

public class SASLRoomMechanism extends SASLMechanism {
    public static final String NAME = "X-ROOM-PLATFORM";

    private static final String QOP_VALUE = "auth";
    private static final String INITAL_NONCE = "00000001";

    /**
     * Static, so a change applies to every instance, including ones created later by newInstance.
     */
    private static boolean verifyServerResponse = true;
    public static void setVerifyServerResponse(boolean newVal) {
        verifyServerResponse = newVal;
    }

     private enum DigestType {
        ClientResponse,
        ServerResponse,
    }

    private enum State {
        INITIAL,
        RESPONSE_SENT,
        VALID_SERVER_RESPONSE,
    }

    /**
     * Moves from INITIAL to RESPONSE_SENT to VALID_SERVER_RESPONSE, one step per challenge; a
     * third challenge reaches the default branch and throws IllegalStateException.
     */
    private State state = State.INITIAL;

    private String deviceID = null;


    /**
     * This and the next three fields are set in the INITIAL branch before calcResponse reads them.
     */
    private String cnonce;
    private String digestUri;
    private String nonce;
    private String hex_hashed_a1;

    private String apiKey;

    @Override
    protected void authenticateInternal(CallbackHandler cbh) throws SmackException {
        // Always throws, so this mechanism cannot be driven through a CallbackHandler.
        throw new UnsupportedOperationException("CallbackHandler not (yet) supported");
    }

    @Override
    protected byte[] getAuthenticationText() throws SmackException {
        // Null means no initial response is sent; the first data goes out only in reply to the
        // server's challenge.
        return null;
    }

    @Override
    public SASLRoomMechanism newInstance() {
        return new SASLRoomMechanism();
    }

    @Override
    public void checkIfSuccessfulOrThrow() throws SmackException {
        // Only VALID_SERVER_RESPONSE, reached after exactly two challenges, passes when
        // verification is on.
        if (verifyServerResponse && state != State.VALID_SERVER_RESPONSE) {
            throw new SmackException("X-ROOM-PLATFORM no valid server response");
        }
    }

    @Override
    protected byte[] evaluateChallenge(byte[] challenge) throws SmackException {
        byte[] response = null;
        // Decodes the challenge bytes with the platform default charset.
        String s = new String(challenge);
        String[] parts = s.split(",");

        switch (state) {
            case INITIAL:
                for (String part : parts) {
                    String[] keyValueSplit = part.split("=", 2);
                    // Leading whitespace is stripped so that "qop=auth, nonce=x" still yields the
                    // key nonce; the value keeps its quotes until the matching case removes them.
                    String key = keyValueSplit[0].replaceFirst("^\\s+", "");
                    // A part without '=' gets an empty value, and keys other than nonce and qop
                    // are ignored.
                    String value = keyValueSplit.length > 1 ? keyValueSplit[1] : "";
                    switch (key) {
                        case "nonce":
                            if (nonce != null) {
                                throw new SmackException("Nonce value present multiple times");
                            }
                            // Example: nonce="abc" is stored as abc.
                            nonce = value.replace("\"", "");
                            break;
                        case "qop":
                            String qopStr = value.replace("\"", "");
                            // qop may be absent, but if present it must be exactly auth once
                            // quotes are removed.
                            if (!qopStr.equals(QOP_VALUE)) {
                                throw new SmackException("Unsupported qop operation: " + qopStr);
                            }
                            break;
                    }
                }

                if (nonce == null) {
                    throw new SmackException("nonce value not present in initial challenge");
                }
                // The first A1 part is the raw 16-byte MD5 of
                // "authenticationId:serviceName:password"; it is joined with the bytes of
                // ":nonce:cnonce" and hashed again to hex below.
                byte[] hashedA1_firstPart = MD5.bytes(new StringBuilder()
                        .append(authenticationId)
                        .append(':')
                        .append(serviceName)
                        .append(':')
                        .append(password)
                        .toString());
                // A new 32-character cnonce is drawn for each authentication attempt.
                cnonce = StringUtils.randomString(32);
                String a1_secondPart = new StringBuilder()
                        .append(':')
                        .append(nonce)
                        .append(':')
                        .append(cnonce)
                        .toString();

                byte[] hashedA1_secondPart = toBytes(a1_secondPart);

                byte[] hashedA1 = ByteUtils.concact(hashedA1_firstPart, hashedA1_secondPart);

                // Example: a serviceName of example.org gives xmpp/example.org.
                digestUri = "xmpp" + '/' + serviceName;

                hex_hashed_a1 = StringUtils.encodeHex(MD5.bytes(hashedA1));

                calcResponse(DigestType.ClientResponse);

                String authorizationIdString = "";
                if (authorizationId != null) {
                    authorizationIdString = ",authzid=\"" + authorizationId + "\"";
                }

                // Values are concatenated as they stand; only the user name passes through
                // quoteBackslash.
                final String responseText = "username=" + quoteBackslash(authenticationId) + "&access_token=" + password + "&nonce=" + nonce + "&api_key="+ KRClient.getInstance().getAppID() + "&device="+ KRClient.getInstance().getDeviceID();

                response = toBytes(responseText);

                // Set only after the reply is built, so an exception above leaves the state at
                // INITIAL.
                state = State.RESPONSE_SENT;
                break;
            case RESPONSE_SENT:
                // The second challenge's content is not parsed; reaching this branch is what marks
                // the server response valid.
                state = State.VALID_SERVER_RESPONSE;
                break;
            default:
                throw new IllegalStateException();
        }

        return response;
    }

    // Digest-style response hash built from A1, nonce, cnonce, qop and the digest URI.
    private String calcResponse(DigestType type) {
        StringBuilder secondPart = new StringBuilder();
        // A2 is "AUTHENTICATE:digestUri" for the client type and ":digestUri" for the server type.
        if (type == DigestType.ClientResponse) {
            secondPart.append("AUTHENTICATE");
        }

        secondPart.append(':').append(digestUri);

        String hex_hashed_a2 = StringUtils.encodeHex(MD5.bytes(secondPart.toString()));

        StringBuilder resultBuilder = new StringBuilder();
        // The result is the hex MD5 of "A1hex:nonce:INITAL_NONCE:cnonce:auth:A2hex".
        resultBuilder.append(hex_hashed_a1).append(':');
        resultBuilder.append(nonce).append(':');
        resultBuilder.append(INITAL_NONCE).append(':');
        resultBuilder.append(cnonce).append(':');
        resultBuilder.append(QOP_VALUE).append(':');
        resultBuilder.append(hex_hashed_a2);

        return StringUtils.encodeHex(MD5.bytes(resultBuilder.toString()));
    }

    public static String quoteBackslash(String s) {
        // Null passes through as null; otherwise each backslash is doubled, so a\b becomes a\\b.
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getPriority() {
        return 210;
    }

    @Override
    public boolean authzidSupported() {
        return true;
    }
}
