/*
 * Keeps a single process-wide instance that owns shared caches, the app event listener list, the
 * music manager and a BillingProcessor for which it is also the callback handler. Events posted
 * through triggerEvent reach listeners on the main thread. Subscription checks first count the
 * user's server-side Android subscriptions, then refresh owned purchases from Google Play, then
 * send purchase tokens to KRClient for verification only when something looks expired or
 * unaccounted for. Static helpers store per-user view settings in AppPreferenceManager under keys
 * suffixed with the current user's id. Most of these helpers require a logged-in user.
 */
package co.velvovex.klassroom.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.listener.KRAppEventListener;
import co.velvovex.klassroom.model.chat.ChatSortType;
import co.velvovex.klassroom.model.chat.ChatViewType;
import co.velvovex.klassroom.model.chat.KRSavedChatMessage;
import co.velvovex.klassroom.player.music.lib.model.PlayerViewType;
import co.velvovex.klassroom.player.music.main.KRMusicManager;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KRSubscriptionType;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRChatMessage;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRProduct;
import co.velvovex.klassroom.sdk.klassroom.model.KRSubscription;
import co.velvovex.klassroom.util.AppPreferenceManager;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.KRBottomMusicPlayerView;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KlassroomManager implements BillingProcessor.IBillingHandler {
    /**
     * Declared volatile so that other threads see the instance only after it is fully constructed,
     * which the double-checked locking in getInstance depends on.
     */
    private static volatile KlassroomManager instance;

    /**
     * These maps are handed out by reference through their getters, so callers add and remove
     * entries directly and all share the same contents.
     */
    private HashMap<String, KRMediaPlayer> audioPlayers;
    private List<KRAppEventListener> eventListeners;
    private HashMap<String, KRFile> fileManager;
    private HashMap<String, Bitmap> bitmapManager;
    private KRChatMessage copiedMessage;
    private HashMap<String, KRSavedChatMessage> savedMessages;
    /**
     * A public mutable list shared by any code holding the manager; nothing here adds to it or
     * clears it.
     */
    public ArrayList<KRAttachment> cacheMedias;
    public KRMusicManager musicManager;
    public KRBottomMusicPlayerView bottomMusicPlayerView;
    /**
     * The billing processor is created once in the constructor and reports back to this object
     * through the IBillingHandler callbacks below.
     */
    BillingProcessor bp;

    /**
     * A public flag that this class only initializes; other code sets and reads it.
     */
    public boolean isRegistration = false;

    private KlassroomManager() {
        audioPlayers = new HashMap<String, KRMediaPlayer>();
        eventListeners = new ArrayList<>();
        fileManager = new HashMap<String, KRFile>();
        bitmapManager = new HashMap<String, Bitmap>();
        copiedMessage = null;
        savedMessages = new HashMap<>();
        musicManager = null;
        cacheMedias = new ArrayList<>();
        bottomMusicPlayerView = null;

        // Passing this as the handler routes purchase, error and initialization callbacks to the
        // overrides in this class.
        bp = new BillingProcessor(KRApplication.getInstance().getAppContext(), "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        musicManager = new KRMusicManager(KRApplication.getInstance().getAppContext());

        // The check runs after the billing processor and music manager have been built. A second
        // construction, for example through reflection, therefore still creates both before it
        // throws.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Locks on KRClient.class rather than on this class, so any other code synchronizing on
     * KRClient.class competes for the same lock during first creation.
     */
    public static KlassroomManager getInstance() {
        if (instance == null) {
            synchronized (KRClient.class) {
                if (instance == null) {
                    instance = new KlassroomManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the shared instance in place of whatever object was being resolved.
     */
    protected KlassroomManager readResolve() {
        return getInstance();
    }

    // event handler
    public void triggerEvent(final KRAppEvent event) {
        // Supplies an empty map, so listeners always receive a non-null params object.
        triggerEvent(event, new HashMap<>());
    }

    public void triggerEvent(final KRAppEvent event, final HashMap<String, Object> params) {
        // A new Handler on the main looper is made for each call. Listeners therefore run later,
        // on the main thread and in registration order, not inside the caller.
        Handler handler = new Handler(KRApplication.getInstance().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners must not add or remove listeners from inside onAppEvent, because
                // changing the ArrayList during this loop throws ConcurrentModificationException.
                for (KRAppEventListener listener : eventListeners) {
                    listener.onAppEvent(event, params);
                }
            }
        });
    }

    public void addEventListener(KRAppEventListener listener) {
        // Duplicates are allowed, so a listener added twice is called twice per event and needs
        // two removals.
        eventListeners.add(listener);
    }

    public void removeEventListener(KRAppEventListener listener){
        eventListeners.remove(listener);
    }

    public BillingProcessor getBillingProcessor() {
        return bp;
    }

    public HashMap<String, KRMediaPlayer> getAudioPlayers() {
        return audioPlayers;
    }

    public HashMap<String, Bitmap> getBitmapManager() {
        return bitmapManager;
    }

    public HashMap<String, KRFile> getFileManager() {
        return fileManager;
    }

    public KRChatMessage getCopiedMessage() {
        return copiedMessage;
    }

    public void setCopiedMessage(KRChatMessage copiedMessage) {
        this.copiedMessage = copiedMessage;
    }

    /**
     * Forwards the purchase to listeners under the keys "productId" and "details" with the
     * purchase_completed event.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("productId", productId);
        params.put("details", details);
        triggerEvent(KRAppEvent.purchase_completed, params);
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Every billing error is recorded to Crashlytics. Only error code 7 additionally starts a
     * subscription check, with isMaybeExpired set to true and no context, so the application
     * context is used.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        FirebaseCrashlytics.getInstance().recordException(error);
        if (errorCode == 7) {
            verifySubscription(true, null);
        }
    }

    /**
     * Refreshes the owned-purchase cache as soon as billing is ready, with no listener, so later
     * listOwnedSubscriptions calls reflect Google Play.
     */
    @Override
    public void onBillingInitialized() {
        bp.loadOwnedPurchasesFromGoogle(null);
    }

    /**
     * Resolves the product id through KRClient, then looks it up in the client's product map. It
     * returns null when no product object is stored for that id, and the stored value must be a
     * KRProduct.
     */
    public SkuDetails getProductLocally(final KRSubscriptionType subscriptionType, final boolean monthly) {
        String productId = KRClient.getInstance().getProduct(subscriptionType, monthly);
        SkuDetails result = null;
        if (KRClient.getInstance().getProductObjects().get(productId) != null) {
            result = ((KRProduct) KRClient.getInstance().getProductObjects().get(productId)).getSkuDetails();
        }
        return result;
    }

    public void getProductsAsync(final ArrayList<String> ids, final BillingProcessor.ISkuDetailsResponseListener listener) {
        bp.getSubscriptionsListingDetailsAsync(ids, listener);
    }

    public void getProductAsync(final KRSubscriptionType subscriptionType, final boolean monthly, final BillingProcessor.ISkuDetailsResponseListener listener) {
        bp.getSubscriptionListingDetailsAsync(KRClient.getInstance().getProduct(subscriptionType, monthly), listener);
    }

    /**
     * One-element arrays let the anonymous callbacks below read values built before the
     * asynchronous query. Nothing happens when no user is logged in or the billing processor is
     * not connected.
     */
    public void verifySubscription(final boolean isMaybeExpired, final Context context) {
        Context finalContext = context != null ? context : KRApplication.getInstance().getAppContext();
        final boolean[] isExpired = {isMaybeExpired};
        final int[] countOfPlatformAndroidSubscriptions = {0};
        if (KRClient.getInstance().getUser() != null) {
            for (KRSubscription sub: KRClient.getInstance().getUser().getSubscriptions().values()) {
                // Flags a possible expiry when any Android, non-trial subscription is expired and
                // not disabled.
                if (sub.isExpired() && !sub.isDisabled() && "android".equalsIgnoreCase(sub.getPlatform()) && !sub.isTrial()) {
                    isExpired[0] = true;
                }
                // Counts every Android, non-trial subscription, expired or not. For example, one
                // active and one expired Android subscription give a count of 2 and set isExpired.
                if ("android".equalsIgnoreCase(sub.getPlatform()) && !sub.isTrial()) {
                    countOfPlatformAndroidSubscriptions[0] += 1;
                }
            }
            if (bp.isConnected()) {
                bp.loadOwnedPurchasesFromGoogle(new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesSuccess() {
                        // Both the success and the error path run the same verification on the
                        // billing handler's thread. A failed refresh still compares against
                        // whatever owned purchases are cached.
                        bp.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                verify(countOfPlatformAndroidSubscriptions[0], finalContext, isExpired);
                            }
                        });
                    }

                    @Override
                    public void onQueryPurchasesError() {
                        bp.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                verify(countOfPlatformAndroidSubscriptions[0], finalContext, isExpired);
                            }
                        });
                    }
                });
            }
        }

    }

    /**
     * Treats a mismatch as expiry. If Google Play lists more owned subscriptions than the server
     * count, the receipt must be rechecked: a count of 1 with 2 owned sets isExpired.
     */
    private void verify(int countOfPlatformAndroidSubscriptions, Context context, boolean[] isExpired) {
        JSONObject receiptData = new JSONObject();
        if (bp.listOwnedSubscriptions().size() > countOfPlatformAndroidSubscriptions) {
            isExpired[0] = true;
        }
        // Builds a map from product id to purchase token. An entry is skipped when its
        // purchaseInfo is null or the JSON put fails.
        for (String productId: bp.listOwnedSubscriptions()) {
            TransactionDetails transactionDetails = bp.getSubscriptionTransactionDetails(productId);
            PurchaseInfo purchaseInfo = transactionDetails.purchaseInfo;

            if (purchaseInfo != null) {
                try {
                    receiptData.put(purchaseInfo.purchaseData.productId, purchaseInfo.purchaseData.purchaseToken);
                } catch (JSONException e) {
                }
            }

        }
        // The receipt is sent only when expiry was flagged by the caller, by the server scan or by
        // the count comparison above. Otherwise nothing is sent and no event fires.
        if (isExpired[0]) {
            KRClient.getInstance().verifyReceipt(receiptData, new KRApiHandler() {
                @Override
                public void onSuccess() {
                    // Success is announced through KRClient's own event mechanism, not through
                    // this class's listeners.
                    KRClient.getInstance().triggerEvent(KREvent.subscription);
                }

                @Override
                public void onError(KRException error) {
                    // The dialog calls use whichever context was passed in, which is the
                    // application context when verifySubscription received null.
                    ProgressDlg.closeprocess(context);
                    MessageDialog.showAlertMsg(context, KRApplication.getInstance().getString(R.string.str_title_error), error.getMessage());
                }
            });
        }
    }

    /**
     * Requires a logged-in user, since the key is built from the user id without a null check. A
     * missing or empty stored value yields MOST_RECENT, and anything else is parsed as Gson JSON.
     */
    public static ChatSortType getChatSortType(Context context) {
        String preferenceValue = AppPreferenceManager.getInstance(context).getString("chatSortType_" + KRClient.getInstance().getUser().getId(),"");
        Gson gson = new Gson();
        if (preferenceValue != null && !preferenceValue.isEmpty()) {
            return gson.fromJson(preferenceValue, new TypeToken<ChatSortType>() {}.getType());
        } else {
            return ChatSortType.MOST_RECENT;
        }
    }

    /**
     * Stored as Gson JSON under the per-user key that getChatSortType reads, so each account keeps
     * its own setting.
     */
    public static void setChatSortType(ChatSortType chatSortType, Context context) {
        Gson gson = new Gson();
        AppPreferenceManager.getInstance(context).setString("chatSortType_" + KRClient.getInstance().getUser().getId(), gson.toJson(chatSortType));
    }

    public static void setChatViewType(ChatViewType chatViewType, Context context) {
        Gson gson = new Gson();
        AppPreferenceManager.getInstance(context).setString("chatViewType_" + KRClient.getInstance().getUser().getId(), gson.toJson(chatViewType));
    }

    /**
     * Follows the same key scheme and null-user precondition as getChatSortType, with COMFORTABLE
     * as the default.
     */
    public static ChatViewType getChatViewType(Context context) {
        String preferenceValue = AppPreferenceManager.getInstance(context).getString("chatViewType_" + KRClient.getInstance().getUser().getId(),"");
        Gson gson = new Gson();
        if (preferenceValue != null && !preferenceValue.isEmpty()) {
            return gson.fromJson(preferenceValue, new TypeToken<ChatViewType>() {}.getType());
        } else {
            return ChatViewType.COMFORTABLE;
        }
    }

    public static void setPlayerViewType(PlayerViewType playerViewType, Context context) {
        Gson gson = new Gson();
        AppPreferenceManager.getInstance(context).setString("playerViewType_" + KRClient.getInstance().getUser().getId(), gson.toJson(playerViewType));
    }

    public static PlayerViewType getPlayerViewType(Context context) {
        // Unlike the chat settings, this returns the FLOATING default when no user is logged in
        // instead of dereferencing a null user.
        if (KRClient.getInstance().getUser() == null) return PlayerViewType.FLOATING;

        String preferenceValue = AppPreferenceManager.getInstance(context).getString("playerViewType_" + KRClient.getInstance().getUser().getId(),"");
        Gson gson = new Gson();
        if (preferenceValue != null && !preferenceValue.isEmpty()) {
            return gson.fromJson(preferenceValue, new TypeToken<PlayerViewType>() {}.getType());
        } else {
            return PlayerViewType.FLOATING;
        }
    }

    public static void setPlayerViewYPosition(int playerViewYPosition, Context context) {
        // Requires a logged-in user, because the key includes the user id.
        AppPreferenceManager.getInstance(context).setInt("playerViewYPosition_" + KRClient.getInstance().getUser().getId(), playerViewYPosition);
    }

    public static int getPlayerViewYPosition(Context context) {
        // The default is the second value from ScreenConfig.getWindowSize minus 180dp in pixels.
        // If that value is 2000 and dpToPx(180f) gives 360, the default is 1640.
        int def = ScreenConfig.getWindowSize(context)[1] - (int) MetricsHelper.dpToPx(180f);
        // With no logged-in user, the computed default is returned without reading preferences.
        if (KRClient.getInstance().getUser() == null) return def;

        return AppPreferenceManager.getInstance(context).getInt("playerViewYPosition_" + KRClient.getInstance().getUser().getId(), def);
    }

    /**
     * The view is created lazily on first add and kept after removal, so later adds reuse the same
     * instance. A null addToWindow throws when unboxed.
     */
    public void initPlayerView(Boolean addToWindow, Context context){
        if (addToWindow) {
            if (KlassroomManager.getInstance().bottomMusicPlayerView == null)
                KlassroomManager.getInstance().bottomMusicPlayerView = new KRBottomMusicPlayerView(context);
            KlassroomManager.getInstance().bottomMusicPlayerView.addViewToWindow(context);
        } else {
            if (KlassroomManager.getInstance().bottomMusicPlayerView != null)
                KlassroomManager.getInstance().bottomMusicPlayerView.removeViewFromWindow(context);
        }
    }

    /**
     * Returns the live map, so callers change the shared saved messages in place. setSavedMessages
     * replaces the map outright.
     */
    public HashMap<String, KRSavedChatMessage> getSavedMessages() {
        return savedMessages;
    }

    public void setSavedMessages(HashMap<String, KRSavedChatMessage> savedMessages) {
        this.savedMessages = savedMessages;
    }
}
