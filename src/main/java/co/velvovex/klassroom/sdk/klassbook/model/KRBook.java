/*
 * Holds one book record parsed from server JSON and runs its server actions, each posting to a
 * "klassbook/book.*" endpoint through KRClient. Most write actions follow one path: on success
 * they rebuild this object from the response's "book" object, push the same JSON into the shared
 * book map held by KRBookManager through insertOrUpdate, fire a KREvent carrying a book, then call
 * the caller's handler. Local page edits are queued by page ID in two pending lists, and save
 * sends them and removes them once the server accepts them. Owner, klass and user lookups fall
 * back to the caches held by the KRClient singleton.
 */
package co.velvovex.klassroom.sdk.klassbook.model;

import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookState;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookStatus;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookType;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRBookContent;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRTheme;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;
import co.velvovex.klassroom.sdk.klassroom.model.KRUser;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KRBook extends KRObject implements Cloneable {

    private String klassID;
    private String bookID;
    private String userID;
    private String parentID;
    private KRBookType type;
    private KRBookState state;
    /**
     * Starts as draft for books built by hand; build overwrites it from the JSON "status" value.
     */
    private KRBookStatus status = KRBookStatus.draft;
    private String title;
    private String subTitle;
    private String coverUrl;
    /**
     * A page count taken from the JSON "pages" number, kept apart from the page list inside
     * content, so the two can differ.
     */
    private int pages;
    private String coverThumbUrl;
    private String klassName;
    /**
     * The four dates stay null until set; build only replaces one when its key is present, so a
     * later rebuild without the key keeps the old value.
     */
    private Date createdAt = null;
    private Date updatedAt = null;
    private Date deletedAt = null;
    private Date blockedDate = null;
    private KRBookContent preview;
    private KRBookContent content;
    /**
     * Attachments keyed by attachment ID; build empties and refills it from "userLibrary", and
     * createAttachments adds to it.
     */
    private HashMap<String, KRAttachment> userLibrary = new HashMap<>();
    /**
     * Purchases keyed by the JSON key; unlike userLibrary, build merges into this map and never
     * removes entries.
     */
    private HashMap<String, KRBookPurchase> purchases = new HashMap<>();
    /**
     * Boxed flags defaulting to false; build overwrites each one only when its key is present in
     * the JSON.
     */
    private Boolean isShared = false;
    private Boolean isPurchased = false;
    private Boolean isDeleted = false;
    private String deletedBy;
    /**
     * Set only through setUser; getUser falls back to the client's user cache when this is null.
     */
    private KRUser user;
    /**
     * Filled lazily by getKlass from the client's klass cache, or built from klassID and
     * klassName.
     */
    private KRKlass klass;
    private String purchaseID;
    /**
     * Page IDs queued for the next incremental save; duplicates are allowed, and save removes only
     * the IDs it actually sent, after a successful response.
     */
    private ArrayList<String> toModify = new ArrayList<>();
    private ArrayList<String> toRemove = new ArrayList<>();

    public KRBook() {
        super();
    }

    /**
     * Makes a partial deep copy: the dates, the two content objects and the pending lists are new
     * objects, while userLibrary, purchases, user and klass are the source's own instances. A null
     * source leaves a blank book with default field values.
     */
    public KRBook(KRBook book) {
        super();
        if (book == null) return;
        // The id comes from the source's bookID field rather than from its inherited id.
        setId(book.bookID);
        this.klassID = book.klassID;
        this.bookID = book.bookID;
        this.userID = book.userID;
        this.parentID = book.parentID;
        this.type = book.type;
        this.state = book.state;
        this.status = book.status;
        this.title = book.title;
        this.subTitle = book.subTitle;
        this.coverUrl = book.coverUrl;
        this.pages = book.pages;
        this.coverThumbUrl = book.coverThumbUrl;
        this.klassName = book.klassName;
        if (book.getCreatedAt() != null) {
            this.createdAt = new Date(book.getCreatedAt().getTime());
        }
        if (book.getUpdatedAt() != null) {
            this.updatedAt = new Date(book.getUpdatedAt().getTime());
        }
        if (book.getDeletedAt() != null) {
            this.deletedAt = new Date(book.getDeletedAt().getTime());
        }
        if (book.getBlockedDate() != null) {
            this.blockedDate = new Date(book.getBlockedDate().getTime());
        }
        // Preview and content are wrapped in new KRBookContent instances rather than shared, which
        // also makes equals treat the copy as different from its source, since content is compared
        // by reference there.
        this.preview = new KRBookContent(book.preview);
        this.content = new KRBookContent(book.content);
        // Both books hold the same maps, so a build on either one clears and refills the one
        // userLibrary they share and merges into the one purchases map they share.
        this.userLibrary = book.userLibrary;
        this.purchases = book.purchases;
        this.isShared = book.isShared;
        this.isPurchased = book.isPurchased;
        this.isDeleted = book.isDeleted;
        this.deletedBy = book.deletedBy;
        this.user = book.user;
        this.klass = book.klass;
        this.purchaseID = book.purchaseID;
        // Separate list copies keep a save on one book from removing queued IDs from the other.
        this.toModify = new ArrayList<>(book.toModify);
        this.toRemove = new ArrayList<>(book.toRemove);
    }

    /**
     * Everything comes from build, which catches its own exceptions, so bad JSON gives a partly
     * filled book instead of a thrown error.
     */
    public KRBook(JSONObject data) {
        super();
        build(data);
    }

    public String getKlassID() {
        return klassID;
    }

    public void setKlassID(String klassID) {
        this.klassID = klassID;
    }

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public KRBookType getType() {
        return type;
    }

    public void setType(KRBookType type) {
        this.type = type;
    }

    public KRBookState getState() {
        return state;
    }

    public void setState(KRBookState state) {
        this.state = state;
    }

    public KRBookStatus getStatus() {
        return status;
    }

    public void setStatus(KRBookStatus status) {
        this.status = status;
    }

    public String getKlassName() {
        return klassName;
    }

    public void setKlassName(String klassName) {
        this.klassName = klassName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public KRBookContent getPreview() {
        return preview;
    }

    public void setPreview(KRBookContent preview) {
        this.preview = preview;
    }

    public KRBookContent getContent() {
        return content;
    }

    public void setContent(KRBookContent content) {
        this.content = content;
    }

    public HashMap<String, KRAttachment> getUserLibrary() {
        return userLibrary;
    }

    public void setUserLibrary(HashMap<String, KRAttachment> userLibrary) {
        this.userLibrary = userLibrary;
    }

    public HashMap<String, KRBookPurchase> getPurchases() {
        return purchases;
    }

    public void setPurchases(HashMap<String, KRBookPurchase> purchases) {
        this.purchases = purchases;
    }

    public Boolean isShared() {
        return isShared;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }

    public void setUser(KRUser user) {
        this.user = user;
    }

    public boolean isOwner() {
        // True only when a client user is signed in and its ID matches userID ignoring case; a
        // null userID makes equalsIgnoreCase return false.
        return KRClient.getInstance().getUser() != null && KRClient.getInstance().getUser().getId().equalsIgnoreCase(userID);
    }

    public String getCoverThumbUrl() {
        return coverThumbUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverThumbUrl(String coverThumbUrl) {
        this.coverThumbUrl = coverThumbUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public boolean isTemplate() {
        return this.type == KRBookType.TEMPLATE;
    }

    public boolean isInstance() {
        return this.type == KRBookType.INSTANCE;
    }

    public boolean isValid() {
        // Only checks that content exists; build sets content only when the JSON carries a
        // "content" object.
        return content != null;
    }

    public Date getLastUpdated() {
        // Falls back to createdAt for books that were never updated; returns null when neither
        // date is set.
        if (updatedAt == null) return createdAt;
        else return updatedAt;
    }

    /**
     * Without a user of its own, the book answers from the client cache keyed by userID, which may
     * be null. With one, it registers that user in the cache when the slot is empty and never
     * replaces a cached entry.
     */
    public KRUser getUser() {
        if (user == null) {
            return KRClient.getInstance().getUsers().get(userID);
        }
        if (KRClient.getInstance().getUsers().get(userID) == null) {
            KRClient.getInstance().getUsers().put(userID, user);
        }
        return user;
    }

    /**
     * A cached KRKlass is looked up first. When both klassID and klassName are known, the id and
     * name are written onto that object, so a cached klass gets this book's klass name, and a new
     * placeholder KRKlass is made only if none was found.
     */
    public KRKlass getKlass() {
        if (klass == null) klass = KRClient.getInstance().getKlasses().get(klassID);
        if (getKlassID() != null && getKlassName() != null) {
            if (klass == null) klass = new KRKlass();
            klass.setId(getKlassID());
            klass.setName(getKlassName());
        }
        return klass;
    }

    /**
     * Copies fields from the JSON into this object through the setters; any exception thrown
     * inside is printed and swallowed, so the fields set before the failure keep their new values
     * and the later ones keep their old values.
     */
    public void build(JSONObject data) {
        try {
            this.setId(KRBookUtil.optString(data, "bookID"));
            this.setBookID(KRBookUtil.optString(data, "bookID"));
            this.setKlassID(KRBookUtil.optString(data, "klassID"));
            this.setUserID(KRBookUtil.optString(data, "userID"));
            this.setParentID(KRBookUtil.optString(data, "parentID"));
            // Missing keys give an empty string from optString, and valueOf then throws
            // IllegalArgumentException. For example, JSON without "state" still sets the IDs and
            // type but stops before title, dates and content are read. A null data object throws
            // at this first direct call in the same way.
            this.setType(KRBookType.valueOf(data.optString("type")));
            this.setState(KRBookState.valueOf(data.optString("state")));
            this.setStatus(KRBookStatus.valueOf(data.optString("status")));
            this.setTitle(KRBookUtil.optString(data, "title"));
            // The JSON key is the lower-case "subtitle", not "subTitle".
            this.setSubTitle(KRBookUtil.optString(data, "subtitle"));
            this.setCoverUrl(KRBookUtil.optString(data, "coverUrl"));
            this.setCoverThumbUrl(KRBookUtil.optString(data, "coverThumbUrl"));
            this.setSubTitle(KRBookUtil.optString(data, "subtitle"));
            this.setKlassName(KRBookUtil.optString(data, "klassName"));
            // Defaults to 0 when "pages" is missing or not a number.
            this.setPages(data.optInt("pages", 0));
            if (data.has("createdAt")) {
                // optLong returns 0 for a value that is not a number, which gives a Date at epoch
                // 0 rather than null.
                this.setCreatedAt(new Date(data.optLong("createdAt")));
            }
            if (data.has("updatedAt")) {
                this.setUpdatedAt(new Date(data.optLong("updatedAt")));
            }
            if (data.has("deletedAt")) {
                this.setDeletedAt(new Date(data.optLong("deletedAt")));
            }
            if (data.has("blockedDate")) {
                this.setBlockedDate(new Date(data.optLong("blockedDate")));
            }
            if (data.has("deletedBy")) {
                this.setDeletedBy(data.optString("deletedBy"));
            }
            if (data.has("preview")) {
                // getJSONObject throws when the value is not an object; the outer catch then ends
                // the build with content and the later fields untouched.
                this.setPreview(new KRBookContent(data.getJSONObject("preview")));
            }
            if (data.has("content")) {
                this.setContent(new KRBookContent(data.getJSONObject("content")));
            }
            if (data.has("isShared")) {
                this.setShared(data.optBoolean("isShared", false));
            }
            if (data.has("isPurchased")) {
                this.setPurchased(data.optBoolean("isPurchased", false));
            }
            if (data.has("isDeleted")) {
                this.setDeleted(data.optBoolean("isDeleted", false));
            }
            // Existing purchases are rebuilt in place so that held references see the new data;
            // new keys are added, and keys absent from the JSON stay in the map.
            if (data.has("purchases")) {
                JSONObject cachetable = data.getJSONObject("purchases");
                Iterator<String> keys = cachetable.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        KRBookPurchase i = this.purchases.get(key);
                        if (i != null) {
                            i.build(cachetable.getJSONObject(key));
                        } else {
                            KRBookPurchase members = new KRBookPurchase(cachetable.getJSONObject(key));
                            this.purchases.put(key, members);
                        }
                    } catch (JSONException e) {
                        // A key whose value is not an object is skipped on its own, without ending
                        // the whole build.
                        continue;
                    }
                }
            }
            if (data.has("userLibrary")) {
                // Because the map is emptied first, the lookup below finds nothing for a fresh
                // key, so every entry becomes a new KRAttachment object rather than an update of
                // the previous one.
                userLibrary.clear();
                JSONObject cachetable = data.getJSONObject("userLibrary");
                Iterator<String> keys = cachetable.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        KRAttachment attachment = this.userLibrary.get(key);
                        if (attachment != null) {
                            attachment.build(cachetable.getJSONObject(key));
                        } else {
                            KRAttachment newAttachment = new KRAttachment(cachetable.getJSONObject(key));
                            this.userLibrary.put(key, newAttachment);
                        }
                    } catch (JSONException e) {
                        continue;
                    }
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Keeps one shared instance per key: if a book is already stored under objID it is rebuilt in
     * place, so screens holding it see the change; otherwise a new book is made and stored. The
     * key is whatever the caller passes, which need not equal the book's own ID.
     */
    public static KRBook insertOrUpdate(String objID, JSONObject data) {
        KRBook object = KRBookManager.getInstance().getBooksList().get(objID);
        if (object == null) {
            object = new KRBook(data);
            KRBookManager.getInstance().getBooksList().put(objID, object);
        } else {
            object.build(data);
        }
        return object;
    }

    public static void insertOrUpdateAll(JSONObject data) {
        insertOrUpdateAll(data, true);
    }

    /**
     * Syncs the shared map with a JSON object keyed by book ID. With removeFlag, any stored book
     * whose key is absent from data is dropped: a map holding A, B and C synced with data holding
     * A and B loses C.
     */
    public static void insertOrUpdateAll(JSONObject data, boolean removeFlag) {
        Set<String> items = new HashSet<>();
        items.addAll(KRBookManager.getInstance().getBooksList().keySet());
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                // If a value is not a JSON object, getJSONObject throws before the remove below,
                // so that key stays in the removal set and, with removeFlag, is dropped from the
                // map too.
                insertOrUpdate(key, data.getJSONObject(key));
                items.remove(key);
            } catch (JSONException ignored) {
            }
        }
        if (removeFlag) {
            for (String key : items) {
                KRBookManager.getInstance().getBooksList().remove(key);
            }
        }
    }

    /**
     * On success the book leaves the shared map and the eliminated event carries this instance;
     * the object itself is not rebuilt.
     */
    public void eliminate(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", getId());
        KRClient.getInstance().postAPI("klassbook/book.eliminate", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBookManager.getInstance().getBooksList().remove(getId());
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRClient.getInstance().triggerEvent(KREvent.klassbook_eliminated, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * On success this object and the shared map entry are both rebuilt from the response. If the
     * map holds this same instance, it is built twice; if the map has no entry, insertOrUpdate
     * stores a new instance, and the event still carries this one.
     */
    public void restore(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", getId());
        KRClient.getInstance().postAPI("klassbook/book.restore", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // optJSONObject returns null when "book" is absent; build then fails at its first
                // direct call and leaves the fields unchanged.
                KRBook.this.build(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRBook.insertOrUpdate(getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_restored, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Uses the same rebuild, map update and event path as restore, with the removed event; the
     * response decides whether the book is only flagged or changed in other ways.
     */
    public void remove(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", getId());
        KRClient.getInstance().postAPI("klassbook/book.remove", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBook.this.build(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRBook.insertOrUpdate(getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_removed, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * The copy from the response is a new object, and when its ID is not yet in the map,
     * insertOrUpdate stores a second instance built from the same JSON. The event therefore
     * carries an object that may not be the one in the map.
     */
    public void duplicate(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", getId());
        KRClient.getInstance().postAPI("klassbook/book.duplicate", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBook book = new KRBook(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", book);
                KRBook.insertOrUpdate(book.getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_duplicated, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Same path as restore, but announced with the general updated event rather than an event of
     * its own.
     */
    public void share(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", getId());
        KRClient.getInstance().postAPI("klassbook/book.share", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBook.this.build(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRBook.insertOrUpdate(getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_updated, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * The date goes out as milliseconds since the epoch, so a null date throws here before any
     * request is made.
     */
    public void shareKlass(String productID, Date date, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", getId());
        params.put("date", date.getTime());
        params.put("productID", productID);
        KRClient.getInstance().postAPI("klassbook/book.share_klass", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBook.this.build(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRBook.insertOrUpdate(getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_updated, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Same path as share, with the unshare endpoint.
     */
    public void unshare(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", getId());
        KRClient.getInstance().postAPI("klassbook/book.unshare", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBook.this.build(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRBook.insertOrUpdate(getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_updated, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * A missing theme name is sent as "DEFAULT" and a null title is left out. The handler gets the
     * built book either way, but only when save is true is it stored in the shared map, keyed by
     * the id field inherited from KRObject, and announced with an event.
     */
    public static void generate(String klassID, String strategy, String title, String themeName, final boolean save, final KRApiHandler<KRBook> handler) {
        RequestParams params = new RequestParams();
        params.put("klassID", klassID);
        params.put("strategy", strategy);
        params.put("themeName", themeName != null ? themeName : "DEFAULT");
        params.put("save", Boolean.valueOf(save));
        if (title != null) params.put("title", title);
        KRClient.getInstance().postAPI("klassbook/book.generate2", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBook book = new KRBook(response.optJSONObject("book"));
                if (save) {
                    KRBookManager.getInstance().getBooksList().put(book.id, book);
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("book", book);
                    KRClient.getInstance().triggerEvent(KREvent.klassbook_updated, data);
                }
                if (handler != null) handler.onSuccess(book);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Both indexes are found before the request by matching IDs ignoring case against this book's
     * content. The pageID must match a page here, because an index of -1 makes the page lookup
     * throw before anything is sent; the layer index is only used once the response arrives.
     */
    public void deleteElement(final String pageID, final String layerID, final String cellID, final KRApiHandler<KRLayer> handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", bookID);
        params.put("pageID", pageID);
        params.put("layerID", layerID);
        params.put("cellID", cellID);
        int pageIndex = -1;
        for (int i = 0; i < getContent().getPages().size(); i++) {
            if (getContent().getPages().get(i).getPageID().equalsIgnoreCase(pageID)) {
                pageIndex = i;
                break;
            }
        }
        final int finalPageIndex = pageIndex;
        final KRPage page = getContent().getPages().get(pageIndex);
        int layerIndex = -1;
        for (int i = 0; i < page.getContent().getLayers().size(); i++) {
            if (page.getContent().getLayers().get(i).getLayerID().equalsIgnoreCase(layerID)) {
                layerIndex = i;
                break;
            }
        }
        final int finalLayerIndex = layerIndex;
        KRClient.getInstance().postAPI("klassbook/book.delete_element", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRLayer layer = new KRLayer(response.optJSONObject("layer"));
                page.getContent().getLayers().set(finalLayerIndex, layer);
                // Also replaces the layer at the same page and layer positions inside the map's
                // book stored under bookID. This needs a map entry and the same page and layer
                // order there; when the entry is this very object, the same slot is set twice.
                KRBookManager.getInstance().getBooksList().get(KRBook.this.bookID).getContent().getPages()
                        .get(finalPageIndex).getContent().getLayers().set(finalLayerIndex, layer);
                if (handler != null) handler.onSuccess(layer);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * ignoreRecent goes out as the "force" parameter. The book is read back from the shared map
     * after insertOrUpdate, so the event and the handler both get the stored instance, unlike
     * duplicate.
     */
    public static void generateKlassbook(String klassID, boolean ignoreRecent, final KRApiHandler<KRBook> handler) {
        RequestParams params = new RequestParams();
        params.put("klassID", klassID);
        params.put("force", Boolean.valueOf(ignoreRecent));
        KRClient.getInstance().postAPI("klassbook/book.generate_klassbook", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                String bookID = response.optJSONObject("book").optString("bookID");
                KRBook.insertOrUpdate(bookID, response.optJSONObject("book"));
                KRBook value = KRBookManager.getInstance().getBooksList().get(bookID);
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", value);
                KRClient.getInstance().triggerEvent(KREvent.klassbook_updated, data);
                if (handler != null) handler.onSuccess(value);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    public void updateStudents(ArrayList<String> students, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", bookID);
        // The ID list is sent as one JSON array string, for example ["a","b"], rather than as
        // repeated form fields.
        params.put("students", new JSONArray(students).toString());
        KRClient.getInstance().postAPI("klassbook/book.update_students", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBook.this.build(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRBook.insertOrUpdate(getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_updated, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Only triggers server work; the response body is ignored and nothing local changes.
     */
    public void analyze(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", bookID);
        KRClient.getInstance().postAPI("klassbook/book.analyze", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * The handler is called before the progress event is fired. optInt gives 0 for a missing
     * "progress" or "pictures" value, and the "checkProgres" key is spelled as it stands.
     */
    public void checkProgress(final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", bookID);
        KRClient.getInstance().postAPI("klassbook/book.check_progress", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if (handler != null) handler.onSuccess();
                HashMap<String, Object> data = new HashMap<>();
                data.put("bookID", getId());
                data.put("checkProgres", true);
                data.put("progress", response.optInt("progress"));
                data.put("pictures", response.optInt("pictures"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_progress, data);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Each element of the "pictures" array becomes a KRAttachment; the list is passed only to the
     * handler and is not added to userLibrary.
     */
    public void getUnwantedPictures(final KRApiHandler<ArrayList<KRAttachment>> handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", bookID);
        KRClient.getInstance().postAPI("klassbook/book.get_unwanted_pictures", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<KRAttachment> models = new ArrayList<>();
                JSONArray data = response.optJSONArray("pictures");
                for (int i = 0; i < data.length(); i++) {
                    models.add(new KRAttachment(data.optJSONObject(i)));
                }
                if (handler != null) handler.onSuccess(models);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Sends the chosen picture IDs as one JSON array string, then follows the same rebuild, map
     * update and event path as restore.
     */
    public void generatePages(ArrayList<String> pictures, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", bookID);
        params.put("pictures", new JSONArray(pictures).toString());
        KRClient.getInstance().postAPI("klassbook/book.generate_pages", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRBook.this.build(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRBook.insertOrUpdate(getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_updated, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Only the country is sent, not this book's ID. The country is set after build, so it
     * overrides any value build put there.
     */
    public void getPricing(final String country, final KRApiHandler<KRPricing> handler) {
        RequestParams params = new RequestParams();
        params.put("country", country);
        KRClient.getInstance().postAPI("klassbook/book.get_pricing", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                KRPricing prices = new KRPricing();
                prices.build(response);
                prices.setCountry(country);
                if (handler != null) handler.onSuccess(prices);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Sends either a delta or the whole content. With userfulOnly on a saved book, it sends the
     * removed page IDs, the queued pages serialized by ID, and the full current page order.
     * Otherwise, including every new book, it sends the whole content JSON, and the endpoint is
     * create2 or update2 depending on isNew.
     */
    public void save(boolean userfulOnly, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        if (!isNew()) params.put("bookID", getId());
        if (title != null) params.put("title", title);
        if (type != null) params.put("type", type.toString());
        if (subTitle != null) params.put("subtitle", subTitle);
        // klassID is always put, even when null, unlike title, type and subtitle.
        params.put("klassID", klassID);
        if (userfulOnly && !isNew()) {
            if (toRemove.size() > 0) {
                params.put("toRemove", new JSONArray(toRemove).toString());
            }
            if (toModify.size() > 0) {
                JSONObject pages = new JSONObject();
                for (KRPage page : getContent().getPages()) {
                    // Only queued pages still present in content are serialized, so an ID in both
                    // pending lists goes out only as a removal.
                    if (toModify.indexOf(page.getPageID()) > -1) {
                        try {
                            pages.put(page.getPageID(), page.toJson());
                        } catch (JSONException ignored) {
                        }
                    }
                }
                params.put("pages", pages.toString());
            }
            // Sent on every incremental save, even with nothing queued, so the server always gets
            // the current page order.
            ArrayList<String> positions = new ArrayList<>();
            for (KRPage page : getContent().getPages()) {
                positions.add(page.getPageID());
            }
            params.put("positions", new JSONArray(positions).toString());
        } else {
            // This branch needs content to be non-null, since its JSON is always serialized.
            params.put("content", content.toJson().toString());
        }
        // The snapshots fix what this request carries; IDs queued while the request is in flight
        // are not in them, so they stay queued. For example, with p1 and p2 sent and p3 added
        // meanwhile, success leaves only p3.
        final ArrayList<String> sentModify = new ArrayList<>(toModify);
        final ArrayList<String> sentRemove = new ArrayList<>(toRemove);
        KRClient.getInstance().postAPI(isNew() ? "klassbook/book.create2" : "klassbook/book.update2", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Pending changes that were sent are cleared only on success. After a failed save
                // they are still queued and go out again on the next save.
                for (String id : sentModify) KRBook.this.toModify.remove(id);
                // ArrayList.remove drops one occurrence per call, and the snapshot holds as many
                // copies of an ID as were sent, so the counts match.
                for (String id : sentRemove) KRBook.this.toRemove.remove(id);
                KRBook.this.build(response.optJSONObject("book"));
                HashMap<String, Object> data = new HashMap<>();
                data.put("book", KRBook.this);
                KRBook.insertOrUpdate(getId(), response.optJSONObject("book"));
                KRClient.getInstance().triggerEvent(KREvent.klassbook_updated, data);
                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Every file is renamed "files" before conversion and the array goes out under the one "files"
     * parameter. If a conversion throws, the error is reported to Crashlytics and the request is
     * still sent, without the files parameter.
     */
    public void createAttachments(ArrayList<KRFile> files, final KRApiHandler<ArrayList<KRAttachment>> handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", getId());
        try {
            if (files != null && files.size() > 0) {
                File[] filesList = new File[files.size()];
                for (int i = 0; i < files.size(); i++) {
                    files.get(i).setName("files");
                    filesList[i] = files.get(i).toFile();
                }
                params.put("files", filesList);
            }
        } catch (FileNotFoundException | NullPointerException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().setCustomKey("createAttachments", files.toString());
            FirebaseCrashlytics.getInstance().log("attachments " + files.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        KRClient.getInstance().postAPI("klassbook/book.create_attachments", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                ArrayList<KRAttachment> attachments = new ArrayList<>();
                if (response.has("attachments")) {
                    for (int i = 0; i < response.optJSONArray("attachments").length(); i++) {
                        KRAttachment attachment = new KRAttachment(response.optJSONArray("attachments").optJSONObject(i));
                        attachments.add(attachment);
                        // Returned attachments are merged into userLibrary by their ID: known ones
                        // are rebuilt in place, new ones are added, and the handler gets the newly
                        // built objects.
                        KRAttachment uattachment = userLibrary.get(attachment.getId());
                        if (uattachment != null) {
                            uattachment.build(response.optJSONArray("attachments").optJSONObject(i));
                        } else {
                            userLibrary.put(attachment.getId(), attachment);
                        }
                    }
                }
                // This event carries no payload, unlike the book events above.
                KRClient.getInstance().triggerEvent(KREvent.klassbook_attachment_created);
                if (handler != null) handler.onSuccess(attachments);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Editing needs a known, open klass and the signed-in user being the owner; each getKlass call
     * may refresh the klass from the cache.
     */
    public boolean canEdit() {
        if (getKlass() == null || getKlass().isClosed()) return false;
        return isOwner();
    }

    /**
     * The checks run in order, so getMember is reached only when the klass exists, is open, allows
     * posting and the user owns the book; then a teacher or administration member is required.
     */
    public boolean canGroupOrder() {
        if (getKlass() == null || getKlass().isClosed()) return false;
        if (!getKlass().canPost()) return false;
        if (!isOwner()) return false;
        return getKlass().getMember().isTeacher() || getKlass().getMember().isAdministration();
    }

    public BookRuntime getRuntime() {
        BookRuntime runtime = new BookRuntime();
        runtime.title = getTitle();
        runtime.subtitle = getSubTitle();
        // The theme name comes from content when present, otherwise from preview.
        runtime.theme = KRTheme.load((content != null ? content : preview).getThemeName());
        return runtime;
    }

    public Boolean isPurchased() {
        return isPurchased;
    }

    public void setPurchased(Boolean purchased) {
        isPurchased = purchased;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public Boolean getDeleted() {
        return isDeleted;
    }

    public void setDeleted(Boolean deleted) {
        isDeleted = deleted;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public void setKlass(KRKlass klass) {
        this.klass = klass;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getPurchaseID() {
        return purchaseID;
    }

    public void setPurchaseID(String purchaseID) {
        this.purchaseID = purchaseID;
    }

    public Date getBlockedDate() {
        return blockedDate;
    }

    public void setBlockedDate(Date blockedDate) {
        this.blockedDate = blockedDate;
    }

    /**
     * Adds without checking for duplicates; the next successful incremental save removes the IDs
     * it sent.
     */
    public void addToModifyPages(String pageID) {
        toModify.add(pageID);
    }

    /**
     * Queued IDs go out in toRemove on the next incremental save and are removed only when that
     * save succeeds.
     */
    public void addToDeletedPages(String pageID) {
        toRemove.add(pageID);
    }

    /**
     * Compares the listed fields only; preview, userLibrary, parentID, deletedAt and blockedDate
     * are not compared. Content and purchases must be the same objects, and the other book needs a
     * non-null createdAt. A null updatedAt on the other book matches any value here, so
     * a.equals(b) and b.equals(a) can differ.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KRBook)) return false;
        KRBook cp = (KRBook) o;
        return cp.isPurchased() == this.isPurchased() &&
                cp.isShared() == this.isShared() &&
                cp.isDeleted == this.isDeleted &&
                cp.state == this.state &&
                cp.status == this.status &&
                cp.content == this.content &&
                cp.createdAt != null && cp.createdAt.equals(this.createdAt) &&
                (cp.updatedAt == null || cp.updatedAt.equals(this.updatedAt)) &&
                Objects.equals(cp.deletedBy, this.deletedBy) &&
                Objects.equals(cp.klassID, this.klassID) &&
                Objects.equals(cp.coverUrl, this.coverUrl) &&
                Objects.equals(cp.coverThumbUrl, this.coverThumbUrl) &&
                Objects.equals(cp.userID, this.userID) &&
                Objects.equals(cp.klassName, this.klassName) &&
                Objects.equals(cp.subTitle, this.subTitle) &&
                Objects.equals(cp.title, this.title) &&
                cp.type == this.type &&
                cp.pages == this.pages &&
                Objects.equals(cp.purchaseID, this.purchaseID) &&
                cp.purchases == this.purchases &&
                Objects.equals(cp.bookID, this.bookID);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Unlike the copy constructor, this method makes no content or list copies itself; what
        // gets copied depends on the superclass clone.
        return super.clone();
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to the book that made it;
     * getRuntime fills all three fields.
     */
    public class BookRuntime {
        public String title;
        public String subtitle;
        public KRTheme theme;
    }

}
