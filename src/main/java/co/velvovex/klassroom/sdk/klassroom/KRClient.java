/*
 * Keeps one process-wide client that holds the signed-in session in memory and talks to the server
 * over two channels. The session covers the user, klasses, chats, calls, join requests, products,
 * offers and action keys. Requests go through postAPI or downloadAPI, which add the token, app ID,
 * culture, device ID and time-zone fields and pick the sandbox or regular base URL; the typed
 * wrappers then merge each JSON answer into the maps. connect() posts app.connect, loads the
 * session, starts the product and count requests (and offer requests when enabled), then opens the
 * XMPP stream with the user ID and token. Pushed XMPP messages reach processStanza, which moves
 * them to the main thread, updates the same maps and re-announces them as KREvent values to
 * listeners through the main looper. init must run before any other call, since the device ID,
 * token store and event dispatch all read the Application it saves.
 */
package co.velvovex.klassroom.sdk.klassroom;

import android.app.Application;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.model.KlassroomManager;
import co.velvovex.klassroom.sdk.klassroom.db.KRDBHandler;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCallMemberStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRCallStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRMemberRole;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRReaction;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRServerStatus;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRSubscriptionType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.exception.KRServerException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.listener.KREventListener;
import co.velvovex.klassroom.sdk.klassroom.listener.KRServerListener;
import co.velvovex.klassroom.sdk.klassroom.model.KRCall;
import co.velvovex.klassroom.sdk.klassroom.model.KRChat;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRComment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRJoinRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlasswork;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassworkStudentWork;
import co.velvovex.klassroom.sdk.klassroom.model.KROrgKlassRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRPost;
import co.velvovex.klassroom.sdk.klassroom.model.KRPrimeOffer;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;
import co.velvovex.klassroom.sdk.klassroom.model.KRRequest;
import co.velvovex.klassroom.sdk.klassroom.model.KRSchool;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.sdk.klassroom.xmpp.SASLRoomMechanism;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.parts.Resourcepart;

public class KRClient implements StanzaListener {

    /**
     * Endpoint settings are static and rewritten by initParameters on each init: postAPI and
     * downloadAPI read API_URL and SANDBOX_API_URL, and XMPPConnect reads HOST, the two XMPP ports
     * and XMPP_DOMAIN.
     */
    private static String API_URL;
    private static int PORT_XMPP;
    private static String HOST;
    /**
     * Volatile so that a thread passing getInstance's unlocked null test sees a fully constructed
     * client, which double-checked locking relies on.
     */
    private static volatile KRClient instance = null;
    private static String SANDBOX_API_URL;
    private static int SANDBOX_PORT_XMPP;
    /**
     * Replaced by XMPPConnect whenever no connected stream exists; the anonymous listeners read
     * this field rather than a captured local, so they act on the newest stream.
     */
    private XMPPTCPConnection xmppStream;
    private Application application;
    private boolean authenticated = false;
    /**
     * True after a successful app.connect and false after disconnect(); it tracks the HTTP
     * session, while the XMPP stream's state lives in serverStatus.
     */
    private boolean connected = false;
    /**
     * Overwritten by every getDeviceID call with the stored value; read the ID through
     * getDeviceID, not through this field.
     */
    private String deviceID = null;
    /**
     * In-memory copy of the token kept in KRDBHandler under KRAuthToken; getAuthToken loads it
     * lazily, and setAuthToken and removeToken change both copies together.
     */
    private String authToken;
    /**
     * Re-entry guard for connect(): set before app.connect is posted and cleared on every outcome,
     * including transport failures handled inside postAPI.
     */
    private boolean isConnecting = false;
    private KRUser user;
    /**
     * All session maps are keyed by server ID and handed out live by their getters; logout and
     * destroy swap in new maps, so a reference taken earlier keeps the old contents.
     */
    private HashMap<String, KRUser> users = new HashMap<String, KRUser>();
    private HashMap<String, KRKlass> klasses = new HashMap<String, KRKlass>();
    private HashMap<String, KRChat> chats = new HashMap<String, KRChat>();
    private HashMap<String, KRCall> calls = new HashMap<String, KRCall>();
    private HashMap<String, KRJoinRequest> requests = new HashMap<String, KRJoinRequest>();
    /**
     * Store product IDs listed by app.connect; fetchSubscriptions asks the billing processor about
     * exactly these, and getSubscriptionID scans them.
     */
    private ArrayList<String> products = new ArrayList<String>();
    /**
     * Product ID to KRProduct, written by fetchSubscriptions (from store SKU details) and by
     * fetchProducts (from the server, keeping any SKU details already there).
     */
    private HashMap<String, KRProduct> productObjects = new HashMap<String, KRProduct>();
    private HashMap<String, KRPrimeOffer> offers = new HashMap<String, KRPrimeOffer>();
    /**
     * Action keys made by joining event parts with "."; getCounts and a successful addAction
     * replace the whole list with the server's copy.
     */
    private ArrayList<String> actions = new ArrayList<String>();
    private boolean displayPrime = false;
    private String culture;
    private String env;
    private String appID;
    /**
     * The defaults match the fallbacks app.connect uses when lock_level or lock_level_history is
     * absent: 0 and 7.
     */
    private int lockLevel = 0;
    private int lockLevelHistory = 7;
    /**
     * Plain ArrayLists walked by the dispatch runnables; adding or removing a listener from inside
     * a callback while that walk runs makes the iterator throw ConcurrentModificationException.
     */
    private List<KRServerListener> serverListeners = new ArrayList<KRServerListener>();
    private List<KREventListener> eventListeners = new ArrayList<KREventListener>();
    /**
     * reconnectionFailed counts failed automatic reconnects in reconnectAttempt; once the count
     * reaches maxReconnect (10) automatic reconnection stops. authenticated and connect() reset
     * the counter to 0.
     */
    private int maxReconnect = 10;
    private int reconnectAttempt = 0;
    /**
     * The non-prod branch of initParameters leaves this alone, so outside prod this starting value
     * is used unless the klassroom.server setting replaces it.
     */
    private static String XMPP_DOMAIN = "im.service.example";
    /**
     * Server-side sandbox flag taken from app.connect; isSandbox also needs the persisted
     * klassroom_env flag before any request is routed to the sandbox.
     */
    private boolean sandbox = false;
    /**
     * Last status passed to setServerStatus; it changes on the caller's thread before listeners
     * hear of it on the main thread.
     */
    public KRServerStatus serverStatus = KRServerStatus.disconnected;
    /**
     * Kept so XMPPConnect can detach the previous stream's listener before that stream is closed
     * and replaced.
     */
    private ConnectionListener connectionListener;

    private KRClient() {
        // Refuse to create a second instance, e.g. one made through reflection.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking: the outer test avoids the monitor once the client exists, and the
     * inner one keeps two threads that both saw null from each calling the constructor, whose
     * guard would then throw.
     */
    public static KRClient getInstance() {
        if (instance == null) { // if there is no instance available... create new one
            synchronized (KRClient.class) {
                if (instance == null) {
                    instance = new KRClient();
                }
            }
        }
        return instance;
    }

    protected KRClient readResolve() {
        return getInstance();
    }

    public void setLockLevel(int lockLevel) {
        this.lockLevel = lockLevel;
    }

    public void setLockLevelHistory(int lockLevelHistory) {
        this.lockLevelHistory = lockLevelHistory;
    }

    public int getLockLevel() {
        return lockLevel;
    }

    public int getLockLevelHistory() {
        return lockLevelHistory;
    }

    /**
     * True if any call is started, whatever this user's member status; getCurrentActiveCall also
     * needs the member to be connected.
     */
    public boolean hasActiveCall() {
        for (KRCall krCall : calls.values()) {
            if (krCall.getStatus() == KRCallStatus.started) return true;
        }
        return false;
    }

    /**
     * Returns the first match in HashMap iteration order, which is unspecified, so with two
     * started and connected calls either one may come back; null if none.
     */
    public KRCall getCurrentActiveCall() {
        for (KRCall krCall : calls.values()) {
            if (krCall.getStatus() == KRCallStatus.started && krCall.getMemberStatus() == KRCallMemberStatus.connected) {
                return krCall;
            }
        }
        return null;
    }

    /**
     * Each of these filters builds a new list on every call, so changing the returned list does
     * not touch calls.
     */
    public ArrayList<KRCall> getAllActiveCalls() {
        ArrayList<KRCall> activeCalls = new ArrayList<>();
        for (KRCall krCall : calls.values()) {
            if (krCall.getStatus() == KRCallStatus.started) activeCalls.add(krCall);
        }
        return activeCalls;
    }

    public ArrayList<KRCall> getAllReadyCalls() {
        ArrayList<KRCall> readyCalls = new ArrayList<>();
        for (KRCall krCall : calls.values()) {
            if (krCall.getStatus() == KRCallStatus.ready) readyCalls.add(krCall);
        }
        return readyCalls;
    }

    public ArrayList<KRCall> getAllScheduledCalls() {
        ArrayList<KRCall> scheduledCalls = new ArrayList<>();
        for (KRCall krCall : calls.values()) {
            if (krCall.getStatus() == KRCallStatus.scheduled) scheduledCalls.add(krCall);
        }
        return scheduledCalls;
    }

    /**
     * Stores the Application before anything reads it, normalises culture and env, migrates old
     * keys and then sets endpoints. Example: env " Prod" becomes "prod" and selects the prod
     * endpoints; null becomes "dev", and any value other than prod selects the dev ones.
     */
    public void init(Application application, String appID, String culture, String env) {

        this.application = application;
        this.appID = appID;

        // Culture is trimmed and lower-cased, e.g. "EN " becomes "en"; it is later sent as the
        // culture field of every request.
        if (culture != null) {
            this.culture = culture.trim().toLowerCase();
        } else {
            this.culture = "en";
        }
        if (env != null) {
            this.env = env.trim().toLowerCase();
        } else {
            this.env = "dev";
        }

        // for backward compatibility
        if (KRUtils.getObjectForKey("KRDeviceID") != null) {
            KRDBHandler.getInstance(application.getApplicationContext()).setObjectForKey("KRDeviceID", KRUtils.getObjectForKey("KRDeviceID"));
            // Each old value is copied to KRDBHandler and then deleted from the KRUtils store, so
            // on later starts the null checks skip the move.
            KRUtils.removeObjectForKey("KRDeviceID");
        }
        if (KRUtils.getObjectForKey("KRAuthToken") != null) {
            KRDBHandler.getInstance(application.getApplicationContext()).setObjectForKey("KRAuthToken", KRUtils.getObjectForKey("KRAuthToken"));
            KRUtils.removeObjectForKey("KRAuthToken");
        }

        // initParameters must follow the assignments above: its getDeviceID call reads
        // application, and its env test needs env already set.
        initParameters();
    }

    private void initParameters() {
        // Called for its side effect: on first run it creates and stores the device ID; the return
        // value is not needed here.
        getDeviceID();
        if (env.equalsIgnoreCase("prod")) {
            HOST = "xmpp.service.example";
            API_URL = "https://api.service.example";
            SANDBOX_API_URL = "https://api-sandbox.service.example";
            PORT_XMPP = 143;
            SANDBOX_PORT_XMPP = 110;
            XMPP_DOMAIN = "im.service.example";
        } else {
            HOST = "im-dev.service.example";
            API_URL = "https://api-dev.service.example";
            PORT_XMPP = 5122;
            SANDBOX_API_URL = "https://api-dev-sandbox.service.example";
            SANDBOX_PORT_XMPP = 5102;
        }
        // The setting "klassroom.server" (HOST:HTTP_PORT:XMPP_PORT:XMPP_DOMAIN) points the app at a
        // server on this machine instead of the hosts above.
        String server = System.getProperty("klassroom.server");
        if (server != null) {
            String[] parts = server.split(":");
            HOST = parts[0];
            API_URL = serverURL("", API_URL);
            SANDBOX_API_URL = serverURL("/sandbox", SANDBOX_API_URL);
            // One XMPP port serves both modes here, so isSandbox no longer changes the port
            // XMPPConnect uses.
            PORT_XMPP = SANDBOX_PORT_XMPP = Integer.parseInt(parts[2]);
            XMPP_DOMAIN = parts[3];
        }

        // Clears the persisted sandbox flag on every init, so sandbox routing never survives a
        // restart; startSandbox has to succeed again to turn it back on.
        updateSandbox(false);
    }

    /**
     * With the setting "klassroom.server", http://HOST:HTTP_PORT + path; without it, defaultURL.
     */
    public static String serverURL(String path, String defaultURL) {
        String server = System.getProperty("klassroom.server");
        if (server == null) return defaultURL;
        String[] parts = server.split(":");
        // Only the first two parts are read here, so HOST:HTTP_PORT is enough for this method even
        // though initParameters needs all four.
        return "http://" + parts[0] + ":" + parts[1] + path;
    }

    public XMPPTCPConnection getXmppStream() {
        return xmppStream;
    }

    /**
     * Returns the stored ID if there is one. Otherwise builds "android-" plus
     * Settings.Secure.ANDROID_ID, or plus a random UUID when that is null, and stores it so later
     * calls return the same value. Requires init to have set application.
     */
    public String getDeviceID() {
        deviceID = KRDBHandler.getInstance(application.getApplicationContext()).getObjectForKey("KRDeviceID");
        if (deviceID != null) {
            return deviceID;
        }

        String id = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        String newDeviceID = "android-" + id;
        KRDBHandler.getInstance(application.getApplicationContext()).setObjectForKey("KRDeviceID", newDeviceID);
        return newDeviceID;
    }

    /**
     * Writes the field at once on the calling thread, which may be a Smack or AsyncTask thread,
     * then posts the change to server listeners on the main looper.
     */
    public void setServerStatus(final KRServerStatus status) {
        serverStatus = status;
        triggerServerEvent(status);
    }


    /**
     * Persists the routing flag under klassroom_env; isSandbox reads it back together with the
     * sandbox field.
     */
    public void updateSandbox(boolean value) {

        KRUtils.setFlagForKey("klassroom_env", value);
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public boolean getSandbox() {
        return this.sandbox;
    }

    /**
     * Sandbox routing needs both flags: the sandbox field from app.connect and the persisted
     * klassroom_env flag. Example: sandbox true with the flag false returns false, so requests and
     * the XMPP port use the regular endpoints.
     */
    public boolean isSandbox() {
        if (!sandbox) return false;
        System.out.println(KRUtils.getFlagForKey("klassroom_env",false));
        return KRUtils.getFlagForKey("klassroom_env",false);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Getters here return the live field, not a copy; callers that mutate the map change the
     * client's state directly.
     */
    public HashMap<String, KRJoinRequest> getRequests() {
        return requests;
    }

    public void setRequests(HashMap<String, KRJoinRequest> requests) {
        this.requests = requests;
    }

    public HashMap<String, KRKlass> getKlasses() {
        return klasses;
    }

    public HashMap<String, KRChat> getChats() {
        return chats;
    }

    public void setChats(HashMap<String, KRChat> chats) {
        this.chats = chats;
    }

    public HashMap<String, KRCall> getCalls() {
        return calls;
    }

    public void setCalls(HashMap<String, KRCall> calls) {
        this.calls = calls;
    }


    public void setKlasses(HashMap<String, KRKlass> klasses) {
        this.klasses = klasses;
    }

    public HashMap<String, KRUser> getUsers() {
        return users;
    }

    public void setUsers(HashMap<String, KRUser> users) {
        this.users = users;
    }

    public KRUser getUser() {
        return user;
    }

    public void setUser(KRUser user) {
        this.user = user;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public ArrayList<String> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<String> products) {
        this.products = products;
    }

    public HashMap<String, KRProduct> getProductObjects() {
        return productObjects;
    }

    public void setProductObjects(HashMap<String, KRProduct> productObjects) {
        this.productObjects = productObjects;
    }

    public boolean isDisplayPrime() {
        return displayPrime;
    }

    public void setDisplayPrime(boolean displayPrime) {
        this.displayPrime = displayPrime;
    }

    /**
     * Loads the token from KRDBHandler on first use; while the store has none the field stays null
     * and each call asks the store again.
     */
    public String getAuthToken() {
        if (authToken == null) {
            authToken = KRDBHandler.getInstance(application.getApplicationContext()).getObjectForKey("KRAuthToken");
        }
        return authToken;
    }

    /**
     * Updates memory and the store together; parseData also calls this whenever a response carries
     * a string auth_token.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        KRDBHandler.getInstance(application.getApplicationContext()).setObjectForKey("KRAuthToken", authToken);
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public HashMap<String, KRPrimeOffer> getOffers() {
        return offers;
    }

    public void setOffers(HashMap<String, KRPrimeOffer> offers) {
        this.offers = offers;
    }

    /**
     * Clears both copies, so the next request goes out with a null auth_token until a new one is
     * set.
     */
    public void removeToken() {

        authToken = null;
        KRDBHandler.getInstance(application.getApplicationContext()).removeObjectForKey("KRAuthToken");
    }

    /**
     * Returns true only when a connected stream already exists. Otherwise it builds and starts a
     * new connection in the background and returns false at once; the outcome arrives later
     * through serverStatus and the server listeners. Login happens in the connected callback, with
     * username as the account and authToken as the password.
     */
    public boolean XMPPConnect(final String username, final String authToken) {
        if (xmppStream != null && xmppStream.isConnected()) return true;
        final StrictMode.ThreadPolicy tmpPolicy = StrictMode.getThreadPolicy();
        try {
            setServerStatus(KRServerStatus.connecting);
            // Registers the custom SASL mechanism with Smack's static registry; the builder below
            // enables only X-ROOM-PLATFORM, so login must use it.
            SASLAuthentication.registerSASLMechanism(new SASLRoomMechanism());
            Roster.setRosterLoadedAtLoginDefault(false);
            // setSendPresence(false) means Smack sends no presence at login; goOnline sends it
            // after authentication. TLS is required and the TCP connect gives up after 7000 ms.
            // The port follows isSandbox at the moment of this call.
            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setHost(HOST)
                    .setPort(isSandbox() ? SANDBOX_PORT_XMPP : PORT_XMPP)
                    .setXmppDomain(XMPP_DOMAIN)
                    .setSendPresence(false)
                    .setCompressionEnabled(false)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setConnectTimeout(7000)
                    .allowEmptyOrNullUsernames()
                    .addEnabledSaslMechanism("X-ROOM-PLATFORM");
            // All StrictMode thread checks are relaxed while the connection is set up. The
            // previous policy, saved above, is put back on this thread once setup ends.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            // A stream that is still connecting or reconnecting is closed before it is replaced.
            if (xmppStream != null) {
                // The old stream loses its listener and automatic reconnection before it is
                // closed, so closing it reports no disconnected status and it cannot reconnect
                // behind the new stream.
                xmppStream.removeConnectionListener(connectionListener);
                ReconnectionManager.getInstanceFor(xmppStream).disableAutomaticReconnection();
                xmppStream.disconnect();
            }
            // Building the connection does no network I/O; the connect() call in the task below is
            // what opens the socket.
            xmppStream = new XMPPTCPConnection(builder.build());

            // A new listener for each connect, so the login uses this call's user and token
            // (a sign-in after a sign-out has a new token).
                connectionListener = new ConnectionListener() {
                    // Runs when the TCP and TLS link is up. The device ID becomes the XMPP
                    // resource, so each device of one account is a separate resource. If login
                    // throws, the status goes to disconnected and the stream is closed.
                    @Override
                    public void connected(XMPPConnection connection) {

                        try {
                            if (username == null) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            } else {
                                xmppStream.login(username, authToken, Resourcepart.from(getDeviceID()));
                            }
                        } catch (Exception e) {
                            setServerStatus(KRServerStatus.disconnected);
                            xmppStream.disconnect();
                        }

                    }

                    // Runs after login and after each automatic reconnect. Removing before adding
                    // keeps one registration of this client as stanza listener; the filter accepts
                    // every stanza and processStanza picks out messages. Only then does the status
                    // become connected and the presence go out.
                    @Override
                    public void authenticated(XMPPConnection connection, boolean resumed) {
                        // A successful login ends the failure streak, so the next outage gets the
                        // full 10 attempts again.
                        reconnectAttempt = 0;
                        xmppStream.removeAsyncStanzaListener(KRClient.this);
                        xmppStream.addAsyncStanzaListener(KRClient.this,new StanzaFilter() {
                            @Override
                            public boolean accept(Stanza stanza) {
                                return true;
                            }
                        });
                        setServerStatus(KRServerStatus.connected);
                        goOnline();
                    }

                    @Override
                    public void connectionClosed() {
                        setServerStatus(KRServerStatus.disconnected);
                    }

                    // A clean close and a close on error both report disconnected; only a close on
                    // error lets the ReconnectionManager start its attempts.
                    @Override
                    public void connectionClosedOnError(Exception e) {
                        setServerStatus(KRServerStatus.disconnected);
                    }
                };
            xmppStream.removeConnectionListener(connectionListener);
            xmppStream.addConnectionListener(connectionListener);
            // Automatic reconnection with a fixed 5-second delay; each wait reports reconnecting
            // and each failure disconnected. Example: with maxReconnect 10, the tenth failure
            // makes reconnectAttempt 10, 10 <= 10 holds, and automatic reconnection is disabled
            // for this stream.
            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(xmppStream);
            reconnectionManager.enableAutomaticReconnection();
            reconnectionManager.setFixedDelay(5);
            reconnectionManager.addReconnectionListener(new ReconnectionListener() {
                @Override
                public void reconnectingIn(int seconds) {
                    setServerStatus(KRServerStatus.reconnecting);
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    setServerStatus(KRServerStatus.disconnected);
                    reconnectAttempt++;
                    if (maxReconnect <= reconnectAttempt) {
                        ReconnectionManager.getInstanceFor(xmppStream).disableAutomaticReconnection();
                    }
                }
            });
            // connect() does network I/O, so it runs off the calling thread. A failure is
            // reported as the disconnected status.
            new AsyncTask<Void, Void, Void>() {
                // Runs on AsyncTask's background executor; the StrictMode policy relaxed above is
                // per thread and does not apply here.
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        xmppStream.connect();
                    } catch (Exception e) {
                        setServerStatus(KRServerStatus.disconnected);
                    }
                    return null;
                }
            }.execute();

        } catch (Exception e) {
            // Any exception while configuring reports disconnected; the finally block restores the
            // caller's StrictMode policy in every case.
            setServerStatus(KRServerStatus.disconnected);
        } finally {
            StrictMode.setThreadPolicy(tmpPolicy);
        }
        // Reached on both the started and the failed path, so false does not tell the two apart;
        // watch serverStatus instead.
        return false;
    }

    /**
     * Announces availability with status text online. Needed because presence is off at login; if
     * the stream is not connected the exception is printed and nothing is retried.
     */
    public void goOnline() {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus("online");
        try {
            xmppStream.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {

            e.printStackTrace();
        } catch (InterruptedException e) {

            e.printStackTrace();
        }

    }

    /**
     * Posts user.counts. On success the user's totals come from counts, actions is rebuilt from
     * the answer, and per-klass and per-chat numbers come from count_details through setCounts.
     * The HashMap form of onSuccess is used, so values are the raw JSONObject and JSONArray
     * entries that parseData copied.
     */
    public void getCounts() {

        postAPI("user.counts", null, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap data) {
                user.setCounts((JSONObject) data.get("counts"));

                // Cleared before refilling, so an answer without actions leaves the list empty and
                // hasAction returns false for everything.
                actions.clear();
                if (data.containsKey("actions")) {
                    JSONArray actionsJSON = (JSONArray) data.get("actions");
                    for (int i = 0; i < actionsJSON.length(); i++) {
                        actions.add(actionsJSON.optString(i));
                    }
                }
                if (data.containsKey("count_details")) {
                    JSONObject json = (JSONObject) data.get("count_details");
                    setCounts(json);
                }
            }
        });
    }

    /**
     * Same count_details handling as getCounts, without touching user totals or actions.
     */
    public void getCountsKlasswork() {

        postAPI("user.counts_klasswork", null, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap data) {
                if (data.containsKey("count_details")) {
                    JSONObject json = (JSONObject) data.get("count_details");
                    setCounts(json);
                }
            }
        });
    }

    public void getCountsRequests() {

        postAPI("user.counts_requests", null, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap data) {
                if (data.containsKey("count_details")) {
                    JSONObject json = (JSONObject) data.get("count_details");
                    setCounts(json);
                }
            }
        });
    }

    /**
     * Each key names a map from klass or chat ID to a number. For every key present, every klass
     * in memory (chats for unread_messages) is set with optInt defaulting to 0, so an ID absent
     * from a present map resets to 0, while an absent key leaves that counter alone. IDs not in
     * memory are ignored. Example: unread_posts {"k1":3} with klasses k1 and k2 gives 3 and 0.
     */
    private void setCounts(JSONObject json) {
        // A null object changes nothing and fires no counts_updated event.
        if (json == null) {
            return;
        }
        JSONObject unreadPostsJSON = json.optJSONObject("unread_posts");
        if (unreadPostsJSON != null) {
            // Goes through getInstance(), which is this same object, so it reads the current
            // klasses map.
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setUnreadPosts(unreadPostsJSON.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject unreadCommentsJson = json.optJSONObject("unread_comments");
        if (unreadCommentsJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setUnreadComments(unreadCommentsJson.optInt(krKlass.getId(), 0));
            }
        }

        JSONObject unprocessedCommentsJson = json.optJSONObject("unprocessed_comments");
        if (unprocessedCommentsJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setUnprocessedComments(unprocessedCommentsJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject unprocessedRequestsJson = json.optJSONObject("unprocessed_requests");
        if (unprocessedRequestsJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setUnprocessedRequests(unprocessedRequestsJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject unreadRequestsJson = json.optJSONObject("unread_requests");
        if (unreadRequestsJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setUnreadRequests(unreadRequestsJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject upcomingAppointmentsJson = json.optJSONObject("upcoming_appointments");
        if (upcomingAppointmentsJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setUpcomingAppointments(upcomingAppointmentsJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject pendingAppointmentsJson = json.optJSONObject("pending_appointments");
        if (pendingAppointmentsJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setPendingAppointments(pendingAppointmentsJson.optInt(krKlass.getId(), 0));
            }
        }

        // Only unread_messages is keyed by chat ID; every other key here is keyed by klass ID.
        JSONObject unreadMessagesJson = json.optJSONObject("unread_messages");
        if (unreadMessagesJson != null) {
            for (KRChat krChat : KRClient.getInstance().getChats().values()) {
                krChat.setUnreadMessages(unreadMessagesJson.optInt(krChat.getId(), 0));
            }
        }
        JSONObject doKlassworkJson = json.optJSONObject("do_klasswork");
        if (doKlassworkJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setDoKlasswork(doKlassworkJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject correctKlassworkJson = json.optJSONObject("correct_klasswork");
        if (correctKlassworkJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setCorrectKlasswork(correctKlassworkJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject readKlassworkJson = json.optJSONObject("read_klasswork");
        if (readKlassworkJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setReadKlasswork(readKlassworkJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject draftKlassworkJson = json.optJSONObject("draft_klasswork");
        if (draftKlassworkJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setDraftKlasswork(draftKlassworkJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject scheduledPostsJson = json.optJSONObject("scheduled_posts");
        if (scheduledPostsJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setScheduledPosts(scheduledPostsJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject scheduledKlassworkJson = json.optJSONObject("scheduled_klasswork");
        if (scheduledKlassworkJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setScheduledKlasswork(scheduledKlassworkJson.optInt(krKlass.getId(), 0));
            }
        }
        JSONObject unreadKlassworkCommentsJson = json.optJSONObject("unread_klasswork_comments");
        if (unreadKlassworkCommentsJson != null) {
            for (KRKlass krKlass : KRClient.getInstance().getKlasses().values()) {
                krKlass.setUnreadKlassworkComments(unreadKlassworkCommentsJson.optInt(krKlass.getId(), 0));
            }
        }
        // Fired for every non-null object, even when no key matched, so listeners refresh after
        // each counts answer.
        triggerEvent(KREvent.counts_updated);
    }

    /**
     * These totals add up the per-klass numbers last set by setCounts or bumped by processStanza
     * and send no request. Example: klasses with 2 and 5 unread comments give 7.
     */
    public int countUnreadComments() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getUnreadComments();
        }
        return count;
    }

    public int countUnprocessedComments() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getUnprocessedComments();
        }
        return count;
    }

    public int countUnreadPosts() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getUnreadPosts();
        }
        return count;
    }

    public int countUnprocessedRequests() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getUnprocessedRequests();
        }
        return count;
    }

    public int countUnreadRequests() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getUnreadRequests();
        }
        return count;
    }

    public int countPendingAppointments() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getPendingAppointments();
        }
        return count;
    }

    /**
     * Sums over chats, not klasses, because unread messages are stored on each KRChat.
     */
    public int countUnreadMessages() {

        int count = 0;
        for (KRChat krChat : getChats().values()) {
            count += krChat.getUnreadMessages();
        }
        return count;
    }

    /**
     * Counts offers whose viewed flag is false rather than summing a stored number.
     */
    public int countNewOffers() {

        int count = 0;
        for (KRPrimeOffer primeOffer : getOffers().values()) {
            if (!primeOffer.isViewed()) count++;
        }
        return count;
    }

    public int countUnreadKlassworkComments() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getUnreadKlassworkComments();
        }
        return count;
    }

    public int countDoKlasswork() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getDoKlasswork();
        }
        return count;
    }

    public int countReadKlasswork() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getReadKlasswork();
        }
        return count;
    }

    public int countCorrectKlasswork() {

        int count = 0;
        for (KRKlass krKlass : getKlasses().values()) {
            count += krKlass.getCorrectKlasswork();
        }
        return count;
    }

    /**
     * Marks the session disconnected and notifies listeners first, then closes the stream on a
     * background thread because disconnect() does network I/O. The connection listener then
     * reports disconnected; the stream object is kept, and a later XMPPConnect replaces it.
     */
    public void disconnect() {
        setConnected(false);
        triggerEvent(KREvent.app_disconnect);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (xmppStream != null) xmppStream.disconnect();
                return null;
            }
        }.execute();

    }

    /**
     * The persisted flag is set only after the server confirms, so the start request itself goes
     * to the regular URL; a failure clears the flag.
     */
    public void startSandbox(final KRApiHandler handler) {
        postAPI("app.start_sandbox", null, new KRApiHandler() {
            @Override
            public void onSuccess() {
                updateSandbox(true);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                updateSandbox(false);
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * The flag is cleared before posting, so isSandbox is false and the stop request goes to the
     * regular API_URL, not the sandbox one.
     */
    public void stopSandbox(final KRApiHandler handler) {
        updateSandbox(false);
        postAPI("app.stop_sandbox", null, new KRApiHandler() {
            @Override
            public void onSuccess() {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * As in stopSandbox the flag is cleared first, so this request also uses the regular URL;
     * klass_deleted fires with no klass ID in its data.
     */
    public void deleteSandbox(final KRApiHandler handler) {
        updateSandbox(false);
        postAPI("app.delete_sandbox", null, new KRApiHandler() {
            @Override
            public void onSuccess() {

                getInstance().triggerEvent(KREvent.klass_deleted);

                if (handler != null) handler.onSuccess();

            }
            @Override
            public void onError(KRException ex) {

                getInstance().triggerEvent(KREvent.klass_deleted);

                if (handler != null) handler.onSuccess();

            }
        });
    }

    /**
     * Clears the session only after the server accepts auth.logout; on error the token and maps
     * stay and only the handler hears of it. offers, productObjects, actions and the lock levels
     * are not reset here.
     */
    public void logout(final KRApiHandler handler) {
        postAPI("auth.logout", null, new KRApiHandler() {
            @Override
            public void onSuccess() {
                removeToken();
                user = null;
                users = new HashMap<>();
                klasses = new HashMap<>();
                requests = new HashMap<>();
                chats = new HashMap<>();
                products = new ArrayList<>();
                calls = new HashMap<>();
                setAuthenticated(false);

                // stopSandbox is sent only when both sandbox conditions still hold.
                if (isSandbox()) {
                    stopSandbox(null);
                }
                // The stream is closed before the caller's handler runs.
                disconnect();
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });

    }


    /**
     * Same reset as logout, without the sandbox stop, after the server confirms user.destroy.
     */
    public void destroy(final KRApiHandler handler) {
        postAPI("user.destroy", null, new KRApiHandler() {
            @Override
            public void onSuccess() {
                removeToken();
                user = null;
                users = new HashMap<>();
                klasses = new HashMap<>();
                requests = new HashMap<>();
                chats = new HashMap<>();
                calls = new HashMap<>();
                products = new ArrayList<>();
                setAuthenticated(false);
                disconnect();
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Posts app.connect and loads the session from its answer. A call made while another is
     * pending returns at once without calling its handler. The handler gets onSuccess only when
     * the session has a user; without one, isConnecting is cleared and the handler hears nothing.
     */
    public void connect(final KRApiHandler handler) {

        if (!isConnecting) {
            isConnecting = true;
        } else {
            return;
        }
        // A fresh connect starts with a full reconnect budget for the XMPP stream it will open.
        reconnectAttempt = 0;
        postAPI("app.connect", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                setConnected(true);
                // Recreates maps left null through setUsers or setKlasses.
                if (users == null) {
                    users = new HashMap<String, KRUser>();
                }
                if (klasses == null) {
                    klasses = new HashMap<String, KRKlass>();
                }
                // An existing user object is rebuilt in place rather than replaced, so references
                // held elsewhere stay current.
                if (data.has("self")) {
                    if (getInstance().getUser() == null) {
                        getInstance().setUser(new KRUser(data.optJSONObject("self")));
                    } else {
                        getInstance().getUser().build(data.optJSONObject("self"));
                    }
                }

                // Here auth_token is read as a boolean; parseData does not treat it as a token,
                // because it only stores string values under that key.
                setAuthenticated(data.optBoolean("auth_token", false));
                if (data.has("users")) {
                    KRUser.insertOrUpdateAll(data.optJSONObject("users"));
                }

                // Only set when present, so an answer without sandbox keeps the previous value.
                if (data.has("sandbox")) {
                    sandbox = data.optBoolean("sandbox");
                }
                if (data.has("klasses")) {
                    KRKlass.insertOrUpdateAll(data.optJSONObject("klasses"));
                }
                if (data.has("chats")) {
                    KRChat.insertOrUpdateAll(data.optJSONObject("chats"));
                }
                if (data.has("calls")) {
                    KRCall.insertOrUpdateAll(data.optJSONObject("calls"));
                }

                // Missing keys fall back to false, 0 and 7.
                getInstance().setDisplayPrime(data.optBoolean("display_prime", false));
                getInstance().setLockLevel(data.optInt("lock_level", 0));
                getInstance().setLockLevelHistory(data.optInt("lock_level_history", 7));

                // Rebuilt before fetchProduct runs, because fetchSubscriptions reads this list to
                // ask the billing processor.
                products.clear();
                if (data.has("products")) {
                    for (int i = 0; i < data.optJSONArray("products").length(); i++) {
                        products.add(data.optJSONArray("products").optString(i));
                    }
                }

                fetchProduct();

                // Counts, offers and the XMPP stream are started without waiting for each other;
                // each lands later through its own callback.
                getCounts();
                // Offers are fetched only when display_prime was true and a user exists, using the
                // user's country.
                if (displayPrime && getUser() != null) {
                    getOffers(getInstance().getUser().getCountry(), null);
                }

                if (getUser() != null) {
                    // XMPPConnect returns before the stream is up, so app_connect and the handler
                    // fire while serverStatus may still be connecting.
                    XMPPConnect(getUser().getId(), getAuthToken());
                    isConnecting = false;
                    getInstance().triggerEvent(KREvent.app_connect);
                    if (handler != null) handler.onSuccess();
                }else{

                    isConnecting = false;
                }
            }

            @Override
            public void onError(KRException ex) {
                // Clearing the guard on error lets the caller retry connect() at once.
                isConnecting = false;
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Both requests run at the same time and both write productObjects. If the server answers
     * first, the later store result replaces the entry with a store-only KRProduct; if the store
     * answers first, fetchProducts keeps its SKU details on the server's KRProduct.
     */
    private void fetchProduct() {
        fetchSubscriptions(true,null);
        fetchProducts(null);
    }

    /**
     * Asks the billing processor for subscription details of every ID in products and turns each
     * into a KRProduct keyed by product ID, with the ID doubling as name. On error the failure
     * goes to Crashlytics, the handler gets a localized error and, when hasAlert is true, a dialog
     * is shown.
     */
    public void fetchSubscriptions(final boolean hasAlert,final KRApiHandler handler){

        KlassroomManager.getInstance().getBillingProcessor().getSubscriptionsListingDetailsAsync(products, new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> products) {

                // The parameter shadows the products field; this loop walks the store's answer,
                // not the ID list.
                for (SkuDetails skuDetails : products) {

                    KRProduct  krProduct =  new KRProduct();
                    krProduct.setId(skuDetails.productId);
                    krProduct.setName(skuDetails.productId);
                    krProduct.setTitle(skuDetails.title);
                    krProduct.setPrice(skuDetails.priceValue);
                    krProduct.setLocalizedPrice(skuDetails.priceText);
                    krProduct.setCurrency(skuDetails.currency);
                    krProduct.setSkuDetails(skuDetails);
                    productObjects.put(skuDetails.productId,krProduct);
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onSkuDetailsError(String error) {
                FirebaseCrashlytics.getInstance().recordException(new KRException(error+"fetchSubscriptions 1162"));
                // The handler receives the localized purchase_not_available text; the store's own
                // error text only goes to Crashlytics.
                if (handler != null) handler.onError(new KRException(application.getApplicationContext().getString(R.string.purchase_not_available)));
                if(hasAlert){
                    MessageDialog.showAlertMsg(application.getApplicationContext(), application.getApplicationContext().getString(R.string.str_title_error), application.getApplicationContext().getString(R.string.purchase_not_available), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Each key under products is a product ID mapped to the server's description. When the store
     * already supplied SkuDetails for that ID they are moved onto the new object. A missing or
     * empty products object reports "Empty products" even though the request succeeded.
     */
    public void fetchProducts(final KRApiHandler handler) {
        postAPI("user.products", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject productsObject = data.optJSONObject("products");
                if (productsObject != null && productsObject.names() != null) {
                    for (int i = 0; i < productsObject.names().length(); i++) {
                        String productID = productsObject.names().optString(i);
                        KRProduct krProduct = new KRProduct(productsObject.optJSONObject(productID));
                        if(productObjects.containsKey(productID) && productObjects.get(productID).getSkuDetails() != null){
                            krProduct.setSkuDetails(productObjects.get(productID).getSkuDetails());
                        }
                        productObjects.put(productID, krProduct);
                    }
                    if (handler != null) handler.onSuccess();
                } else {
                    if (handler != null) handler.onError(new KRException("Empty products"));
                }
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Passes the country_code string to the handler; the request sends only the common fields.
     */
    public void country(final KRApiHandler<String> handler) {

        postAPI("app.country", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                String countryCode = data.optString("country_code");
                if (handler != null) handler.onSuccess(countryCode);
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Drops the klass and every chat and call whose klass ID matches, ignoring case. IDs are
     * gathered first and removed afterwards, since removing from a HashMap while iterating its
     * values would throw ConcurrentModificationException.
     */
    public void removeKlass(String klassID) {

        getKlasses().remove(klassID);

        ArrayList<String> ids = new ArrayList<String>();
        for (KRChat krChat : getChats().values()) {
            if (krChat.getKlassID().equalsIgnoreCase(klassID)) ids.add(krChat.getId());
        }
        for (String idChat : ids) {
            getChats().remove(idChat);
        }
        // The list is emptied before reuse, so chat IDs are not looked up in calls.
        ids.clear();
        for (KRCall krCall : getCalls().values()) {
            if (krCall.getKlassID().equalsIgnoreCase(klassID)) ids.add(krCall.getId());
        }
        for (String idCall : ids) {
            getCalls().remove(idCall);
        }
    }

    public void removeOffer(String offerID) {

        getOffers().remove(offerID);
    }

    /**
     * A null token returns without a request and without calling the handler. platform is fixed to
     * android, and kVersion is sent only when given.
     */
    public void addNotificationToken(String notificationToken, String model, String kVersion, final KRApiHandler handler) {
        if (notificationToken == null) return;
        RequestParams params = new RequestParams();
        params.put("notification_token", notificationToken);
        params.put("platform", "android");
        params.put("model", model);
        if (kVersion != null) {

            params.put("kVersion", kVersion);
        }
        postAPI("app.add_notification", params, new KRApiHandler() {
            @Override
            public void onSuccess() {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * params travels as its JSON text in a single form field next to type.
     */
    public void sendForm(String type, JSONObject params, final KRApiHandler handler) {

        RequestParams postParam = new RequestParams();
        postParam.put("type", type);
        postParam.put("params", params.toString());
        postAPI("app.send_form", postParam, new KRApiHandler() {
            @Override
            public void onSuccess() {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });

    }

    /**
     * Copies the array into a list and defers to the list overload.
     */
    public void addAction(final String[] event, final int remind, final KRApiHandler handler) {

        ArrayList<String> e = new ArrayList<String>();
        e.addAll(Arrays.asList(event));
        addAction(e, remind, handler);
    }

    /**
     * Joins the parts with ".", e.g. ["post", "create"] becomes post.create. The key is added
     * locally before the request, so hasAction is true at once; on success the list is replaced by
     * the server's, and on error the local entry stays.
     */
    public void addAction(final ArrayList<String> event, final int remind, final KRApiHandler handler) {

        String s = StringUtils.join(event, ".");


        RequestParams params = new RequestParams();
        params.put("event", s);
        // remind is sent only when positive; 0 or less omits it.
        if (remind > 0) params.put("remind", remind);


        actions.add(s);

        postAPI("user.add_action", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                actions.clear();
                if (data.has("actions")) {
                    for (int i = 0; i < data.optJSONArray("actions").length(); i++) {
                        actions.add(data.optJSONArray("actions").optString(i));
                    }
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * True when the joined key matches any stored action ignoring case, e.g. ["Post", "Create"]
     * matches post.create.
     */
    public boolean hasAction(String[] event) {

        String s = StringUtils.join(event, ".");
        for (String action : actions) {
            if (action.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    public boolean hasAction(ArrayList<String> eventArray) {

        String s = StringUtils.join(eventArray, ".");
        for (String action : actions) {
            if (action.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    /**
     * A null zip or country returns without any callback. Entries become KRSchool objects; a
     * missing schools array gives the handler an empty list.
     */
    public void searchSchool(String zip, String countryID, final KRApiHandler handler) {

        if (zip == null || countryID == null) return;

        RequestParams params = new RequestParams();
        params.put("zip", zip);
        params.put("countryID", countryID);
        postAPI("app.search_schools", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {

                ArrayList<KRSchool> schools = new ArrayList<KRSchool>();
                if (data.has("schools")) {
                    JSONArray newSchools = data.optJSONArray("schools");
                    if (newSchools != null) {
                        for (int i = 0; i < newSchools.length(); i++) {
                            schools.add(new KRSchool(newSchools.optJSONObject(i)));
                        }
                    }
                }
                if (handler != null) handler.onSuccess(schools);
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Returns the first product ID, in products order, that contains .month. or .year.; e.g.
     * klass.month.1.plus counts as monthly. Returns null when none matches.
     */
    public String getSubscriptionID(boolean monthly) {

        for (String s : getProducts()) {
            if (monthly && s.contains(".month.")) return s;
            if (!monthly && s.contains(".year.")) return s;
        }
        return null;
    }

    /**
     * Returns null for an ID that neither fetch has stored.
     */
    public KRProduct getProduct(String ID) {

        return productObjects.get(ID);
    }

    /**
     * duration true selects monthly, false yearly. The ID is built from parts, with dev. inserted
     * when env is dev: env dev, family, monthly gives klass.dev.month.1.family; env prod, prime,
     * yearly gives klass.year.1. A type not listed, or null, returns null.
     */
    public String getProduct(KRSubscriptionType type, boolean duration) {

        if (duration) {
            if (type == KRSubscriptionType.family)
                return "klass." + (env.toLowerCase().equalsIgnoreCase("dev") ? "dev." : "") + "month.1.family";
            else if (type == KRSubscriptionType.plus)
                return "klass." + (env.toLowerCase().equalsIgnoreCase("dev") ? "dev." : "") + "month.1.plus";
            else if (type == KRSubscriptionType.prime)
                return "klass." + (env.toLowerCase().equalsIgnoreCase("dev") ? "dev." : "") + "month.1";
        } else {
            if (type == KRSubscriptionType.family)
                return "klass." + (env.toLowerCase().equalsIgnoreCase("dev") ? "dev." : "") + "year.1.family";
            else if (type == KRSubscriptionType.plus)
                return "klass." + (env.toLowerCase().equalsIgnoreCase("dev") ? "dev." : "") + "year.1.plus";
            else if (type == KRSubscriptionType.prime)
                return "klass." + (env.toLowerCase().equalsIgnoreCase("dev") ? "dev." : "") + "year.1";

        }
        return null;
    }

    /**
     * Sends the purchase tokens as JSON text and merges the returned subscriptions into the user's
     * map: an ID already there is rebuilt in place, a new one is inserted. A KRSubscription is
     * built for each entry only to learn its ID. Needs a user in memory.
     */
    public void verifyReceipt(JSONObject token, final KRApiHandler handler) {

        RequestParams params = new RequestParams();
        params.put("tokens", token.toString());
        params.put("platform", "android");
        postAPI("app.validate_subscription_android", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {

                if (data.has("subscriptions")) {
                    for (int i = 0; i < data.optJSONArray("subscriptions").length(); i++) {
                        KRSubscription krSubscription = new KRSubscription(data.optJSONArray("subscriptions").optJSONObject(i));
                        if (user.getSubscriptions().containsKey(krSubscription.getId())) {
                            user.getSubscriptions().get(krSubscription.getId()).build(data.optJSONArray("subscriptions").optJSONObject(i));
                        } else {
                            user.getSubscriptions().put(krSubscription.getId(), krSubscription);
                        }
                    }
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Merges users and klasses, then passes the whole answer to setCounts, so count maps are read
     * from the top level of this answer rather than from count_details.
     */
    public void getKlasses(final KRApiHandler handler) {
        postAPI("klass.list", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data.has("users")) {
                    KRUser.insertOrUpdateAll(data.optJSONObject("users"));
                }

                if (data.has("klasses")) {
                    KRKlass.insertOrUpdateAll(data.optJSONObject("klasses"));
                }
                setCounts(data);
                if (data.has("new_offers")) {
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Merges chats and reads top-level count maps the same way as getKlasses.
     */
    public void getChats(final KRApiHandler handler) {
        postAPI("chat.list", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data.has("chats")) {
                    KRChat.insertOrUpdateAll(data.optJSONObject("chats"));
                }
                setCounts(data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Merges calls only; counts are left as they are.
     */
    public void getCalls(final KRApiHandler handler) {
        postAPI("call.list", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data.has("calls")) {
                    KRCall.insertOrUpdateAll(data.optJSONObject("calls"));
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Merges the active offers for the given country; countNewOffers then counts the unviewed
     * ones.
     */
    public void getOffers(String countryID, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("countryID", countryID);
        postAPI("prime_offer.active", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data.has("offers")) {
                    KRPrimeOffer.insertOrUpdateAll(data.optJSONObject("offers"));
                }
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * Stores the new token when auth_token is present; the handler succeeds even when it is
     * absent. postAPI uses this on expired_token before resending. parseData has already stored a
     * string token by the time this runs.
     */
    public void renewToken(final KRApiHandler handler) {

        postAPI("auth.renew_token", null, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {
                try {
                    if (data.containsKey("auth_token")) {
                        setAuthToken((String) data.get("auth_token"));
                    }
                    if (handler != null) handler.onSuccess();
                } catch (Exception e) {
                    if (handler != null) handler.onError(new KRException(e.getMessage()));
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * The token is handed to the handler, not stored; parseData only stores the auth_token key.
     */
    public void webToken(final KRApiHandler<String> handler) {
        postAPI("auth.web_token", null, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {

                try {
                    // Without a "token" in the response the handler gets an error.
                    if (data.containsKey("token") && handler != null)
                        handler.onSuccess((String) data.get("token"));
                    else if (handler != null)
                        handler.onError(new KRException("Empty token"));
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(KRException ex) {
                if (handler != null) handler.onError(ex);
            }
        });
    }

    /**
     * When requests is present the whole map is replaced: plain and org requests go into one map
     * keyed by ID, entries that are not JSON objects are skipped, and the user's request count is
     * set to the map size. Without requests the map is kept as is.
     */
    public void getUserRequests(final KRApiHandler handler) {
        postAPI("join_request.list", null, new KRApiHandler() {

            @Override
            public void onSuccess(HashMap data) {

                if (data.containsKey("requests")) {
                    setRequests(new HashMap<String, KRJoinRequest>());
                    JSONArray joinRequests = (JSONArray) data.get("requests");
                    for (int i = 0; i < joinRequests.length(); i++) {
                        try {

                            JSONObject obj = joinRequests.getJSONObject(i);
                            KRJoinRequest krJoinRequest = new KRJoinRequest(obj);
                            getRequests().put(krJoinRequest.getId(), krJoinRequest);
                        } catch (JSONException e1) {

                        }
                    }

                    // org_requests is read whenever requests is present; when a plain and an org
                    // request share an ID, the org request stays in the map.
                    joinRequests = (JSONArray) data.get("org_requests");
                    for (int i = 0; i < joinRequests.length(); i++) {
                        try {

                            JSONObject obj = joinRequests.getJSONObject(i);
                            KRJoinRequest krJoinRequest = new KROrgKlassRequest(obj);
                            getRequests().put(krJoinRequest.getId(), krJoinRequest);
                        } catch (JSONException e1) {

                        }
                    }

                    KRClient.getInstance().getUser().setRequestCount(getRequests().size());
                    KRClient.getInstance().triggerEvent(KREvent.counts_updated);
                }

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException ex) {

                if (handler != null) handler.onError(ex);
            }
        });
    }


    /**
     * Every request carries auth_token, app_id, culture, device, version 6.1 and the device time
     * zone. With sandbox routing the method is appended to SANDBOX_API_URL; otherwise a method
     * starting with http is used as the full URL and anything else is appended to API_URL. The
     * handler then gets either the success callbacks or onError, followed by onFinally.
     */
    public void postAPI(final String method, RequestParams params, final KRApiHandler handler) {

        if (params == null) params = new RequestParams();

        // A final copy is needed because the expired_token retry captures it; the retry reuses
        // these params with only auth_token replaced.
        final RequestParams finalParams = params;

        finalParams.put("auth_token", getAuthToken());
        finalParams.put("app_id", getAppID());
        finalParams.put("culture", getCulture());
        finalParams.put("device", getDeviceID());
        finalParams.put("version", 6.1);
      Calendar  calendar= Calendar.getInstance();
        // gmt_offset is minutes with the sign flipped: for UTC+1 during summer time, 3,600,000 +
        // 3,600,000 ms gives 7,200,000 and so -120; for UTC-5 with no summer time it gives 300.
        int offsetInMillis = calendar.get(Calendar.ZONE_OFFSET) +
                calendar.get(Calendar.DST_OFFSET);
        int gmt_offset = -offsetInMillis / 60000;
        finalParams.put("tz", calendar.getTimeZone().getID());
        // dst tells whether the zone uses daylight time at all, not whether it is in effect now;
        // DST_OFFSET above covers the current state.
        finalParams.put("dst", calendar.getTimeZone().useDaylightTime());
        System.out.println(calendar.getTimeZone().getID());
        finalParams.put("gmt_offset", gmt_offset);

        String url;

        // In sandbox mode the method is always appended to SANDBOX_API_URL; the full-URL form is
        // only honoured in regular mode.
        if (isSandbox()) {
            url = SANDBOX_API_URL + "/" + method;
        } else {
            if (method.startsWith("http")) {
                url = method;
            } else {
                url = API_URL + "/" + method;
            }
        }
        // A new client per request: HTTP on port 80 and HTTPS on 443, up to 7 retries spaced 2000
        // ms, a 40 s connect timeout and a 400 s response timeout, with gzip responses accepted.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(7, 2000);
        client.setConnectTimeout(40000);
        client.setResponseTimeout(400000);
        client.addHeader("Accept-Encoding", "gzip");
        client.post(url, params,  new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                // Cleared here because connect() relies on this flag, so a transport failure
                // never leaves every later connect() returning at once.
                isConnecting = false;
                // Every transport failure builds the exception with 500, whatever statusCode was.
                // Server listeners are told directly, on the thread running this callback, before
                // the handler's onError and onFinally.
                KRServerException exception = new KRServerException(e.getMessage(), 500);
                for (KRServerListener l : serverListeners) {

                    l.onServerConnectionError(exception);
                }
                if (handler != null) {
                    handler.onError(exception);
                    handler.onFinally();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // Same handling for failures whose body parsed as JSON; the errorResponse body is
                // not passed on.
                isConnecting = false;
                KRServerException exception = new KRServerException(e.getMessage(), 500);
                for (KRServerListener l : serverListeners) {

                    l.onServerConnectionError(exception);
                }
                if (handler != null) {
                    handler.onError(exception);
                    handler.onFinally();
                }
            }

            // A body with ok true goes to the success callbacks. With ok false: a 401 in sandbox
            // mode ends with a generic error, and a 401 otherwise drops the stored token and
            // carries on. An expired_token error renews the token and resends; any other error
            // becomes a KRException with the server's message and errco. A body missing ok, errco,
            // error or message throws JSONException, reported through the generic catch.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getBoolean("ok") == false) {
                        if (response.getInt("errco") == 401) {
                            if (isSandbox()) {

                                if (handler != null) {
                                    handler.onError(new KRException("Error"));
                                    handler.onFinally();
                                }
                                return;

                            } else {

                                // After a 401 outside sandbox the stored token is gone, so later
                                // requests go out without one until a new token is set.
                                removeToken();
                            }
                        }
                        if ("expired_token".equalsIgnoreCase(response.getString("error"))) {
                            renewToken(new KRApiHandler() {

                                @Override
                                public void onSuccess() {
                                    finalParams.put("auth_token", getAuthToken());
                                    // The retry goes through postAPI again with the same method,
                                    // params and handler, so the handler sees the retried
                                    // request's outcome as if it were the first.
                                    postAPI(method, finalParams, handler);
                                }

                                @Override
                                public void onError(KRException ex) {
                                    if (handler != null) {
                                        handler.onError(ex);
                                        handler.onFinally();
                                    }
                                }
                            });
                        } else {
                            // Carries the server's errco into the exception, which the KRException
                            // catch below hands to the handler.
                            throw new KRException(response.getString("message"), response.getInt("errco"));
                        }
                    } else {
                        if (handler != null) {
                            // Success reaches the handler four times, in this order: the HashMap
                            // form (parseData also stores any string auth_token), the raw
                            // JSONObject, the no-argument form and onFinally; each KRApiHandler
                            // overrides the form it needs. If one of them throws, the rest are
                            // skipped and the same handler gets onError and onFinally through the
                            // catches below.
                            handler.onSuccess(parseData(response));
                            handler.onSuccess(response);
                            handler.onSuccess();
                            handler.onFinally();

                        }
                    }
                } catch (KRException e) {
                    if (handler != null) {

                        handler.onError(e);
                        handler.onFinally();
                    }
                } catch (Exception e) {
                    if (handler != null) {

                        handler.onError(new KRException(e.getMessage()));
                        handler.onFinally();
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Progress is forwarded as the library reports it.
                if (handler != null) {

                    handler.onProgress(bytesWritten, totalSize);
                }
            }
        });

    }

    /**
     * Builds the same common fields and URL as postAPI but expects a binary body. The file name
     * comes from the Attachment-Name header, matched ignoring case, with the last such header
     * winning; a missing name or body is reported as an error. Failures here do not notify server
     * listeners or touch isConnecting, and there is no token renewal.
     */
    public void downloadAPI(String method, RequestParams params, final KRApiHandler<KRFile> handler) {
        if (params == null) params = new RequestParams();
        params.put("auth_token", getAuthToken());
        params.put("app_id", getAppID());
        params.put("culture", getCulture());
        params.put("device", getDeviceID());
        params.put("version", 6.1);
        Calendar  calendar= Calendar.getInstance();
        int offsetInMillis = calendar.get(Calendar.ZONE_OFFSET) +
                calendar.get(Calendar.DST_OFFSET);
        int gmt_offset = -offsetInMillis / 60000;
        params.put("tz", calendar.getTimeZone().getID());
        params.put("dst", calendar.getTimeZone().useDaylightTime());
        System.out.println(calendar.getTimeZone().getID());
        params.put("gmt_offset", gmt_offset);

        if (isSandbox()) {
            method = SANDBOX_API_URL + "/" + method;
        } else {
            if (!method.startsWith("http")) {
                method = API_URL + "/" + method;
            }
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setMaxRetriesAndTimeout(7, 2000);
        client.setConnectTimeout(40000);
        client.setResponseTimeout(400000);
        client.addHeader("Accept-Encoding", "gzip");

        // The allowed content types are regular expressions; .* accepts any type, so only the
        // header and body checks below can reject a response.
        String[] allowedTypes = new String[]{".*"};
        client.post(method, params, new BinaryHttpResponseHandler(allowedTypes) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                String fileName = null;
                for (Header h : headers) {
                    if (h.getName().equalsIgnoreCase("Attachment-Name"))
                        fileName = h.getValue();
                }
                if (fileName == null || binaryData == null) {
                    if (handler != null) {
                        handler.onError(new KRException("Error"));
                        handler.onFinally();
                    }
                    return;
                }
                KRFile file = new KRFile();
                file.setData(binaryData);
                file.setFileName(fileName);
                if (handler != null) {
                    handler.onSuccess(file);
                    handler.onFinally();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                if (handler != null) {
                    handler.onError(new KRException(error.getMessage()));
                    handler.onFinally();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                if (handler != null) {

                    handler.onProgress(bytesWritten, totalSize);
                }
            }
        });

    }

    /**
     * Listeners stay referenced by this singleton until removed.
     */
    public void addServerListener(KRServerListener listener) {
        this.serverListeners.add(listener);
    }

    public void removeServerListener(KRServerListener listener) {
        this.serverListeners.remove(listener);
    }

    /**
     * Sends the event with an empty data map, so listeners find no keys in it.
     */
    public void triggerEvent(KREvent event) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        triggerEvent(event, data);
    }

    /**
     * Posts to the main looper even when already on it, so listeners run after the current work
     * ends. The data map is passed by reference and read when the runnable runs. Requires
     * application to be set.
     */
    public void triggerEvent(final KREvent event, final HashMap<String, Object> data) {
        Handler handler = new Handler(getApplication().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (KREventListener listener : eventListeners) {
                    listener.onKREvent(event, data);
                }
            }
        });
    }

    /**
     * The status is captured when posted, and listeners get changes posted from one thread in
     * posting order.
     */
    public void triggerServerEvent(final KRServerStatus status) {
        Handler handler = new Handler(getApplication().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (KRServerListener listener : serverListeners) {
                    listener.onServerStatusChange(status);
                }
            }
        });

    }

    public void addEventListener(KREventListener listener) {
        this.eventListeners.add(listener);
    }

    public void removeEventListener(KREventListener listener) {
        this.eventListeners.remove(listener);
    }

    /**
     * Copies the top-level keys of the response into a map. If one of the keys is a string
     * "auth_token", it is saved through setAuthToken on the way, so any successful response can replace the stored
     * token.
     */
    private HashMap parseData(JSONObject response) {

        HashMap<String, Object> map = new HashMap<>();
        if (response != null) {
            Iterator<String> iterator = response.keys();
            while (iterator.hasNext()) {
                try {
                    String key = iterator.next();
                    // Example: app.connect answers with auth_token read as a boolean, so it is
                    // copied into the map but not stored as a token; renew_token answers with a
                    // string, which is stored.
                    if(key.equalsIgnoreCase("auth_token") && response.get(key) instanceof String){
                        setAuthToken(response.getString("auth_token"));
                    }
                    // A key whose value cannot be read is skipped; the rest of the map is still
                    // built.
                    map.put(key, response.get(key));
                } catch (JSONException e) {
                }
            }
        }

        return map;
    }

    /**
     * Called on Smack's async listener thread; the stanza is handed to the main thread, where the
     * API callbacks change the same maps. Only Message stanzas whose body
     * is JSON with an "event" naming a KREvent are handled. Any exception, such as an unknown
     * event name or an ID not in memory, is printed and that stanza is dropped.
     */
    @Override
    public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
        // Off the main thread the stanza is posted to the main looper and handled by this same
        // method there, where the check passes. Exceptions on that second pass are swallowed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final Stanza stanza = packet;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        processStanza(stanza);
                    } catch (Exception e) {
                    }
                }
            });
            return;
        }

        // Presence and IQ stanzas also arrive, since the filter accepts everything, and are
        // ignored.
        if (packet instanceof Message) {

            Message krPacket = (Message) packet;

            try {
                JSONObject data = new JSONObject(krPacket.getBody());
                // valueOf needs the exact enum name, case included.
                KREvent event = KREvent.valueOf(data.getString("event"));
                // Cases that do not fill hash pass it to listeners empty.
                HashMap<String, Object> hash = new HashMap<>();

                // Event names without a case below update nothing and fire no event.
                switch (event) {

                    // Merges any users sent along, then inserts or updates the klass by its id; a
                    // malformed klass object is skipped but klass_edited still fires.
                    case klass_edited: {
                        if (data.has("users"))
                            KRUser.insertOrUpdateAll(data.getJSONObject("users"), false);
                        if (data.has("klass")) {
                            String klassID = data.getJSONObject("klass").getString("id");
                            KRKlass krKlass = KRClient.getInstance().getKlasses().get(klassID);
                            try {

                                KRKlass.insertOrUpdate(klassID, data.getJSONObject("klass"));
                            } catch (JSONException e) {
                            }
                        }
                        triggerEvent(KREvent.klass_edited);
                    }
                    break;
                    // Same merge as klass_edited; the joined klass arrives as a full klass object.
                    case klass_joined: {
                        if (data.has("users"))
                            KRUser.insertOrUpdateAll(data.getJSONObject("users"), false);
                        if (data.has("klass")) {
                            String klassID = data.getJSONObject("klass").getString("id");
                            KRKlass krKlass = KRClient.getInstance().getKlasses().get(klassID);
                            try {

                                KRKlass.insertOrUpdate(klassID, data.getJSONObject("klass"));
                            } catch (JSONException e) {
                            }
                        }
                        triggerEvent(KREvent.klass_joined);
                    }
                    break;
                    case klass_leave: {

                        // Another member left: the member is removed from the in-memory klass,
                        // active members are recomputed and the counts are refreshed. An unknown
                        // klass ID fails on krKlass and the stanza is dropped before any event.
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klass"));
                        krKlass.getMembers().remove(data.getString("user"));
                        krKlass.refreshActiveMembers();

                        // Already on the main thread, so posting defers getCounts until this
                        // stanza is done.
                        Handler handler = new Handler(KRApplication.getInstance().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                KRClient.getInstance().getCounts();
                            }
                        });
                        triggerEvent(KREvent.klass_leave);
                    }
                    break;
                    case klass_left: {
                        // removeKlass also drops the klass's chats and calls; listeners get no
                        // data.
                        KRClient.getInstance().removeKlass(data.getString("klass"));
                        triggerEvent(KREvent.klass_left);
                    }
                    break;
                    case klass_deleted: {
                        KRClient.getInstance().removeKlass(data.getString("klass"));
                        triggerEvent(KREvent.klass_deleted);
                    }
                    break;
                    case klass_closed: {
                        // The closed flag is set on the in-memory klass; an unknown ID drops the
                        // stanza.
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klass"));
                        krKlass.setClosed(true);
                        triggerEvent(KREvent.klass_closed);
                    }
                    break;
                    case klass_open: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klass"));
                        krKlass.setClosed(false);
                        triggerEvent(KREvent.klass_open);
                    }
                    break;
                    case chat_closed: {
                        // Listeners receive the updated KRChat under chat.
                        KRChat krChat = KRClient.getInstance().getChats().get(data.getString("chat"));
                        krChat.setClosed(true);
                        hash.put("chat", krChat);
                        triggerEvent(KREvent.chat_closed, hash);
                    }
                    break;
                    case chat_left: {
                        // With the chat gone, listeners receive only its ID under chatID;
                        // chat_deleted below does the same.
                        KRClient.getInstance().getChats().remove(data.getString("chat"));
                        hash.put("chatID", data.getString("chat"));

                        triggerEvent(KREvent.chat_left, hash);
                    }
                    break;
                    case chat_deleted: {
                        KRClient.getInstance().getChats().remove(data.getString("chat"));
                        hash.put("chatID", data.getString("chat"));
                        triggerEvent(KREvent.chat_deleted, hash);
                    }
                    break;
                    case chat_leave: {
                        // Removes the leaving user from the chat's members; unlike klass_leave, no
                        // counts are refreshed.
                        KRChat krChat = KRClient.getInstance().getChats().get(data.getString("chat"));
                        krChat.getMembers().remove(data.getString("user"));
                        hash.put("chat", krChat);

                        triggerEvent(KREvent.chat_leave, hash);
                    }
                    break;
                    case chat_open: {
                        KRChat krChat = KRClient.getInstance().getChats().get(data.getString("chat"));
                        krChat.setClosed(false);
                        hash.put("chat", krChat);
                        triggerEvent(KREvent.chat_open, hash);
                    }
                    break;
                    case chat_created: {
                        // Inserts or updates the chat under its id; listeners get no data.
                        KRChat.insertOrUpdate(data.getJSONObject("chat").getString("id"), data.getJSONObject("chat"));
                        triggerEvent(KREvent.chat_created);
                    }
                    break;
                    case join_request_sent: {
                        // The request is added and the user's count raised only for an ID not yet
                        // in the map, so a repeated notification cannot count twice; both events
                        // fire either way.
                        KRJoinRequest krJoinRequest = new KRJoinRequest(data.getJSONObject("request"));
                        if (!KRClient.getInstance().getRequests().containsKey(krJoinRequest.getId())) {
                            KRClient.getInstance().getRequests().put(krJoinRequest.getId(), krJoinRequest);
                            user.updateRequestCount(1);
                        }
                        triggerEvent(KREvent.join_request_sent);
                        triggerEvent(KREvent.counts_updated);
                    }
                    break;
                    case join_request_cancelled: {
                        // The count drops only when the ID was in the map, so a repeated
                        // notification cannot lower it twice. The processed, accepted and rejected
                        // cases below do the same but fire counts_updated first.
                        String requestID = data.optString("requestID", "");
                        if (KRClient.getInstance().getRequests().containsKey(requestID)) {
                            KRClient.getInstance().getRequests().remove(requestID);
                            user.updateRequestCount(-1);
                        }
                        triggerEvent(KREvent.join_request_cancelled);
                        triggerEvent(KREvent.counts_updated);
                    }
                    break;
                    case join_request_processed: {
                        String requestID = data.optString("requestID", "");
                        if (KRClient.getInstance().getRequests().containsKey(requestID)) {
                            KRClient.getInstance().getRequests().remove(requestID);
                            user.updateRequestCount(-1);
                        }
                        triggerEvent(KREvent.counts_updated);
                        triggerEvent(KREvent.join_request_processed);
                    }
                    break;
                    case join_request_accepted: {
                        String requestID = data.optString("requestID", "");
                        if (KRClient.getInstance().getRequests().containsKey(requestID)) {
                            KRClient.getInstance().getRequests().remove(requestID);
                            user.updateRequestCount(-1);
                        }
                        triggerEvent(KREvent.counts_updated);
                        triggerEvent(KREvent.join_request_accepted);
                    }
                    break;
                    case join_request_rejected: {
                        String requestID = data.optString("requestID", "");
                        if (KRClient.getInstance().getRequests().containsKey(requestID)) {
                            KRClient.getInstance().getRequests().remove(requestID);
                            user.updateRequestCount(-1);
                        }
                        triggerEvent(KREvent.counts_updated);
                        triggerEvent(KREvent.join_request_rejected);
                    }
                    break;
                    case join_request_received: {

                        // One stanza may carry a plain request, an org request or both; each is
                        // counted once per new ID.
                        if (data.has("request")) {
                            KRJoinRequest krJoinRequest = new KRJoinRequest(data.getJSONObject("request"));
                            if (!KRClient.getInstance().getRequests().containsKey(krJoinRequest.getId())) {
                                KRClient.getInstance().getRequests().put(krJoinRequest.getId(), krJoinRequest);
                                user.updateRequestCount(1);
                            }
                        }

                        if (data.has("org_request")) {
                            KRJoinRequest krJoinRequest = new KROrgKlassRequest(data.getJSONObject("org_request"));
                            if (!KRClient.getInstance().getRequests().containsKey(krJoinRequest.getId())) {
                                KRClient.getInstance().getRequests().put(krJoinRequest.getId(), krJoinRequest);
                                user.updateRequestCount(1);
                            }
                        }
                        triggerEvent(KREvent.join_request_received);
                        triggerEvent(KREvent.counts_updated);
                    }
                    break;
                    case member_role_changed: {
                        // This event names the klass under klassID, not klass. The member must
                        // already be in memory and role must be an exact KRMemberRole name, or the
                        // stanza is dropped.
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        hash.put("klass", krKlass);

                        krKlass.getMembers().get(data.getString("user")).setRole(KRMemberRole.valueOf(data.getString("role")));
                        krKlass.refreshActiveMembers();
                        triggerEvent(KREvent.member_role_changed, hash);
                    }
                    break;
                    case member_removed: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klass"));
                        // When the removed user is this user, compared ignoring case, the whole
                        // klass is dropped; the detached krKlass object is still refreshed and
                        // passed to listeners.
                        if (KRClient.getInstance().getUser().getUsername().equalsIgnoreCase(data.getString("user"))) {
                            KRClient.getInstance().removeKlass(krKlass.getId());
                        } else {
                            krKlass.getMembers().remove(data.getString("user"));
                        }
                        hash.put("klass", krKlass);

                        krKlass.refreshActiveMembers();
                        triggerEvent(KREvent.member_removed, hash);
                    }
                    break;
                    case request: {
                        // new decides what an unknown request means: with new true it is created,
                        // stored and counted; with new false it is ignored without an event. A
                        // known request is rebuilt, and updateCount gets the status from before
                        // the rebuild (null for a new request).
                        boolean isNew = data.optBoolean("new", false);
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        KRRequest request = krKlass.getRequests().get(data.getString("requestID"));
                        if (request == null) {
                            if (!isNew) {

                            } else {
                                KRRequest newKRRequest = new KRRequest(data.getJSONObject("request"));
                                krKlass.getRequests().put(newKRRequest.getId(), newKRRequest);
                                newKRRequest.updateCount(null);
                                hash.put("request", newKRRequest);

                                triggerEvent(KREvent.request,hash);
                            }
                        } else {
                            KRRequestStatus oldStatus = request.getStatus();
                            request.build(data.getJSONObject("request"));
                            request.updateCount(oldStatus);
                            hash.put("request", request);

                            triggerEvent(KREvent.request,hash);
                        }
                    }
                    break;
                    case call_started: {
                        // Both call events merge the call object by its id when present; listeners
                        // get an empty map either way.
                        JSONObject json = data.optJSONObject("call");
                        if (json != null) KRCall.insertOrUpdate(json.optString("id"), json);
                        triggerEvent(KREvent.call_started, hash);
                    }
                    break;
                    case call_ended: {
                        JSONObject json = data.optJSONObject("call");
                        if (json != null) KRCall.insertOrUpdate(json.optString("id"), json);
                        triggerEvent(KREvent.call_ended, hash);
                    }
                    break;
                    case request_deleted: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        // The event fires only for a request in memory, but for any known klass
                        // the request counts are fetched again from the server.
                        KRRequest request = krKlass.getRequests().get(data.getString("requestID"));

                        if (request != null) {
                            krKlass.getRequests().remove(data.getString("requestID"));
                            hash.put("requestID", request.getId());
                            hash.put("klassID", krKlass.getId());
                            triggerEvent(KREvent.request_deleted, hash);
                        }

                        Handler handler = new Handler(KRApplication.getInstance().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                KRClient.getInstance().getCountsRequests();
                            }
                        });
                    }
                    break;
                    case chat_message: {
                        // A new message from someone else raises the chat's unread count; own
                        // messages, matched by userID ignoring case, do not. Last activity and
                        // last message change only for new messages; a known message is rebuilt in
                        // place, and an unknown one with new false is ignored.
                        KRChat krChat = KRClient.getInstance().getChats().get(data.getString("chatID"));
                        KRChatMessage message = krChat.getMessages().get(data.getString("messageID"));
                        boolean isNew = data.optBoolean("new", false);
                        if (message == null) {
                            if (!isNew) {

                            } else {
                                KRChatMessage newMessage = new KRChatMessage(data.getJSONObject("message"));
                                krChat.getMessages().put(newMessage.getId(), newMessage);
                                if (!getUser().getUsername().equalsIgnoreCase(data.optString("userID"))) {
                                    krChat.setUnreadMessages(krChat.getUnreadMessages() + 1);
                                }
                                krChat.setLastActivityDate(newMessage.getDate());
                                krChat.setLastMessage(newMessage);

                                hash.put("message", newMessage);
                                triggerEvent(KREvent.chat_message, hash);
                            }
                        } else {
                            message.build(data.getJSONObject("message"));
                            hash.put("message", message);
                            triggerEvent(KREvent.chat_message, hash);
                        }
                    }
                    break;
                    case chat_message_deleted: {
                        KRChat krChat = KRClient.getInstance().getChats().get(data.getString("chatID"));
                        // Fires only for a message in memory; last_message, when sent, replaces
                        // the chat's last message.
                        KRChatMessage message = krChat.getMessages().get(data.getString("messageID"));
                        if (message != null) {
                            krChat.getMessages().remove(data.getString("messageID"));
                            if (data.has("last_message"))
                                krChat.setLastMessage(new KRChatMessage(data.optJSONObject("last_message")));
                            hash.put("message", message);
                            triggerEvent(KREvent.chat_message_deleted, hash);
                        }
                    }
                    break;
                    case chat_edited: {
                        // The title is set first, then the full chat object, when present, is
                        // merged; an unknown chat is ignored without an event.
                        KRChat krChat = KRClient.getInstance().getChats().get(data.getString("chatID"));
                        if (krChat != null) {
                            if (data.has("title")) krChat.setTitle(data.getString("title"));
                            if (data.has("chat"))
                                KRChat.insertOrUpdate(data.getString("chatID"), data.getJSONObject("chat"));
                            hash.put("chat", krChat);
                            triggerEvent(KREvent.chat_edited, hash);
                        }
                    }
                    break;
                    case post: {
                        // Follows the chat_message pattern; a new post by this user is marked
                        // viewed instead of raising the klass's unread count. An unknown post with
                        // new false changes nothing and fires nothing.
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        KRPost krPost = krKlass.getPosts().get(data.getString("postID"));
                        boolean isNew = data.optBoolean("new", false);
                        if (krPost == null) {
                            if (!isNew) {
                                KRPost newPost = new KRPost(data.getJSONObject("post"));

                            } else {
                                KRPost newPost = new KRPost(data.getJSONObject("post"));
                                krKlass.getPosts().put(newPost.getId(), newPost);
                                if (!getUser().getUsername().equalsIgnoreCase(data.optString("userID"))) {
                                    krKlass.setUnreadPosts(krKlass.getUnreadPosts() + 1);
                                } else {
                                    newPost.setViewed(true);
                                }
                                krKlass.setLastActivityDate(newPost.getDate());

                                hash.put("post", newPost);
                                triggerEvent(KREvent.post, hash);
                            }
                        } else {
                            krPost.build(data.getJSONObject("post"));

                            hash.put("post", krPost);
                            triggerEvent(KREvent.post, hash);
                        }
                    }
                    break;
                    case post_deleted: {
                        // Fires with the klass and post IDs only when the post is in memory.
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        KRPost krPost = krKlass.getPosts().get(data.getString("postID"));

                        if (krPost != null) {
                            krKlass.getPosts().remove(data.getString("postID"));
                            hash.put("klassID", data.getString("klassID"));
                            hash.put("postID", data.getString("postID"));

                            triggerEvent(KREvent.post_deleted, hash);
                        }
                    }
                    break;
                    case post_viewed: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        KRPost krPost = krKlass.getPosts().get(data.getString("postID"));
                        if (krPost != null) {
                            // The event fires only when the view count changes. Example: stored 4
                            // and count 5 fires; stored 5 and count 5 does not, even if this
                            // user's viewed flag was just set. A missing count reads as 0.
                            long oldCount = krPost.getViewsCount();
                            krPost.setViewsCount(data.optInt("count"));
                            long currentCount = krPost.getViewsCount();

                            if (data.optString("userID").equalsIgnoreCase(getInstance().getUser().getUsername()))
                                krPost.setViewed(true);
                            if (oldCount != currentCount) {
                                hash.put("postID", krPost.getId());
                                hash.put("klassID", krKlass.getId());

                                triggerEvent(KREvent.post_viewed, hash);
                            }
                        }
                    }
                    break;
                    case klasswork: {
                        // An unknown klasswork with new false is still announced, with an object
                        // built from the payload but not stored; with new true it is stored first.
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        KRKlasswork krKlasswork = krKlass.getKlassworks().get(data.getString("klassworkID"));
                        boolean isNew = data.optBoolean("new", false);
                        if (krKlasswork == null) {
                            if (!isNew) {
                                hash.put("klasswork", new KRKlasswork(data.getJSONObject("klasswork")));
                                hash.put("klassID", krKlass.getId());
                                triggerEvent(KREvent.klasswork, hash);
                            } else {
                                KRKlasswork newKlasswork = new KRKlasswork(data.getJSONObject("klasswork"));
                                krKlass.getKlassworks().put(newKlasswork.getId(), newKlasswork);

                                hash.put("klasswork", newKlasswork);
                                hash.put("klassID", krKlass.getId());
                                triggerEvent(KREvent.klasswork, hash);
                            }
                        } else {
                            krKlasswork.build(data.getJSONObject("klasswork"));

                            hash.put("klasswork", krKlasswork);
                            hash.put("klassID", krKlass.getId());
                            triggerEvent(KREvent.klasswork, hash);
                        }
                    }
                    break;
                    case klasswork_update: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        KRKlasswork krKlasswork = krKlass.getKlassworks().get(data.getString("klassworkID"));
                        // studentID is read before the null check, so a missing studentID drops
                        // the stanza even for an unknown klasswork. For a known klasswork the
                        // counts are rebuilt and the student's work replaced under that ID.
                        String studentID = data.getString("studentID");
                        if (krKlasswork != null) {
                            krKlasswork.buildCount(data.getJSONObject("counts"));
                            krKlasswork.getWorks().put(studentID, new KRKlassworkStudentWork(data.getJSONObject("work")));
                            hash.put("klasswork", krKlasswork);
                            hash.put("klassworkID", krKlasswork.getId());
                            triggerEvent(KREvent.klasswork_update, hash);
                        }
                    }
                    break;
                    case klasswork_deleted: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        // Fires only for a klasswork in memory.
                        KRKlasswork krKlasswork = krKlass.getKlassworks().get(data.getString("klassworkID"));

                        if (krKlasswork != null) {
                            krKlass.getKlassworks().remove(data.getString("klassworkID"));
                            hash.put("klassID", data.getString("klassID"));
                            hash.put("klassworkID", data.getString("klassworkID"));

                            triggerEvent(KREvent.klasswork_deleted, hash);
                        }
                    }
                    break;
                    case chat_message_viewed: {
                        KRChat krChat = KRClient.getInstance().getChats().get(data.getString("chatID"));
                        // Same rule as post_viewed: the event fires only when the stored view
                        // count changes.
                        KRChatMessage message = krChat.getMessages().get(data.getString("messageID"));
                        if (message != null) {
                            long oldCount = message.getViewsCount();
                            message.setViewsCount(data.optInt("count"));
                            long currentCount = message.getViewsCount();

                            if (data.optString("userID").equalsIgnoreCase(getInstance().getUser().getUsername()))
                                message.setViewed(true);
                            if (oldCount != currentCount) {
                                hash.put("message", message);

                                triggerEvent(KREvent.chat_message_viewed, hash);
                            }
                        }

                    }
                    break;
                    case post_reaction: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        KRPost krPost = krKlass.getPosts().get(data.getString("postID"));
                        if (krPost == null) {

                        } else {
                            // The reaction total and per-reaction map come straight from the
                            // payload. This user's own reaction changes only when userID is this
                            // user: null or missing clears it, anything else must be an exact
                            // KRReaction name. An unknown post is ignored.
                            krPost.setReactionsCount(data.optInt("reactions_count"));
                            krPost.setReactions(data.optJSONObject("reactions"));

                            if (data.optString("userID").equalsIgnoreCase(getInstance().getUser().getUsername())) {
                                if (data.optString("user_reaction", null) == null)
                                    krPost.setUserReaction(null);
                                else
                                    krPost.setUserReaction(KRReaction.valueOf(data.optString("user_reaction")));
                            }

                            hash.put("postID", krPost.getId());
                            hash.put("post", krPost);
                            hash.put("klassID", krKlass.getId());

                            triggerEvent(KREvent.post_reaction, hash);
                        }
                    }
                    break;
                    case post_comment: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        // For a known post the comments count is replaced and the comment rebuilt
                        // or inserted. A new comment by someone else raises unread comments when
                        // valid and unprocessed comments otherwise. For an unknown post only those
                        // klass counters move and no event fires.
                        KRPost krPost = krKlass.getPosts().get(data.optString("postID"));
                        if (krPost != null) {
                            krPost.setCommentsCount(data.optInt("comments_count"));
                            KRComment comment = krPost.getComments().get(data.optString("commentID"));
                            if (comment != null) {
                                comment.build(data.optJSONObject("comment"));
                            } else {
                                comment = new KRComment(data.optJSONObject("comment"));
                                krPost.getComments().put(comment.getId(), comment);

                            }
                            if (data.optBoolean("new", false) && !getInstance().getUser().getUsername().equalsIgnoreCase(comment.getUserID())) {
                                if (comment.isValid()) {
                                    krKlass.setUnreadComments(krKlass.getUnreadComments() + 1);
                                } else {
                                    krKlass.setUnprocessedComments(krKlass.getUnprocessedComments() + 1);
                                }
                            }
                            hash.put("klassID", krKlass.getId());
                            hash.put("postID", krPost.getId());
                            hash.put("comment", comment);
                            triggerEvent(KREvent.post_comment, hash);
                        } else {
                            boolean isNew = data.optBoolean("new", false);
                            KRComment comment = new KRComment(data.optJSONObject("comment"));
                            if (isNew && !getInstance().getUser().getUsername().equalsIgnoreCase(comment.getUserID())) {
                                if (comment.isValid()) {

                                    krKlass.setUnreadComments(krKlass.getUnreadComments() + 1);
                                } else {

                                    krKlass.setUnprocessedComments(krKlass.getUnprocessedComments() + 1);
                                }
                            }
                        }
                    }
                    break;
                    case post_comment_deleted: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        // The count and comment map change only for a known post, but for any
                        // known klass the event fires with the IDs taken from the payload.
                        KRPost krPost = krKlass.getPosts().get(data.getString("postID"));
                        if (krPost != null) {
                            KRComment comment = krPost.getComments().get(data.optString("commentID"));
                            krPost.setCommentsCount(data.optInt("comments_count"));
                            krPost.getComments().remove(data.optString("commentID"));

                        }

                        hash.put("klassID", data.optString("klassID"));
                        hash.put("postID", data.optString("postID"));
                        hash.put("commentID", data.optString("commentID"));
                        triggerEvent(KREvent.post_comment_deleted, hash);

                    }
                    break;
                    case klasswork_comment: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        // Like post_comment, except that only valid comments raise a counter,
                        // unread klasswork comments; invalid ones are not counted.
                        KRKlasswork krKlasswork = krKlass.getKlassworks().get(data.optString("klassworkID"));

                        if (krKlasswork != null) {
                            krKlasswork.setCommentsCount(data.optInt("comments_count"));
                            KRComment comment = krKlasswork.getComments().get(data.optString("commentID"));
                            if (comment != null) {
                                comment.build(data.optJSONObject("comment"));
                            } else {
                                comment = new KRComment(data.optJSONObject("comment"));
                                krKlasswork.getComments().put(comment.getId(), comment);

                            }
                            if (data.optBoolean("new", false) && !getInstance().getUser().getUsername().equalsIgnoreCase(comment.getUserID())) {
                                if (comment.isValid()) krKlass.setUnreadKlassworkComments(krKlass.getUnreadKlassworkComments() + 1);
                            }
                            hash.put("klassID", krKlass.getId());
                            hash.put("klassworkID", krKlasswork.getId());
                            hash.put("comment", comment);
                            triggerEvent(KREvent.klasswork_comment, hash);
                        } else {
                            boolean isNew = data.optBoolean("new", false);
                            KRComment comment = new KRComment(data.optJSONObject("comment"));
                            if (isNew && !getInstance().getUser().getUsername().equalsIgnoreCase(comment.getUserID()) && comment.isValid()) {

                                krKlass.setUnreadKlassworkComments(krKlass.getUnreadKlassworkComments() + 1);
                            }
                        }
                    }
                    break;
                    case klasswork_comment_deleted: {
                        KRKlass krKlass = KRClient.getInstance().getKlasses().get(data.getString("klassID"));
                        // Same as post_comment_deleted, applied to klasswork comments.
                        KRKlasswork krKlasswork = krKlass.getKlassworks().get(data.optString("klassworkID"));

                        if (krKlasswork != null) {

                            KRComment comment = krKlasswork.getComments().get(data.optString("commentID"));
                            krKlasswork.setCommentsCount(data.optInt("comments_count"));
                            krKlasswork.getComments().remove(data.optString("commentID"));

                        }

                        hash.put("klassID", data.optString("klassID"));
                        hash.put("klassworkID", data.optString("klassworkID"));
                        hash.put("commentID", data.optString("commentID"));
                        triggerEvent(KREvent.klasswork_comment_deleted, hash);

                    }
                    break;
                    case klassbook_progress: {
                        // Progress values are relayed to listeners without touching any state;
                        // missing numbers read as 0.
                        hash.put("bookID", data.optString("bookID"));
                        hash.put("progress", data.optInt("progress"));
                        hash.put("pictures", data.optInt("pictures"));
                        triggerEvent(KREvent.klassbook_progress, hash);
                    }
                    break;
                }

            } catch (Exception ex) {
                // Changes made before the exception stay in memory, and any event after the
                // failing step is not fired.
                ex.printStackTrace();
            }
        }
    }
}
