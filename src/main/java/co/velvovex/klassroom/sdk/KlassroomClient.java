/*
 * Acts as the one shared client of an SDK that talks to a backend in two ways: form-encoded HTTP
 * POST calls that return JSON, and a long-lived XMPP connection that pushes JSON events inside
 * message bodies. init must run first, because it stores the Application, normalises culture and
 * env, and sets the static hosts that postAPI and XMPPConnect read. connect calls app.connect,
 * fills the in-memory maps of users, klasses, chats, products and offers, then opens the XMPP
 * stream. From then on processStanza moves each incoming stanza onto the main thread and patches
 * those same maps. Changes reach registered listeners through triggerEvent and triggerServerEvent,
 * both posted to the main looper, while the auth token and device ID are kept in KRDBHandler and
 * read back lazily.
 */
package co.velvovex.klassroom.sdk;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.Nullable;

import co.velvovex.klassroom.sdk.db.KRDBHandler;
import co.velvovex.klassroom.sdk.enumeration.KREvent;
import co.velvovex.klassroom.sdk.enumeration.KRMemberRole;
import co.velvovex.klassroom.sdk.enumeration.KRReaction;
import co.velvovex.klassroom.sdk.enumeration.KRRequestStatus;
import co.velvovex.klassroom.sdk.enumeration.KRServerStatus;
import co.velvovex.klassroom.sdk.exception.KRException;
import co.velvovex.klassroom.sdk.exception.KRServerException;
import co.velvovex.klassroom.sdk.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.listener.KREventListener;
import co.velvovex.klassroom.sdk.listener.KRServerListener;
import co.velvovex.klassroom.sdk.model.KRChat;
import co.velvovex.klassroom.sdk.model.KRChatMessage;
import co.velvovex.klassroom.sdk.model.KRComment;
import co.velvovex.klassroom.sdk.model.KRJoinRequest;
import co.velvovex.klassroom.sdk.model.KRKlass;
import co.velvovex.klassroom.sdk.model.KRPost;
import co.velvovex.klassroom.sdk.model.KRPrimeOffer;
import co.velvovex.klassroom.sdk.model.KRRequest;
import co.velvovex.klassroom.sdk.model.KRSchool;
import co.velvovex.klassroom.sdk.model.KRSubscription;
import co.velvovex.klassroom.sdk.model.KRUser;
import co.velvovex.klassroom.sdk.util.KRUtils;
import co.velvovex.klassroom.sdk.xmpp.SASLRoomMechanism;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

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

/**
 * The Class KlassroomClient is the entry point for Klassroom instance.
 */
@SuppressWarnings("unchecked")
public class KlassroomClient implements StanzaListener {

    /**
     * Holds only what getDeviceID last read from storage, so it is null whenever no ID had been
     * stored before that call; callers should use the return value of getDeviceID instead.
     */
    private String deviceID = null;
    private String appID;
    private String culture;
    /**
     * Normalised by init to lower case, with dev when null; initParameters treats every value
     * other than prod, ignoring case, as the development settings.
     */
    private String env;
    /**
     * In-memory copy of the token; getAuthToken fills it from KRDBHandler on first use, and
     * setAuthToken and removeToken change this copy and the stored one together.
     */
    private String authToken;

    /**
     * The users.
     */
    private HashMap<String, KRUser> users = new HashMap<>();

    /**
     * The klasses.
     */
    private HashMap<String, KRKlass> klasses = new HashMap<>();

    /**
     * The chats.
     */
    private HashMap<String, KRChat> chats = new HashMap<>();
    /**
     * The requests.
     */
    private HashMap<String, KRJoinRequest> requests = new HashMap<>();

    /**
     * The products.
     */
    private ArrayList<String> products = new ArrayList<>();

    /**
     * The user.
     */
    private KRUser user;

    /**
     * The offers.
     */
    private HashMap<String, KRPrimeOffer> offers = new HashMap<>();

    /**
     * Set from display_prime on each app.connect; when true and a user is known, connect also
     * requests the prime offers for that user's country.
     */
    private boolean displayPrime = false;

    /**
     * Replaced by lock_level on every successful app.connect, with 0 when the key is missing; the
     * client only stores the value.
     */
    private int lockLevel = 0;
    /**
     * Starts at 7 and is replaced by lock_level_history on every app.connect, again with 7 when
     * the key is missing.
     */
    private int lockLevelHistory = 7;

    /**
     * The xmpp stream.
     */
    private XMPPTCPConnection xmppStream;

    /**
     * Called on the main looper for XMPP status changes through triggerServerEvent, and from the
     * failure callbacks of postAPI for HTTP transport errors.
     */
    private List<KRServerListener> serverListeners = new ArrayList<>();

    /**
     * Read only inside Runnables that triggerEvent posts to the main looper; every listener
     * receives every event together with its extras map.
     */
    private List<KREventListener> eventListeners = new ArrayList<>();

    /**
     * Set from the auth_token boolean of the app.connect response and cleared by logout and
     * destroy; it does not follow the XMPP login.
     */
    private boolean authenticated = false;
    /**
     * Describes the HTTP session started by app.connect, not the XMPP socket, whose state is kept
     * in serverStatus instead; disconnect clears it.
     */
    private boolean connected = false;
    /**
     * Raised at the start of connect and lowered in its error path, or on success once the XMPP
     * connection has been started.
     */
    private boolean isConnecting = false;

    /**
     * Limit on failed automatic reconnections: when reconnectAttempt reaches it,
     * reconnectionFailed turns automatic reconnection off.
     */
    private int maxReconnect = 10;
    /**
     * Counts failed automatic reconnections in a row; reset to 0 on each successful XMPP
     * authentication and at the start of connect.
     */
    private int reconnectAttempt = 0;

    /**
     * The Constant instance.
     */
    private static KlassroomClient instance;

    /**
     * The Constant HOST.
     */
    private static String HOST;

    /**
     * The Constant PORT.
     */
    private static int PORT_XMPP;

    /**
     * The Constant API_URL.
     */
    private static String API_URL;

    /**
     * The Constant XMPP_DOMAIN.
     */
    private static String XMPP_DOMAIN = "im.eduvendor.example";

    /**
     * Instantiates a new klassroom client.
     */
    protected KlassroomClient() {
    }

    /**
     * Gets the single instance of KlassroomClient.
     *
     * @return single instance of KlassroomClient
     */
    public static KlassroomClient getInstance() {
        // Created on the first call; every later call returns the same object, which still needs
        // init before its API or XMPP methods can reach a host.
        if (instance == null) {
            instance = new KlassroomClient();
        }
        return instance;
    }


    /**
     * Overwritten by each successful app.connect, so a value set here lasts only until the next
     * connect.
     */
    public void setLockLevel(int lockLevel) {
        this.lockLevel = lockLevel;
    }

    /**
     * Also overwritten by every successful app.connect, falling back to 7 when the response omits
     * the key.
     */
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
     * Require the initialization before any usage. This method initialize SDK
     * and set environment and app settings
     *
     * @param app     the app
     * @param appID   the app id
     * @param culture the culture
     * @param env     the env (prod, dev)
     */
    public void init(Application app, String appID, String culture, String env) {
        // Stored first because getDeviceID and every KRDBHandler access below reach the context
        // through this Application.
        this.application = app;
        this.appID = appID;
        // Null culture becomes en; any other value is trimmed and lower-cased, so " FR " is sent
        // as fr on every API call.
        this.culture = (culture == null ? "en" : culture.trim()
                .toLowerCase());
        // Null env becomes dev; a value such as " Prod " becomes prod, which initParameters maps
        // to the production endpoints.
        this.env = (env == null ? "dev" : env.trim()
                .toLowerCase());
        // Copies a device ID found in KRUtils storage into KRDBHandler and deletes it from
        // KRUtils; getDeviceID reads only KRDBHandler, so without this step the device would be
        // given a new ID.
        if (KRUtils.getObjectForKey("KRDeviceID") != null) {
            KRDBHandler.getInstance(app.getApplicationContext()).setObjectForKey("KRDeviceID", KRUtils.getObjectForKey("KRDeviceID"));
            KRUtils.removeObjectForKey("KRDeviceID");
        }
        // Same move for the auth token, which getAuthToken likewise reads only from KRDBHandler.
        if (KRUtils.getObjectForKey("KRAuthToken") != null) {
            KRDBHandler.getInstance(app.getApplicationContext()).setObjectForKey("KRAuthToken", KRUtils.getObjectForKey("KRAuthToken"));
            KRUtils.removeObjectForKey("KRAuthToken");
        }
        // Runs after the two moves above because it calls getDeviceID, which would otherwise build
        // and store a fresh ID before the moved one arrived.
        this.initParameters();
    }

    /**
     * Inits the parameters.
     */
    private void initParameters() {
        // Called only for its side effect: a device ID is read or created and stored before any
        // request is built.
        this.getDeviceID();
        // Only prod, ignoring case, selects the production host, API URL and XMPP port; every
        // other env value gets the development settings. XMPPConnect and postAPI read these static
        // fields, so init must have run before either.
        if (this.env.equalsIgnoreCase("prod")) {
            KlassroomClient.HOST = "chat.eduvendor.example";
            KlassroomClient.API_URL = "https://api.eduvendor.example";
            KlassroomClient.PORT_XMPP = 143;
            // Both branches set the same XMPP domain; only the host, the API URL and the port
            // differ between them.
            KlassroomClient.XMPP_DOMAIN = "im.eduvendor.example";
        } else {
            KlassroomClient.HOST = "chat-dev.eduvendor.example";
            KlassroomClient.API_URL = "https://api-dev.eduvendor.example";
            KlassroomClient.PORT_XMPP = 5122;
            KlassroomClient.XMPP_DOMAIN = "im.eduvendor.example";
        }
    }

    /**
     * Gets the xmpp stream.
     *
     * @return the xmpp stream
     */
    public XMPPTCPConnection getXmppStream() {
        // Null until XMPPConnect first runs; each XMPPConnect that finds the stream not connected
        // replaces it with a new connection object.
        return xmppStream;
    }

    /**
     * Get the unique device ID
     *
     * @return the device id
     */
    public String getDeviceID() {
        // A stored ID always wins, so once written the same ID is returned on every later launch.
        deviceID = KRDBHandler.getInstance(application.getApplicationContext()).getObjectForKey("KRDeviceID");
        if (deviceID != null)
            return deviceID;
        // With nothing stored, the Android ID is used, and a random UUID takes its place when the
        // platform returns null.
        String devID = Settings.Secure.getString(this.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (devID == null) {
            devID = UUID.randomUUID().toString();
        }
        // The android- prefix is added in both cases, e.g. an Android ID abc123 gives
        // android-abc123, and the result is stored so the next call returns it through the branch
        // above.
        devID = "android-" + devID;
        KRDBHandler.getInstance(application.getApplicationContext()).setObjectForKey("KRDeviceID", devID);
        return devID;
    }


    /**
     * XMPP link state as driven by the connection and reconnection listeners; change it only
     * through setServerStatus so listeners hear about it.
     */
    public KRServerStatus serverStatus = KRServerStatus.disconnected;

    /**
     * The field changes at once on the caller's thread, while listeners are told later on the main
     * thread; setting the same status twice notifies them twice.
     */
    public void setServerStatus(KRServerStatus serverStatus) {
        this.serverStatus = serverStatus;
        triggerServerEvent(serverStatus);
    }

    /**
     * Check if is connected to server
     *
     * @return the value
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Sets the connected.
     *
     * @param connected the new connected
     */
    public void setConnected(boolean connected) {
        // Plain assignment with no event; disconnect pairs it with the app_disconnect event.
        this.connected = connected;
    }

    /**
     * Gets the requests.
     *
     * @return the requests
     */
    public HashMap<String, KRJoinRequest> getRequests() {
        // Returns the live map; getUserRequests installs a new map, so a reference taken before
        // that call no longer sees later changes.
        return requests;
    }

    /**
     * Sets the requests.
     *
     * @param requests the requests
     */
    public void setRequests(HashMap<String, KRJoinRequest> requests) {
        this.requests = requests;
    }

    /**
     * Gets the klasses.
     *
     * @return the klasses
     */
    public HashMap<String, KRKlass> getKlasses() {
        // Live map keyed by klass id, shared by the XMPP event handling and the count methods;
        // logout and destroy replace it with a new empty map.
        return klasses;
    }

    /**
     * Gets the chats.
     *
     * @return the chats
     */
    public HashMap<String, KRChat> getChats() {
        // Live map keyed by chat id; removeKlass, chat events and getChats change it in place,
        // while logout and destroy replace it.
        return chats;
    }

    /**
     * Sets the chats.
     *
     * @param chats the chats
     */
    public void setChats(HashMap<String, KRChat> chats) {
        this.chats = chats;
    }

    /**
     * Sets the klasses.
     *
     * @param klasses the klasses
     */
    public void setKlasses(HashMap<String, KRKlass> klasses) {
        this.klasses = klasses;
    }

    /**
     * Gets the users.
     *
     * @return the users
     */
    public HashMap<String, KRUser> getUsers() {
        // Live map of known users; logout and destroy swap in a new empty map rather than clearing
        // this one.
        return users;
    }

    /**
     * Sets the users.
     *
     * @param users the users
     */
    public void setUsers(HashMap<String, KRUser> users) {
        this.users = users;
    }

    /**
     * Gets the user.
     *
     * @return the user
     */
    public KRUser getUser() {
        // Null before app.connect returns a self object and after logout or destroy; getCounts,
        // verifyReceipt, getUserRequests and several XMPP event branches expect it to be set.
        return user;
    }

    /**
     * Sets the user.
     *
     * @param user the user to set
     */
    public void setUser(KRUser user) {
        this.user = user;
    }

    /**
     * The application.
     */
    private Application application;

    /**
     * Gets the application.
     *
     * @return the application
     */
    public Application getApplication() {
        // Null until init or setApplication runs; getDeviceID, the token accessors and both
        // trigger methods reach their context or looper through it.
        return application;
    }

    /**
     * Sets the application.
     *
     * @param application the new application
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * Check if is authenticated.
     *
     * @return the authenticated
     */
    public boolean isAuthenticated() {
        // Reflects the auth_token flag of the last app.connect, not whether a token is stored.
        return authenticated;
    }

    /**
     * Sets the authenticated.
     *
     * @param authenticated the authenticated to set
     */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Gets the products.
     *
     * @return the products
     */
    public ArrayList<String> getProducts() {
        // Product IDs from app.connect, rebuilt in place on each connect; getSubscriptionID
        // searches this list.
        return products;
    }

    /**
     * Sets the products.
     *
     * @param products the products to set
     */
    public void setProducts(ArrayList<String> products) {
        this.products = products;
    }

    /**
     * @return the displayPrime
     */
    public boolean isDisplayPrime() {
        return displayPrime;
    }

    /**
     * @param displayPrime the displayPrime to set
     */
    public void setDisplayPrime(boolean displayPrime) {
        this.displayPrime = displayPrime;
    }

    /**
     * @return the token
     */
    public String getAuthToken() {
        // Storage is read only while the cached copy is null, so after removeToken the next call
        // reads storage again.
        if (this.authToken == null) {
            this.authToken = KRDBHandler.getInstance(application.getApplicationContext()).getObjectForKey("KRAuthToken");
        }
        return authToken;
    }

    /**
     * @param authToken the token to set
     */
    public void setAuthToken(String authToken) {
        // Updates the cache and storage together; parseData calls this for every response that
        // carries a string auth_token.
        this.authToken = authToken;
        KRDBHandler.getInstance(application.getApplicationContext()).setObjectForKey("KRAuthToken", authToken);
    }

    /**
     * @return the env
     */
    public String getEnv() {
        return env;
    }

    /**
     * @param env the env to set
     */
    public void setEnv(String env) {
        // Changes only the field; the hosts were chosen by initParameters during init, so requests
        // keep going to the same endpoints.
        this.env = env;
    }

    /**
     * @return the appID
     */
    public String getAppID() {
        return appID;
    }

    /**
     * @param appID the appID to set
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * @return the culture
     */
    public String getCulture() {
        return culture;
    }

    /**
     * @param culture the culture to set
     */
    public void setCulture(String culture) {
        // Unlike init, no trimming or lower-casing happens here; the value is sent as given from
        // the next postAPI call on.
        this.culture = culture;
    }

    /**
     * Gets the offers.
     *
     * @return the offers
     */
    public HashMap<String, KRPrimeOffer> getOffers() {
        return offers;
    }

    /**
     * Sets the offers.
     *
     * @param offers the offers
     */
    public void setOffers(HashMap<String, KRPrimeOffer> offers) {
        this.offers = offers;
    }

    /**
     * Removes the token.
     */
    public void removeToken() {
        // Clears both copies, so getAuthToken keeps returning null until a new token is set.
        this.authToken = null;
        KRDBHandler.getInstance(application.getApplicationContext()).removeObjectForKey("KRAuthToken");
    }

    /**
     * Built once by the first XMPPConnect and attached to every later stream, so its callbacks
     * always act on the current xmppStream field.
     */
    private ConnectionListener connectionListener;
    /**
     * Credentials of the latest XMPPConnect call, read by connectionListener each time a
     * connection opens; a null username makes it run connect instead of logging in.
     */
    private String xmppUsername;
    private String xmppAuthToken;

    /**
     * Method to start xmpp connecting to server
     *
     * @param username  the username
     * @param authToken the auth token
     * @return true if already connected, false otherwise
     */

    public boolean XMPPConnect(final String username, final String authToken) {

        // A stream that is still connected is reused and nothing is rebuilt; true tells the caller
        // that no new connection was started.
        if (xmppStream != null && xmppStream.isConnected()) {
            return true;
        }
        // Saved so the finally block can put this thread's policy back however setup ends.
        final StrictMode.ThreadPolicy tmpPolicy = StrictMode.getThreadPolicy();
        try {

            // Listeners hear connecting before any setup work, and disconnected if the setup
            // throws.
            setServerStatus(KRServerStatus.connecting);

            // Registers the custom SASL mechanism with Smack on each call; the configuration below
            // enables the X-ROOM-PLATFORM mechanism by name.
            SASLAuthentication.registerSASLMechanism(new SASLRoomMechanism());
            // A global Smack default, so login does not load the roster.
            Roster.setRosterLoadedAtLoginDefault(false);
            // TLS is required, compression is off, the connect timeout is 7000 ms, and no presence
            // is sent at login; goOnline sends one after authentication instead.
            XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration.builder()
                    .setHost(KlassroomClient.HOST)
                    .setPort(KlassroomClient.PORT_XMPP)
                    .setXmppDomain(KlassroomClient.XMPP_DOMAIN)
                    .setSendPresence(false)
                    .setCompressionEnabled(false)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setConnectTimeout(7000)
                    .allowEmptyOrNullUsernames()
                    .addEnabledSaslMechanism("X-ROOM-PLATFORM");
            // The old stream is detached before it is dropped: removing the shared listener and
            // disabling its automatic reconnection first means its disconnect neither reports a
            // status nor tries to reconnect.
            if (this.xmppStream != null) {
                this.xmppStream.removeConnectionListener(connectionListener);
                ReconnectionManager.getInstanceFor(this.xmppStream).disableAutomaticReconnection();
                this.xmppStream.disconnect();
            }
            // Set before the stream is built so the listener, which reads these fields when
            // connected fires, uses this call's values.
            this.xmppUsername = username;
            this.xmppAuthToken = authToken;
            this.xmppStream = new XMPPTCPConnection(configBuilder.build());


            // The current thread policy, saved above, is relaxed to permitAll and reapplied on
            // this thread once setup ends.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

            // The listener is built only once and then reused by later calls. It reads the
            // username and authToken of the latest call each time the connection opens.
            if (connectionListener == null) {
                // Each callback below reports through setServerStatus and acts on whatever stream
                // xmppStream holds at that moment.
                connectionListener = new ConnectionListener() {
                    @Override
                    public void connected(XMPPConnection connection) {
                        try {
                            // A null username means no user is known yet, so instead of logging in
                            // it posts connect to the main thread to load the session from the
                            // API.
                            if (KlassroomClient.this.xmppUsername == null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        KlassroomClient.getInstance().connect(new KRApiHandler() {
                                            @Override
                                            public void onSuccess() {
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Logs in with the stored credentials, using the device ID as the
                                // resource, so each device of one user gets its own resource.
                                xmppStream.login(KlassroomClient.this.xmppUsername, KlassroomClient.this.xmppAuthToken, Resourcepart.from(getDeviceID()));
                            }
                        } catch (Exception e) {
                            // Any failure while logging in is reported as disconnected and the
                            // socket is closed.
                            KlassroomClient.this.setServerStatus(KRServerStatus.disconnected);
                            xmppStream.disconnect();
                        }
                    }

                    @Override
                    public void authenticated(XMPPConnection connection, boolean resumed) {
                        // A successful login ends the streak of failures, so the next outage again
                        // gets maxReconnect tries.
                        KlassroomClient.this.reconnectAttempt = 0;
                        // Removed before being added so a new authentication after a reconnect
                        // does not register this client twice.
                        KlassroomClient.this.xmppStream.removeAsyncStanzaListener(KlassroomClient.this);
                        // The filter accepts every stanza; processStanza itself ignores everything
                        // that is not a Message.
                        KlassroomClient.this.xmppStream.addAsyncStanzaListener(KlassroomClient.this, new StanzaFilter() {
                            @Override
                            public boolean accept(Stanza stanza) {
                                return true;
                            }
                        });
                        KlassroomClient.this.setServerStatus(KRServerStatus.connected);
                        // Presence has to be sent here because the configuration turns off the
                        // presence normally sent at login.
                        KlassroomClient.this.goOnline();
                    }

                    @Override
                    public void connectionClosed() {
                        // A normal close, including one caused by disconnect, is reported as
                        // disconnected.
                        KlassroomClient.this.setServerStatus(KRServerStatus.disconnected);
                    }

                    @Override
                    public void connectionClosedOnError(Exception e) {
                        KlassroomClient.this.setServerStatus(KRServerStatus.disconnected);
                    }
                };
            }

            // Removing and then adding keeps exactly one registration of the shared listener on
            // this stream.
            this.xmppStream.removeConnectionListener(connectionListener);
            this.xmppStream.addConnectionListener(connectionListener);

            // Automatic reconnection is retried with a fixed 5-second delay.
            final ReconnectionManager reconnection = ReconnectionManager.getInstanceFor(xmppStream);
            reconnection.enableAutomaticReconnection();
            reconnection.setFixedDelay(5);
            // A new reconnection listener is added on each XMPPConnect, attached to the stream
            // built by this call.
            reconnection.addReconnectionListener(new ReconnectionListener() {
                @Override
                public void reconnectingIn(int seconds) {
                    KlassroomClient.this.setServerStatus(KRServerStatus.reconnecting);
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    // Each failure counts; with maxReconnect at 10, the tenth failure in a row
                    // turns automatic reconnection off, and the status stays disconnected until
                    // XMPPConnect runs again.
                    KlassroomClient.this.setServerStatus(KRServerStatus.disconnected);
                    KlassroomClient.this.reconnectAttempt++;
                    if (KlassroomClient.this.maxReconnect <= KlassroomClient.this.reconnectAttempt) {
                        ReconnectionManager.getInstanceFor(xmppStream).disableAutomaticReconnection();
                    }
                }
            });

            // The connection is opened off the main thread. A failure of connect() is reported
            // as the disconnected status.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        KlassroomClient.this.xmppStream.connect();
                    } catch (Exception e) {
                        KlassroomClient.this.setServerStatus(KRServerStatus.disconnected);
                    }
                    return null;
                }
            }.execute();
        } catch (Exception ex) {
            // Setup errors before the background connect are reported as disconnected.
            setServerStatus(KRServerStatus.disconnected);
        } finally {
            // Restores the thread policy saved at the start, on success and on failure alike.
            StrictMode.setThreadPolicy(tmpPolicy);
        }
        // false means an attempt was started or could not be started; the outcome arrives later
        // through serverStatus.
        return false;
    }

    /**
     * Sends an presence, need to be send after connection for use online
     */

    public void goOnline() {
        // An available presence with status text online; a closed connection or an interrupt is
        // printed and otherwise ignored.
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus("online");
        try {
            this.xmppStream.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call API to update self counters
     */
    public void getCounts() {
        // This callback takes the map built by parseData, so its values are the raw JSON values of
        // the response.
        this.postAPI("user.counts", null, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap data) {
                // Needs user to be set, which connect does only when its response had a self
                // object.
                KlassroomClient.this.user.setCounts((JSONObject) data.get("counts"));
                // Per-item counts are written only when count_details is present; each inner
                // object is keyed by id and a missing id counts as 0, e.g. unread_posts {"k1":3}
                // gives klass k1 three and every other klass 0.
                if (data.containsKey("count_details")) {
                    JSONObject countDetails = (JSONObject) data.get("count_details");
                    JSONObject unreadPosts = countDetails.optJSONObject("unread_posts");
                    for (KRKlass klass : KlassroomClient.getInstance().getKlasses().values()) {
                        klass.setUnreadPosts(unreadPosts.optInt(klass.getId(), 0));
                    }
                    JSONObject unreadComments = countDetails.optJSONObject("unread_comments");
                    for (KRKlass klass : KlassroomClient.getInstance().getKlasses().values()) {
                        klass.setUnreadComments(unreadComments.optInt(klass.getId(), 0));
                    }
                    JSONObject unprocessedComments = countDetails.optJSONObject("unprocessed_comments");
                    for (KRKlass klass : KlassroomClient.getInstance().getKlasses().values()) {
                        klass.setUnprocessedComments(unprocessedComments.optInt(klass.getId(), 0));
                    }
                    JSONObject unprocessedRequests = countDetails.optJSONObject("unprocessed_requests");
                    for (KRKlass klass : KlassroomClient.getInstance().getKlasses().values()) {
                        klass.setUnprocessedRequests(unprocessedRequests.optInt(klass.getId(), 0));
                    }
                    JSONObject unreadMessages = countDetails.optJSONObject("unread_messages");
                    // Chat unread counts follow the same rule, keyed by chat id.
                    for (KRChat chat : KlassroomClient.getInstance().getChats().values()) {
                        chat.setUnreadMessages(unreadMessages.optInt(chat.getId(), 0));
                    }
                }
                // Fired even without count_details, since the totals from counts have changed.
                KlassroomClient.this.triggerEvent(KREvent.counts_updated);
            }
        });
    }

    public int countUnreadComments() {
        // Sums the per-klass values last written by getCounts, getKlasses or live post_comment
        // events; 0 when no klass is loaded.
        int count = 0;
        for (KRKlass klass : this.getKlasses().values()) {
            count = count + klass.getUnreadComments();
        }
        return count;
    }

    public int countUnprocessedComments() {
        // Same sum over unprocessed comments, which post_comment raises for new comments that fail
        // isValid.
        int count = 0;
        for (KRKlass klass : this.getKlasses().values()) {
            count = count + klass.getUnprocessedComments();
        }
        return count;
    }

    public int countUnreadPosts() {
        // Same sum over unread posts, which the live post event raises by one for each new post by
        // another user.
        int count = 0;
        for (KRKlass klass : this.getKlasses().values()) {
            count = count + klass.getUnreadPosts();
        }
        return count;
    }

    public int countUnprocessedRequests() {
        // Same sum over unprocessed requests as last set by getCounts or getKlasses.
        int count = 0;
        for (KRKlass klass : this.getKlasses().values()) {
            count = count + klass.getUnprocessedRequests();
        }
        return count;
    }

    public int countUnreadMessages() {
        // Sums unread messages over all chats; chat_message raises a chat's count by one for each
        // new message from another user.
        int count = 0;
        for (KRChat chat : this.getChats().values()) {
            count = count + chat.getUnreadMessages();
        }
        return count;
    }


    public int countNewOffers() {
        // Counts offers not yet viewed, e.g. three offers with one viewed gives 2.
        int count = 0;
        for (KRPrimeOffer offer : this.getOffers().values()) {
            if (!offer.isViewed()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Method close xmpp connection
     */

    public void disconnect() {
        // The flag is cleared and app_disconnect is queued before the socket closes; the close
        // then goes through the connection listener, which reports disconnected.
        this.setConnected(false);
        this.triggerEvent(KREvent.app_disconnect);
        if (this.xmppStream != null)
            this.xmppStream.disconnect();
    }

    /**
     * Log out, clear the local data and disconnect from xmpp
     *
     * @param handler the handler
     */
    public void logout(final KRApiHandler handler) {
        // Local state is cleared only after the server accepts the logout; on error nothing local
        // changes and the handler gets the error.
        this.postAPI("auth.logout", null, new KRApiHandler() {
            @Override
            public void onSuccess() {
                KlassroomClient.this.removeToken();
                // The maps are replaced, not cleared, so references taken earlier through the
                // getters still hold the old data.
                KlassroomClient.this.user = null;
                KlassroomClient.this.users = new HashMap<>();
                KlassroomClient.this.klasses = new HashMap<>();
                KlassroomClient.this.requests = new HashMap<>();
                KlassroomClient.this.chats = new HashMap<>();
                KlassroomClient.this.products = new ArrayList<>();
                KlassroomClient.this.setAuthenticated(false);
                // Runs after authenticated is false, so app_disconnect listeners find a logged-out
                // client.
                KlassroomClient.this.disconnect();
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Remove the user, clear the local data and disconnect from xmpp
     *
     * @param handler the handler
     */
    public void destroy(final KRApiHandler handler) {
        // Same local reset as logout, run only after the server removes the user.
        this.postAPI("user.destroy", null, new KRApiHandler() {
            @Override
            public void onSuccess() {
                KlassroomClient.this.removeToken();
                KlassroomClient.this.user = null;
                KlassroomClient.this.users = new HashMap<>();
                KlassroomClient.this.klasses = new HashMap<>();
                KlassroomClient.this.requests = new HashMap<>();
                KlassroomClient.this.chats = new HashMap<>();
                KlassroomClient.this.products = new ArrayList<>();
                KlassroomClient.this.setAuthenticated(false);
                KlassroomClient.this.disconnect();
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Method to get initial data from server
     *
     * @param handler the handler
     */
    public void connect(final KRApiHandler handler) {
        // The reconnect counter is reset so a manual connect starts a fresh allowance of XMPP
        // reconnection attempts.
        isConnecting = true;
        this.reconnectAttempt = 0;
        this.postAPI("app.connect", null, new KRApiHandler() {
            @Override
            public void onSuccess(final JSONObject data) {
                // Marked connected as soon as the server answers, before any data is applied.
                KlassroomClient.this.setConnected(true);

                // These maps are recreated only when null, for example after setUsers(null);
                // otherwise the existing maps are kept.
                if (KlassroomClient.this.users == null) {
                    KlassroomClient.this.users = new HashMap<>();
                }
                if (KlassroomClient.this.klasses == null) {
                    KlassroomClient.this.klasses = new HashMap<>();
                }
                if (data.has("self")) {
                    KlassroomClient.getInstance().setUser(new KRUser(data.optJSONObject("self")));
                }
                // auth_token is read here as a boolean flag; a missing key leaves the client
                // unauthenticated.
                KlassroomClient.this.setAuthenticated(data.optBoolean("auth_token", false));
                if (data.has("users")) {
                    KRUser.insertOrUpdateAll(data.optJSONObject("users"));
                }
                if (data.has("klasses")) {
                    KRKlass.insertOrUpdateAll(data.optJSONObject("klasses"));
                }
                if (data.has("chats")) {
                    KRChat.insertOrUpdateAll(data.optJSONObject("chats"));
                }
                KlassroomClient.getInstance().setDisplayPrime(data.optBoolean("display_prime", false));
                KlassroomClient.getInstance().setLockLevel(data.optInt("lock_level", 0));
                KlassroomClient.getInstance().setLockLevelHistory(data.optInt("lock_level_history", 7));
                // The product list is rebuilt in place, so a response without products leaves it
                // empty.
                KlassroomClient.this.products.clear();
                if (data.has("products")) {
                    for (int i = 0; i < data.optJSONArray("products").length(); i++) {
                        KlassroomClient.this.products.add(data.optJSONArray("products").optString(i));
                    }
                }
                // getCounts and getOffers run as separate requests; getCounts fires counts_updated
                // when it finishes, and getOffers only updates the offers map.
                KlassroomClient.this.getCounts();
                if (KlassroomClient.this.displayPrime && KlassroomClient.this.getUser() != null) {
                    KlassroomClient.this.getOffers(KlassroomClient.getInstance().getUser().getCountry(), null);
                }

                // Only with a known user does connect open XMPP with the user id and the current
                // token, fire app_connect and call the handler's onSuccess.
                if (KlassroomClient.this.getUser() != null) {
                    KlassroomClient.this.XMPPConnect(KlassroomClient.this.getUser().getId(), KlassroomClient.this.getAuthToken());
                    isConnecting = false;
                    KlassroomClient.getInstance().triggerEvent(KREvent.app_connect);
                    if (handler != null) {
                        handler.onSuccess();
                    }
                }

            }

            @Override
            public void onError(KRException error) {
                // On error the flag is lowered and the caller gets the error; no local data is
                // touched.
                isConnecting = false;
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Method to get current country
     *
     * @param handler the handler
     */
    public void country(final KRApiHandler<String> handler) {
        this.postAPI("app.country", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                // optString gives an empty string when country_code is missing, so the handler
                // always receives a string on success.
                final String country = data.optString("country_code");
                if (handler != null) {
                    handler.onSuccess(country);
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Method to remove klass internally and it relationships
     *
     * @param id the id
     */
    public void removeKlass(String id) {
        // Removing a klass also drops every chat whose klass id matches, ignoring case.
        this.getKlasses().remove(id);
        // Collect first so the map isn't modified while iterating it
        ArrayList<String> chatIDs = new ArrayList<>();
        for (KRChat chat : this.getChats().values()) {
            if (chat.getKlassID().equalsIgnoreCase(id)) {
                chatIDs.add(chat.getId());
            }
        }
        for (String chatID : chatIDs) {
            this.getChats().remove(chatID);
        }
    }

    /**
     * Method to register a notification token
     *
     * @param notificationToken the notification token
     * @param handler           the handler
     */
    public void addNotificationToken(String notificationToken, final KRApiHandler handler) {
        // A null token returns at once and the handler is never called.
        if (notificationToken == null) return;
        RequestParams params = new RequestParams();
        params.put("notification_token", notificationToken);
        // platform is always android for this client.
        params.put("platform", "android");
        this.postAPI("app.add_notification", params, new KRApiHandler() {
            @Override
            public void onSuccess() {
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Method to search schools by zip code and country
     *
     * @param zip       the zip code
     * @param countryID the country id
     * @param handler   the handler, receives the list of schools
     */
    public void searchSchool(String zip, String countryID, final KRApiHandler handler) {
        // Both zip and country are required; if either is null nothing is sent and the handler is
        // never called.
        if (zip != null && countryID != null) {
            RequestParams params = new RequestParams();
            params.put("zip", zip);
            params.put("countryID", countryID);
            this.postAPI("app.search_schools", params, new KRApiHandler() {
                @Override
                public void onSuccess(JSONObject data) {
                    // A list is always built, empty when schools is missing or not an array, so
                    // the handler receives a list in every success case.
                    ArrayList<KRSchool> schools = new ArrayList<>();
                    if (data.has("schools")) {
                        JSONArray list = data.optJSONArray("schools");
                        if (list != null) {
                            for (int i = 0; i < list.length(); i++) {
                                schools.add(new KRSchool(list.optJSONObject(i)));
                            }
                        }
                    }
                    if (handler != null) {
                        handler.onSuccess(schools);
                    }
                }

                @Override
                public void onError(KRException error) {
                    if (handler != null) {
                        handler.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Method to get the subscription ID by type
     *
     * @param monthly the monthly
     * @return the subscription id
     */
    public String getSubscriptionID(boolean monthly) {
        // Returns the first product ID that contains .month. for monthly or .year. for yearly,
        // e.g. x.month.1 for true; null when nothing matches.
        for (String ID : this.getProducts()) {
            boolean isMonthlySignature = (monthly == true && ID.contains(".month."));
            boolean isYearlySignature = (monthly == false && ID.contains(".year."));
            if (isMonthlySignature || isYearlySignature) {
                return ID;
            }
        }
        return null;
    }

    /**
     * Method to verify the purchase tokens and update the user subscriptions
     *
     * @param jsonToken Json token return from play store
     * @param handler   the handler
     */
    public void verifyReceipt(JSONObject jsonToken, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        // The Play Store token object is sent as one JSON string parameter.
        params.put("tokens", jsonToken.toString());
        params.put("platform", "android");
        postAPI("app.validate_subscription_android", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                // The user's subscriptions are cleared and rebuilt from the reply, so a reply
                // without subscriptions leaves the user with none.
                KlassroomClient.this.user.getSubscriptions().clear();
                if (data.has("subscriptions")) {
                    for (int i = 0; i < data.optJSONArray("subscriptions").length(); i++) {
                        KlassroomClient.this.user.getSubscriptions().add(new KRSubscription(data.optJSONArray("subscriptions").optJSONObject(i)));
                    }
                }
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Get and updates classes
     *
     * @param handler the handler
     */
    public void getKlasses(final KRApiHandler handler) {
        // Users and klasses are merged first so the counter loops below cover klasses that arrived
        // in this same response.
        this.postAPI("klass.list", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {

                if (data.has("users")) {
                    KRUser.insertOrUpdateAll(data.optJSONObject("users"));
                }
                if (data.has("klasses")) {
                    KRKlass.insertOrUpdateAll(data.optJSONObject("klasses"));
                }
                // For each counter key present, every local klass is set from it, with 0 for ids
                // the response omits.
                if (data.has("unread_posts")) {
                    JSONObject unreadPosts = data.optJSONObject("unread_posts");
                    for (KRKlass klass : KlassroomClient.this.getKlasses().values()) {
                        klass.setUnreadPosts(unreadPosts.optInt(klass.getId(), 0));
                    }
                }
                if (data.has("unread_comments")) {
                    JSONObject unreadComments = data.optJSONObject("unread_comments");
                    for (KRKlass klass : KlassroomClient.this.getKlasses().values()) {
                        klass.setUnreadComments(unreadComments.optInt(klass.getId(), 0));
                    }
                }
                if (data.has("unprocessed_comments")) {
                    JSONObject unprocessedComments = data.optJSONObject("unprocessed_comments");
                    for (KRKlass klass : KlassroomClient.this.getKlasses().values()) {
                        klass.setUnprocessedComments(unprocessedComments.optInt(klass.getId(), 0));
                    }
                }
                if (data.has("unprocessed_requests")) {
                    JSONObject unprocessedRequests = data.optJSONObject("unprocessed_requests");
                    for (KRKlass klass : KlassroomClient.this.getKlasses().values()) {
                        klass.setUnprocessedRequests(unprocessedRequests.optInt(klass.getId(), 0));
                    }
                }

                if (data.has("new_offers")) {

                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Method to get and update chat list
     *
     * @param handler the handler
     */
    public void getChats(final KRApiHandler handler) {
        // Chats are merged before unread counts are applied, so chats new in this response get
        // their counts too.
        this.postAPI("chat.list", null, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data.has("chats")) {
                    KRChat.insertOrUpdateAll(data.optJSONObject("chats"));
                }

                if (data.has("unread_messages")) {
                    JSONObject unreadMessages = data.optJSONObject("unread_messages");
                    for (KRChat chat : KlassroomClient.this.getChats().values()) {
                        chat.setUnreadMessages(unreadMessages.optInt(chat.getId(), 0));
                    }
                }

                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }


    public void removeOffer(String offerID) {
        // Local only; no request is sent to the server.
        this.getOffers().remove(offerID);
    }


    /**
     * Method to get and update the active prime offers
     *
     * @param country the country
     * @param handler the handler
     */
    public void getOffers(String country, final KRApiHandler handler) {
        // Offers are added or updated through KRPrimeOffer.insertOrUpdateAll; the map is not
        // cleared here.
        RequestParams params = new RequestParams();
        params.put("countryID", country);
        this.postAPI("prime_offer.active", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                if (data.has("offers")) {
                    KRPrimeOffer.insertOrUpdateAll(data.optJSONObject("offers"));
                }
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Renew current auth token
     *
     * @param handler the handler to call in success message
     */
    public void renewToken(final KRApiHandler handler) {
        // By the time this runs, parseData has already saved a string auth_token, so setAuthToken
        // here stores the same value again.
        this.postAPI("auth.renew_token", null, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap data) {
                try {
                    if (data.containsKey("auth_token")) {
                        KlassroomClient.this.setAuthToken((String) data.get("auth_token"));
                    }
                    if (handler != null) {
                        handler.onSuccess();
                    }
                } catch (Exception ex) {
                    if (handler != null) {
                        handler.onError(new KRException(ex.getMessage()));
                    }
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Gets the requests from server and update local object
     *
     * @param handler the handler
     */
    public void getUserRequests(final KRApiHandler handler) {
        this.postAPI("join_request.list", null, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap data) {
                // The whole request map is replaced by the array in the reply; entries that fail
                // to parse are skipped.
                if (data.containsKey("requests")) {
                    KlassroomClient.this.setRequests(new HashMap<String, KRJoinRequest>());
                    JSONArray list = (JSONArray) data.get("requests");
                    for (int i = 0; i < list.length(); i++) {
                        try {
                            JSONObject obj = list.getJSONObject(i);
                            KRJoinRequest req = new KRJoinRequest(obj);
                            KlassroomClient.this.getRequests().put(req.getId(), req);
                        } catch (JSONException e) {
                        }
                    }
                    // The user's request count becomes the number of parsed entries, e.g. three
                    // items with one bad entry gives 2.
                    KlassroomClient.getInstance().getUser().setRequestCount(KlassroomClient.this.getRequests().size());
                    KlassroomClient.getInstance().triggerEvent(KREvent.counts_updated);
                }
                if (handler != null) {
                    handler.onSuccess();
                }
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) {
                    handler.onError(error);
                }
            }
        });
    }

    /**
     * Posts a call to an API method, renewing the token when it has expired
     *
     * @param method  the method
     * @param params  the params
     * @param handler the handler
     */
    @SuppressWarnings("rawtypes")
    public void postAPI(final String method, @Nullable RequestParams params, @Nullable final KRApiHandler handler) {

        // Null params are allowed; a new set is created so the common fields can be added.
        if (params == null) {
            params = new RequestParams();
        }
        // These five fields go with every call and overwrite any entries of the same name the
        // caller put in params.
        params.put("auth_token", getAuthToken());
        params.put("app_id", getAppID());
        params.put("culture", getCulture());
        params.put("device", getDeviceID());
        params.put("version", 3.04);

        // The method name is the last path segment, e.g. klass.list is posted to
        // API_URL/klass.list.
        String url = KlassroomClient.API_URL + "/" + method;
        // A new HTTP client is built for each call with ports 80 and 443.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // Up to 7 retries with 2000 ms between them; 40000 ms to connect and 400000 ms for the
        // response.
        client.setMaxRetriesAndTimeout(7, 2000);
        client.setConnectTimeout(40000);
        client.setResponseTimeout(400000);
        client.addHeader("Accept-Encoding", "gzip");
        // Keeps the same params object so a retry after token renewal can reuse it with the new
        // token.
        final RequestParams finalParams = params;
        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A successful HTTP reply can still carry an API error, signalled by ok being
                    // false.
                    if (!response.getBoolean("ok")) {
                        // errco 401 removes the stored token before the error is handled any
                        // further.
                        if (response.getInt("errco") == 401) {
                            KlassroomClient.this.removeToken();
                        }
                        // Any error other than expired_token becomes a KRException with the server
                        // message and code, caught below and passed to onError.
                        if (!"expired_token".equalsIgnoreCase(response.getString("error"))) {
                            throw new KRException(response.getString("message"), response.getInt("errco"));
                        } else {
                            // For expired_token the token is renewed and the same method is posted
                            // again with the new token and the same handler; a failed renewal
                            // reaches the handler as onError.
                            KlassroomClient.this.renewToken(new KRApiHandler() {
                                @Override
                                public void onSuccess() {
                                    finalParams.put("auth_token", KlassroomClient.this.getAuthToken());
                                    KlassroomClient.this.postAPI(method, finalParams, handler);
                                }

                                @Override
                                public void onError(KRException error) {
                                    if (handler != null) {
                                        handler.onError(error);
                                    }
                                }
                            });
                        }
                    } else {
                        if (handler != null) {
                            // The handler is called three times in a row, with the map, the raw
                            // JSON and no argument, so each KRApiHandler overrides the form it
                            // needs; one that overrides several forms runs each of them.
                            HashMap<String, Object> data = parseData(response);
                            handler.onSuccess(data);
                            handler.onSuccess(response);
                            handler.onSuccess();
                        }
                    }
                } catch (KRException e) {
                    // Carries the server message and errco to the caller unchanged.
                    if (handler != null) {
                        handler.onError(e);
                    }
                } catch (Exception e) {
                    // Anything else, such as a missing ok key or an exception thrown inside a
                    // handler callback, is wrapped with its message.
                    if (handler != null) {
                        handler.onError(new KRException(e.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Transport failures go to the server listeners, always with code 500 whatever
                // the HTTP status, and to the handler of this call as onError.
                final KRServerException serverException = new KRServerException(throwable.getMessage(), 500);
                for (KRServerListener listener : KlassroomClient.this.serverListeners) {
                    listener.onServerConnectionError(serverException);
                }
                if (handler != null) {
                    handler.onError(new KRException(throwable.getMessage()));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // Variant for a reply body that is a plain string rather than JSON; reported the
                // same way.
                KRServerException serverException = new KRServerException(throwable.getMessage(), 500);
                for (KRServerListener listener : KlassroomClient.this.serverListeners) {
                    listener.onServerConnectionError(serverException);
                }
                if (handler != null) {
                    handler.onError(new KRException(throwable.getMessage()));
                }
            }


            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Upload and download progress is passed on to the handler as it arrives.
                super.onProgress(bytesWritten, totalSize);
                if (handler != null) {
                    handler.onProgress(bytesWritten, totalSize);
                }
            }
        });
    }

    public void addServerListener(KRServerListener listener) {
        // No duplicate check: a listener added twice is notified twice.
        this.serverListeners.add(listener);
    }

    public void removeServerListener(KRServerListener listener) {
        this.serverListeners.remove(listener);
    }

    public void triggerEvent(final KREvent event) {
        // Extras default to an empty map, never null.
        this.triggerEvent(event, new HashMap<String, Object>());
    }

    public void triggerEvent(final KREvent event, final HashMap<String, Object> extras) {
        // Delivery is always posted to the main looper, even from the main thread, so listeners
        // run after the current code returns and share the same extras map.
        new Handler(this.getApplication().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (KREventListener listener : KlassroomClient.this.eventListeners) {
                    listener.onKREvent(event, extras);
                }
            }
        });
    }

    public void triggerServerEvent(final KRServerStatus event) {
        // Status changes are delivered the same way, one posted Runnable per change.
        new Handler(this.getApplication().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (KRServerListener listener : KlassroomClient.this.serverListeners) {
                    listener.onServerStatusChange(event);
                }
            }
        });
    }

    public void addEventListener(KREventListener listener) {
        // Same as server listeners: no duplicate check, so a listener added twice hears each event
        // twice.
        this.eventListeners.add(listener);
    }

    public void removeEventListener(KREventListener listener) {
        this.eventListeners.remove(listener);
    }

    /**
     * Convert JSONObject to hashmap extracting token
     *
     * @param object the object
     * @return the hash map
     */
    private HashMap parseData(JSONObject object) {
        // Builds a map of every top-level key of the response. A string auth_token value is also
        // stored as the current token as a side effect. Keys whose value cannot be read are skipped.
        HashMap data = new HashMap();
        if (object != null) {
            Iterator<String> iter = object.keys();
            while (iter.hasNext()) {
                try {
                    String key = iter.next();
                    if (key.equalsIgnoreCase("auth_token") && object.get(key) instanceof String) {
                        setAuthToken(object.getString("auth_token"));
                    }
                    // A JSON null is stored as the org.json NULL marker rather than as a Java
                    // null.
                    data.put(key, object.get(key));
                } catch (JSONException ignore) {
                }
            }
        }
        return data;
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.StanzaListener#processStanza(org.jivesoftware.smack.packet.Stanza)
     */
    @Override
    public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
        // Smack calls this on its own threads; each stanza is posted to the main looper and
        // handled there, so every map change below happens on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final Stanza stanza = packet;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Errors from the posted call are swallowed.
                        processStanza(stanza);
                    } catch (Exception e) {
                    }
                }
            });
            return;
        }
        // Only Message stanzas are handled; presence and other stanzas are ignored.
        if (packet instanceof Message) {
            final Message message = (Message) packet;
            try {
                // The body must be a JSON object whose event field names a KREvent constant; a
                // non-JSON body, an unknown name or any failure inside a branch ends in the outer
                // catch, and the stanza is dropped without any event.
                JSONObject obj = new JSONObject(message.getBody());
                KREvent event = KREvent.valueOf(obj.getString("event"));
                HashMap<String, Object> extras = new HashMap<>();
                switch (event) {
                    // Users are merged with false as the second argument, then the klass is
                    // inserted or updated under its own id.
                    case klass_edited: {
                        if (obj.has("users")) {
                            KRUser.insertOrUpdateAll(obj.getJSONObject("users"), false);
                        }
                        if (obj.has("klass")) {
                            String klassID = obj.getJSONObject("klass").getString("id");
                            KRKlass klass = KlassroomClient.this.getKlasses().get(klassID);
                            try {
                                KRKlass.insertOrUpdate(klassID, obj.getJSONObject("klass"));
                            } catch (JSONException e) {
                            }
                        }
                        this.triggerEvent(KREvent.klass_edited);
                        break;
                    }
                    // Same merge as klass_edited, followed by the klass_joined event.
                    case klass_joined: {
                        if (obj.has("users")) {
                            KRUser.insertOrUpdateAll(obj.getJSONObject("users"), false);
                        }
                        if (obj.has("klass")) {
                            String klassID = obj.getJSONObject("klass").getString("id");
                            KRKlass klass = KlassroomClient.this.getKlasses().get(klassID);
                            try {
                                KRKlass.insertOrUpdate(klassID, obj.getJSONObject("klass"));
                            } catch (JSONException e) {
                            }
                        }
                        this.triggerEvent(KREvent.klass_joined);
                        break;
                    }

                    // Removes the departing user from the klass's members and recomputes the
                    // active members; the klass must be loaded locally.
                    case klass_leave:
                        KlassroomClient.getInstance().getKlasses().get(obj.getString("klass")).getMembers().remove(obj.getString("user"));
                        KlassroomClient.getInstance().getKlasses().get(obj.getString("klass")).refreshActiveMembers();
                        this.triggerEvent(KREvent.klass_leave);
                        break;
                    // removeKlass also drops the chats that belong to the klass.
                    case klass_left: {
                        KlassroomClient.getInstance().removeKlass(obj.getString("klass"));
                        this.triggerEvent(KREvent.klass_left);
                        break;
                    }
                    case klass_deleted: {
                        KlassroomClient.getInstance().removeKlass(obj.getString("klass"));
                        this.triggerEvent(KREvent.klass_deleted);
                        break;
                    }
                    // Only the closed flag changes; the open event below sets it back.
                    case klass_closed:
                        KlassroomClient.getInstance().getKlasses().get(obj.getString("klass")).setClosed(true);
                        this.triggerEvent(KREvent.klass_closed);
                        break;
                    case klass_open:
                        KlassroomClient.getInstance().getKlasses().get(obj.getString("klass")).setClosed(false);
                        this.triggerEvent(KREvent.klass_open);
                        break;
                    // The updated chat is passed to listeners under the key chat.
                    case chat_closed: {
                        KRChat chat = KlassroomClient.getInstance().getChats().get(obj.getString("chat"));
                        chat.setClosed(true);
                        extras.put("chat", chat);
                        this.triggerEvent(event, extras);
                        break;
                    }
                    // Extras stay empty because the chat has already been removed.
                    case chat_left: {
                        KlassroomClient.getInstance().getChats().remove(obj.getString("chat"));
                        this.triggerEvent(event, extras);
                        break;
                    }
                    case chat_deleted: {
                        KlassroomClient.getInstance().getChats().remove(obj.getString("chat"));
                        this.triggerEvent(event, extras);
                        break;
                    }
                    // The chat stays loaded; only the departing member is removed.
                    case chat_leave: {
                        KRChat chat = KlassroomClient.getInstance().getChats().get(obj.getString("chat"));
                        chat.getMembers().remove(obj.getString("user"));
                        extras.put("chat", chat);
                        this.triggerEvent(event, extras);
                        break;
                    }
                    case chat_open:
                        KRChat chat = KlassroomClient.getInstance().getChats().get(obj.getString("chat"));
                        chat.setClosed(false);
                        extras.put("chat", chat);
                        this.triggerEvent(event, extras);
                        break;

                    // Listeners get no extras and read the new chat from getChats.
                    case chat_created:
                        KRChat.insertOrUpdate(obj.getJSONObject("chat").getString("id"), obj.getJSONObject("chat"));
                        this.triggerEvent(event);
                        break;

                    // Counted only when the id is new, so a repeated event does not raise the
                    // user's request count twice; both events fire either way.
                    case join_request_sent: {
                        KRJoinRequest newRequest = new KRJoinRequest(obj.getJSONObject("request"));
                        if (!KlassroomClient.getInstance().getRequests().containsKey(newRequest.getId())) {
                            KlassroomClient.getInstance().getRequests().put(newRequest.getId(), newRequest);
                            this.user.updateRequestCount(1);
                        }
                        this.triggerEvent(KREvent.join_request_sent);
                        this.triggerEvent(KREvent.counts_updated);
                        break;
                    }
                    // A missing requestID becomes an empty string, which matches no entry, so the
                    // count drops only for requests known locally.
                    case join_request_cancelled: {
                        String requestID = obj.optString("requestID", "");
                        if (KlassroomClient.getInstance().getRequests().containsKey(requestID)) {
                            KlassroomClient.getInstance().getRequests().remove(requestID);
                            this.user.updateRequestCount(-1);
                        }
                        this.triggerEvent(KREvent.join_request_cancelled);
                        this.triggerEvent(KREvent.counts_updated);
                        break;
                    }
                    // Here counts_updated is queued before the specific event, and both reach
                    // listeners on the main thread in that order.
                    case join_request_processed: {
                        String requestID = obj.optString("requestID", "");
                        if (KlassroomClient.getInstance().getRequests().containsKey(requestID)) {
                            KlassroomClient.getInstance().getRequests().remove(requestID);
                            this.user.updateRequestCount(-1);
                        }
                        this.triggerEvent(KREvent.counts_updated);
                        this.triggerEvent(KREvent.join_request_processed);
                        break;
                    }

                    case join_request_accepted: {
                        String requestID = obj.optString("requestID", "");
                        if (KlassroomClient.getInstance().getRequests().containsKey(requestID)) {
                            KlassroomClient.getInstance().getRequests().remove(requestID);
                            this.user.updateRequestCount(-1);
                        }
                        this.triggerEvent(KREvent.counts_updated);
                        this.triggerEvent(KREvent.join_request_accepted);
                        break;
                    }
                    case join_request_rejected: {
                        String requestID = obj.optString("requestID", "");
                        if (KlassroomClient.getInstance().getRequests().containsKey(requestID)) {
                            KlassroomClient.getInstance().getRequests().remove(requestID);
                            this.user.updateRequestCount(-1);
                        }
                        this.triggerEvent(KREvent.counts_updated);
                        this.triggerEvent(KREvent.join_request_rejected);
                        break;
                    }
                    // Same handling as join_request_sent, with its own event name.
                    case join_request_received:
                        KRJoinRequest newRequest = new KRJoinRequest(obj.getJSONObject("request"));
                        if (!KlassroomClient.getInstance().getRequests().containsKey(newRequest.getId())) {
                            KlassroomClient.getInstance().getRequests().put(newRequest.getId(), newRequest);
                            this.user.updateRequestCount(1);
                        }
                        this.triggerEvent(KREvent.join_request_received);
                        this.triggerEvent(KREvent.counts_updated);
                        break;
                    // role must name a KRMemberRole constant and the user must be a member of the
                    // klass; otherwise the outer catch drops the event.
                    case member_role_changed:
                        KRKlass klassToChange = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        extras.put("klass", klassToChange);
                        klassToChange.getMembers().get(obj.getString("user")).setRole(KRMemberRole.valueOf(obj.getString("role")));
                        klassToChange.refreshActiveMembers();
                        this.triggerEvent(KREvent.member_role_changed, extras);
                        break;
                    // When the removed user is the current user (usernames compared ignoring
                    // case), the whole klass is removed locally; otherwise only that member is.
                    // refreshActiveMembers still runs on the klass held here.
                    case member_removed:
                        KRKlass klassToRemove = KlassroomClient.getInstance().getKlasses().get(obj.getString("klass"));
                        if (KlassroomClient.getInstance().getUser().getUsername().equalsIgnoreCase(obj.getString("user"))) {
                            KlassroomClient.getInstance().removeKlass(klassToRemove.getId());
                        } else {
                            klassToRemove.getMembers().remove(obj.getString("user"));
                        }
                        extras.put("klass", klassToRemove);
                        klassToRemove.refreshActiveMembers();
                        this.triggerEvent(KREvent.member_removed, extras);
                        break;
                    // An unknown request is created only when new is true; a known one is rebuilt
                    // from the payload, and updateCount receives the status it had before the
                    // rebuild, or null for a new one.
                    case request: {
                        boolean isNew = obj.optBoolean("new", false);
                        KRKlass requestKlass = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        KRRequest existingRequest = requestKlass.getRequests().get(obj.getString("requestID"));

                        if (existingRequest == null) {
                            if (isNew) {
                                KRRequest newKRRequest = new KRRequest(obj.getJSONObject("request"));
                                requestKlass.getRequests().put(newKRRequest.getId(), newKRRequest);
                                newKRRequest.updateCount(null);
                                extras.put("request", newKRRequest);
                                this.triggerEvent(KREvent.request, extras);
                            }
                        } else {
                            KRRequestStatus status = existingRequest.getStatus();
                            existingRequest.build(obj.getJSONObject("request"));
                            existingRequest.updateCount(status);
                            extras.put("request", existingRequest);
                            this.triggerEvent(KREvent.request, extras);
                        }
                        break;
                    }
                    // Extras hold the removed request, or null when it was not known locally.
                    case request_deleted: {
                        KRKlass oldRequestKlass = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        KRRequest oldRequest = oldRequestKlass.getRequests().get(obj.getString("requestID"));
                        if (oldRequest != null) {
                            oldRequestKlass.getRequests().remove(obj.getString("requestID"));
                        }
                        extras.put("request", oldRequest);
                        this.triggerEvent(KREvent.request_deleted, extras);
                        break;
                    }
                    // Unknown and not new is ignored, unknown and new is added, known is rebuilt.
                    // A new message from someone other than the current user raises the chat's
                    // unread count by one, and the chat's last activity and last message move to
                    // it.
                    case chat_message: {
                        KRChat cChat = KlassroomClient.getInstance().getChats().get(obj.getString("chatID"));
                        KRChatMessage message2 = cChat.getMessages().get(obj.getString("messageID"));
                        boolean isNew = obj.optBoolean("new", false);
                        if (message2 == null) {
                            if (isNew) {
                                KRChatMessage newMessage = new KRChatMessage(obj.getJSONObject("message"));
                                cChat.getMessages().put(newMessage.getId(), newMessage);
                                if (!this.getUser().getUsername().equalsIgnoreCase(obj.optString("userID"))) {
                                    cChat.setUnreadMessages(cChat.getUnreadMessages() + 1);
                                }
                                cChat.setLastActivityDate(newMessage.getDate());
                                cChat.setLastMessage(newMessage);
                                extras.put("message", newMessage);
                                this.triggerEvent(KREvent.chat_message, extras);
                            }
                        } else {
                            message2.build(obj.getJSONObject("message"));
                            extras.put("message", message2);
                            this.triggerEvent(KREvent.chat_message, extras);
                        }
                        break;
                    }
                    // last_message, when present, replaces the chat's last message; extras hold
                    // the removed message, or null when it was not loaded.
                    case chat_message_deleted: {
                        KRChat cChat = KlassroomClient.getInstance().getChats().get(obj.getString("chatID"));
                        KRChatMessage message2 = cChat.getMessages().get(obj.getString("messageID"));
                        if (message2 != null) {
                            cChat.getMessages().remove(obj.getString("messageID"));
                        }
                        if (obj.has("last_message")) {
                            cChat.setLastMessage(new KRChatMessage(obj.optJSONObject("last_message")));
                        }
                        extras.put("message", message2);
                        this.triggerEvent(KREvent.chat_message_deleted, extras);
                        break;
                    }
                    // A title is applied directly to the loaded chat, and a full chat object is
                    // merged as well when sent.
                    case chat_edited: {
                        KRChat cChat = KlassroomClient.getInstance().getChats().get(obj.getString("chatID"));
                        if (obj.has("title")) {
                            cChat.setTitle(obj.getString("title"));
                        }
                        if (obj.has("chat")) {
                            KRChat.insertOrUpdate(obj.getString("chatID"), obj.getJSONObject("chat"));
                        }
                        extras.put("chat", cChat);
                        this.triggerEvent(KREvent.chat_edited, extras);
                        break;
                    }
                    // A new post from another user adds one to the klass's unread posts; the
                    // current user's own new post is marked viewed instead.
                    case post: {
                        KRKlass pKlass = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        KRPost post = pKlass.getPosts().get(obj.getString("postID"));
                        boolean isNew = obj.optBoolean("new", false);
                        if (post == null) {
                            if (isNew) {
                                KRPost newPost = new KRPost(obj.getJSONObject("post"));
                                pKlass.getPosts().put(newPost.getId(), newPost);
                                if (!this.getUser().getUsername().equalsIgnoreCase(obj.optString("userID"))) {
                                    pKlass.setUnreadPosts(pKlass.getUnreadPosts() + 1);
                                } else {
                                    newPost.setViewed(true);
                                }
                                pKlass.setLastActivityDate(newPost.getDate());
                                extras.put("post", newPost);
                                this.triggerEvent(KREvent.post, extras);
                            } else {
                                // Unknown, not new post: only forwarded when it carries homework
                                KRPost newPost = new KRPost(obj.getJSONObject("post"));
                                if (newPost.getHomework() != null) {
                                    extras.put("post", newPost);
                                    this.triggerEvent(KREvent.post, extras);
                                }
                            }
                        } else {
                            // A known post is rebuilt in place, so listeners receive the same
                            // object they may already hold.
                            post.build(obj.getJSONObject("post"));
                            extras.put("post", post);
                            this.triggerEvent(KREvent.post, extras);
                        }
                        break;
                    }
                    case post_deleted: {
                        KRKlass pDKlass = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        KRPost post = pDKlass.getPosts().get(obj.getString("postID"));
                        if (post != null) {
                            pDKlass.getPosts().remove(obj.getString("postID"));
                        }
                        extras.put("post", post);
                        this.triggerEvent(KREvent.post_deleted, extras);
                        break;
                    }
                    // The event fires only when the stored view count changes, e.g. 4 to 5; a
                    // repeated 5 fires nothing. The post is marked viewed when the viewer is the
                    // current user.
                    case post_viewed: {
                        KRKlass pVKlass = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        KRPost post = pVKlass.getPosts().get(obj.getString("postID"));
                        if (post != null) {
                            long prev = post.getViewsCount();
                            post.setViewsCount(obj.optInt("count"));
                            long current = post.getViewsCount();
                            if (obj.optString("userID").equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername())) {
                                post.setViewed(true);
                            }
                            if (prev != current) {
                                extras.put("post", post);
                                this.triggerEvent(KREvent.post_viewed, extras);
                            }
                        }
                        break;
                    }
                    // Same rule as post_viewed, applied to a chat message.
                    case chat_message_viewed: {
                        KRChat mChat = KlassroomClient.getInstance().getChats().get(obj.getString("chatID"));
                        KRChatMessage message2 = mChat.getMessages().get(obj.getString("messageID"));
                        if (message2 != null) {
                            long prev = message2.getViewsCount();
                            message2.setViewsCount(obj.optInt("count"));
                            long current = message2.getViewsCount();
                            if (obj.optString("userID").equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername())) {
                                message2.setViewed(true);
                            }
                            if (prev != current) {
                                extras.put("message", message2);
                                this.triggerEvent(KREvent.chat_message_viewed, extras);
                            }
                        }
                        break;
                    }
                    // The count and the reaction map are always replaced; user_reaction applies
                    // only when the event is about the current user, and a missing value clears
                    // it. The event fires even for an unknown post, with null in extras.
                    case post_reaction: {
                        KRKlass pVKlass = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        KRPost post = pVKlass.getPosts().get(obj.getString("postID"));
                        if (post != null) {
                            post.setReactionsCount(obj.optInt("reactions_count"));
                            post.setReactions(obj.optJSONObject("reactions"));
                            if (obj.optString("userID").equalsIgnoreCase(KlassroomClient.getInstance().getUser().getUsername())) {
                                if (obj.optString("user_reaction", null) == null) {
                                    post.setUserReaction(null);
                                } else {
                                    post.setUserReaction(KRReaction.valueOf(obj.optString("user_reaction")));
                                }
                            }
                        }
                        extras.put("post", post);
                        this.triggerEvent(KREvent.post_reaction, extras);
                        break;
                    }
                    // comments_count replaces the stored count. A new comment from another user
                    // counts as unread when isValid, otherwise as unprocessed, e.g. a valid one
                    // raises the klass's unread comments from 2 to 3.
                    case post_comment: {
                        KRKlass pKlass = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        KRPost post = pKlass.getPosts().get(obj.optString("postID"));
                        if (post != null) {
                            post.setCommentsCount(obj.optInt("comments_count"));
                            KRComment filteredComment = post.getComments().get(obj.optString("commentID"));
                            if (filteredComment != null) {
                                filteredComment.build(obj.optJSONObject("comment"));
                            } else {
                                filteredComment = new KRComment(obj.optJSONObject("comment"));
                                post.getComments().put(filteredComment.getId(), filteredComment);
                            }
                            if (obj.optBoolean("new", false) && !KlassroomClient.getInstance().getUser().getUsername().equalsIgnoreCase(filteredComment.getUserID())) {
                                if (filteredComment.isValid()) {
                                    pKlass.setUnreadComments(pKlass.getUnreadComments() + 1);
                                } else {
                                    pKlass.setUnprocessedComments(pKlass.getUnprocessedComments() + 1);
                                }
                            }
                            extras.put("post", post);
                            extras.put("comment", filteredComment);
                            this.triggerEvent(KREvent.post_comment, extras);
                        } else {
                            // Post not loaded locally: only the klass counters change and no event
                            // is fired.
                            boolean isNew = obj.optBoolean("new", false);
                            KRComment filteredComment = new KRComment(obj.optJSONObject("comment"));
                            if (isNew && !KlassroomClient.getInstance().getUser().getUsername().equalsIgnoreCase(filteredComment.getUserID())) {
                                if (filteredComment.isValid()) {
                                    pKlass.setUnreadComments(pKlass.getUnreadComments() + 1);
                                } else {
                                    pKlass.setUnprocessedComments(pKlass.getUnprocessedComments() + 1);
                                }
                            }
                        }
                        break;
                    }
                    // The comment is looked up before removal so listeners still get it in extras,
                    // null when the post or comment is unknown.
                    case post_comment_deleted: {
                        KRKlass pVKlass = KlassroomClient.getInstance().getKlasses().get(obj.getString("klassID"));
                        KRPost post = pVKlass.getPosts().get(obj.getString("postID"));
                        KRComment filteredComment = post != null ? post.getComments().get(obj.optString("commentID")) : null;
                        if (post != null) {
                            post.setCommentsCount(obj.optInt("comments_count"));
                            post.getComments().remove(obj.optString("commentID"));
                        }
                        extras.put("post", post);
                        extras.put("comment", filteredComment);
                        this.triggerEvent(KREvent.post_comment_deleted, extras);
                        break;
                    }
                    // Events without a branch here are ignored.
                    default:
                        break;
                }

            } catch (Exception e) {
            }
        }
    }
}
