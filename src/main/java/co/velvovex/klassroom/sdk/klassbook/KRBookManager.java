/*
 * Keeps one shared manager that caches books and layouts, refreshes them through KRClient API
 * posts whose JSON goes to the KRBook and KRLayouts upsert methods, and filters the book cache
 * into lists by state, owner, sharing and purchase. The load methods answer from a non-empty cache
 * unless forced. It also saves a downloaded PDF and opens the viewer, stores per-user delivery
 * addresses as JSON in preferences, and posts book events to listeners on the main thread.
 */
package co.velvovex.klassroom.sdk.klassbook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.PdfViewActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.listener.KRKlassbookEventListener;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.model.klassbook.KRKlassbookProduct;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRBookState;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRPageType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRDeliveryAddress;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPageContent;
import co.velvovex.klassroom.sdk.klassbook.model.template.KRLayouts;
import co.velvovex.klassroom.sdk.klassroom.KRClient;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiDoubleHandler;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass;
import co.velvovex.klassroom.util.AppPreferenceManager;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.views.dialog.MessageDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class KRBookManager {

    /**
     * Cached books keyed by book id; getBookById and every list filter read it, and loadBooks
     * fetches only while it is empty unless forced.
     */
    private HashMap<String, KRBook> books = new HashMap<String, KRBook>();
    /**
     * Cached layout groups; fetchLayouts and the cached path of loadLayouts hand this same map
     * object to the handler.
     */
    private HashMap<String, KRLayouts> layouts = new HashMap<String, KRLayouts>();
    /**
     * Editing flags per element id; an id never set reads as not editing.
     */
    private HashMap<String, Boolean> isElementEditing = new HashMap<>();
    private List<KRKlassbookEventListener> eventListeners = new ArrayList<KRKlassbookEventListener>();
    private KRBook klassbook = null;
    private boolean isImageNeedToSave = false;
    /**
     * Touch mode stored as given by setTouchMode, meant to hold one of the constants below; it
     * starts at NONE because int fields default to zero.
     */
    private int mode;
    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;
    public static final int AFTER_ZOOM = 3;
    /**
     * Private so instances come only from getInstance; throwing when an instance already exists
     * also blocks a second one made by reflection.
     */
    private KRBookManager() {
        if (instance != null) {
            throw new RuntimeException(
                    "Use getInstance() method to get the single instance of this class.");
        }
    }

    private static volatile KRBookManager instance;

    /**
     * Double-checked locking: the unlocked check keeps later calls cheap, and the recheck under
     * the class lock makes threads racing on first use create one instance; the volatile field
     * publishes it fully built.
     */
    public static KRBookManager getInstance() {

        if (instance == null) {
            synchronized (KRBookManager.class) {
                if (instance == null) {
                    instance = new KRBookManager();
                }
            }
        }
        return instance;
    }

    /**
     * Make singleton from serialize and deserialize operation.
     *
     * @return the single instance
     */
    protected KRBookManager readResolve() {
        return getInstance();
    }

    /**
     * Clear cached books.
     */
    public void clear() {
        // Empties only the book cache; layouts stay until clearLayouts, and the next loadBooks
        // fetches again.
        this.books.clear();
    }

    /**
     * Returns the cache map itself, not a copy, so a caller that changes it changes what every
     * list method sees.
     */
    public HashMap<String, KRBook> getBooksList() {
        return this.books;
    }

    public void clearLayouts() {
        this.layouts.clear();
    }

    public HashMap<String, KRLayouts> getLayoutList() {
        return this.layouts;
    }

    /**
     * Active, unpurchased books of the current user, ids compared ignoring case, with no blocked
     * date. getToOrderBooksList takes the same books but with a blocked date, so a book is in at
     * most one of the two. The user is read from KRClient for each book, so one must be logged in
     * whenever the cache is non-empty.
     */
    public ArrayList<KRBook> getActiveBooksList() {

        ArrayList<KRBook> activeBooks = new ArrayList<KRBook>();
        for (KRBook b : this.books.values()) {
            if (b.getState() == KRBookState.ACTIVE && KRClient.getInstance().getUser().getId().equalsIgnoreCase( b.getUserID()) && !b.isPurchased() && b.getBlockedDate() == null) {
                activeBooks.add(b);
            }
        }

        return activeBooks;
    }

    /**
     * Looks only in the cache and returns null for an id it does not hold; it never fetches.
     */
    public KRBook getBookById( String id ) {
        return this.books.get(id);
    }

    /**
     * Active books the user owns and has shared; ownership comes from isOwner, not from a user id
     * comparison.
     */
    public ArrayList<KRBook> getMySharedBooksList() {

        ArrayList<KRBook> mySharedBooks = new ArrayList<KRBook>();
        for (KRBook b : this.books.values()) {
            if (b.getState() == KRBookState.ACTIVE && b.isOwner() && b.isShared()) {
                mySharedBooks.add(b);
            }
        }

        return mySharedBooks;
    }

    /**
     * Active owned purchased books with at least one purchase entry; a book flagged purchased but
     * with an empty purchases map is left out.
     */
    public ArrayList<KRBook> getPurchasedBooksList() {

        ArrayList<KRBook> purchasedBooks = new ArrayList<KRBook>();
        for (KRBook b : this.books.values()) {
            if (b.getState() == KRBookState.ACTIVE && b.isOwner() && b.isPurchased() && b.getPurchases().values().size() > 0) {
                purchasedBooks.add(b);
            }
        }

        return purchasedBooks;
    }

    public ArrayList<KRBook> getToOrderBooksList() {

        ArrayList<KRBook> toOrderBooks = new ArrayList<KRBook>();
        for (KRBook b : this.books.values()) {
            if (b.getState() == KRBookState.ACTIVE && KRClient.getInstance().getUser().getId().equalsIgnoreCase(b.getUserID()) && !b.isPurchased() && b.getBlockedDate() != null) {
                toOrderBooks.add(b);
            }
        }

        return toOrderBooks;
    }

    /**
     * Counts purchase entries rather than books, with the same filter as getPurchasedBooksList:
     * two qualifying books with 3 and 1 purchases give 4.
     */
    public int getPurchasedBooksListCount() {
        int count = 0;
        for (KRBook b : this.books.values()) {
            if (b.getState() == KRBookState.ACTIVE && b.isOwner() && b.isPurchased() && b.getPurchases().values().size() > 0) {
                count += b.getPurchases().values().size();
            }
        }

        return count;
    }

    public ArrayList<KRBook> getMySharedKlassBooksList() {

        ArrayList<KRBook> mySharedKlassBooks = new ArrayList<KRBook>();
        for (KRBook b : this.books.values()) {
            if (b.getState() == KRBookState.ACTIVE && b.isShared() && !b.isOwner()) {
                mySharedKlassBooks.add(b);
            }
        }

        return mySharedKlassBooks;
    }

    public ArrayList<KRBook> getRemovedBooksList() {

        ArrayList<KRBook> removedBooks = new ArrayList<KRBook>();
        for (KRBook b : this.books.values()) {
            if (b.getState() == KRBookState.REMOVED && b.isOwner()) {
                removedBooks.add(b);
            }
        }

        return removedBooks;
    }

    /**
     * Posts bookID to book.view, upserts the response's "book" object through
     * KRBook.insertOrUpdate and passes the returned book on; the handler may be null on either
     * path.
     */
    public void fetchOneKlassbook(final String bookID, final KRApiHandler<KRBook> handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", bookID);

        KRClient.getInstance().postAPI("klassbook/book.view", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                KRBook b = KRBook.insertOrUpdate(bookID, obj.optJSONObject("book"));
                if (handler != null) handler.onSuccess(b);
            }

            @Override
            public void onError(KRException error) {
                if (handler != null) handler.onError(error);
            }
        });
    }

    public void fetchBooks(final KRApiDoubleHandler<HashMap<String, KRBook>, Boolean> handler) {
        RequestParams params = new RequestParams();
        KRClient.getInstance().postAPI("klassbook/book.list", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap hashMap) {
                Log.d("TAG_D", hashMap.toString());
                HashMap<String, KRBook> books = new HashMap<>();
                if (hashMap.containsKey("books")) {
                    KRBook.insertOrUpdateAll((JSONObject) hashMap.get("books"));
                }
                // Runs whether or not "books" was present; the handler gets the local map created
                // above, which this method leaves empty, together with false.
                if ( handler != null ) {
                    handler.onSuccess(books, new Boolean(false));
                }
            }

            @Override
            public void onError(KRException error) {
                // Shows the error text as a long toast on the application context before the
                // handler hears of it.
                Toast.makeText(KRApplication.getInstance().getAppContext(), error.toString(), Toast.LENGTH_LONG).show();
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Fetches when the cache is empty or forceConnect is true; otherwise answers at once from the
     * cache.
     */
    public void loadBooks(boolean forceConnect, final KRApiDoubleHandler<HashMap<String, KRBook>, Boolean> handler) {
        if (this.books.size() == 0 || forceConnect) {
            fetchBooks( handler);
        }
        else {
            // The second value is true once more than ten books are cached, so 11 gives true and
            // 10 false. Unlike the fetch path, the handler is called without a null check here.
            handler.onSuccess( this.books, this.books.size() > 10);
        }

    }

    public void fetchLayouts(final KRApiHandler<HashMap<String, KRLayouts>> handler) {
        RequestParams params = new RequestParams();
        KRClient.getInstance().postAPI("klassbook/book.layouts", params, new KRApiHandler() {
            @Override
            public void onSuccess(HashMap hashMap) {
                if (hashMap.containsKey("groups")) {
                    KRLayouts.insertOrUpdateAll((JSONObject) hashMap.get("groups"));
                }
                // The handler receives this manager's layouts map itself, whether or not "groups"
                // was in the response.
                if (handler != null) handler.onSuccess(layouts);
            }

            @Override
            public void onError(KRException error) {
                Toast.makeText(KRApplication.getInstance().getAppContext(), error.toString(), Toast.LENGTH_LONG).show();
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Same cache rule as loadBooks: fetch when empty or forced, else return the cached map, where
     * the handler must not be null.
     */
    public void loadLayouts(boolean forceConnect, final KRApiHandler<HashMap<String, KRLayouts>> handler) {
        if (layouts.size() == 0 || forceConnect) {
            fetchLayouts(handler);
        }
        else {
            handler.onSuccess( this.layouts );
        }
    }

    /**
     * Posts bookID to book.load; the handler's onSuccess takes no argument, so it learns only that
     * the call finished.
     */
    public void loadBook(final String bookID, final KRApiHandler handler) {
        RequestParams params = new RequestParams();
        params.put("bookID", bookID);

        KRClient.getInstance().postAPI("klassbook/book.load", params, new KRApiHandler() {
            @Override
            public void onSuccess(JSONObject obj) {

                if (obj.has("book")) {
                    obj = obj.optJSONObject("book");
                    KRBook.insertOrUpdate(bookID, obj);
                }

                if (handler != null) handler.onSuccess();
            }

            @Override
            public void onError(KRException error) {
                Toast.makeText(KRApplication.getInstance().getAppContext(), error.toString(), Toast.LENGTH_LONG).show();
                if (handler != null) handler.onError(error);
            }
        });
    }

    /**
     * Requests the book's PDF from book.download_pdf2 through downloadAPI; the KRFile goes
     * straight to the handler, ready for saveAndOpenFilePdf.
     */
    public void downloadBookPreview(String bookId, KRApiHandler<KRFile> krFileKRApiHandler) {

        KRClient client = KRClient.getInstance();
        RequestParams rp = new RequestParams();
        rp.put("bookID", bookId);
        client.downloadAPI("klassbook/book.download_pdf2", rp, krFileKRApiHandler);
    }

    /**
     * Writes the file's bytes, then opens PdfViewActivity on the saved uri, or shows a download
     * error dialog if writing failed. context must be a BaseActivity, as it is cast to one for the
     * slide transition.
     */
    public void saveAndOpenFilePdf(Context context, KRFile file) {

        OutputStream out = null;
        boolean saved = false;
        Uri uri = null;
        try {
            // Below API 30 (Android 11) the file goes into the app's download directory as a plain
            // File; from API 30 on KRFileManageUtil creates the entry and bytes go through the
            // ContentResolver.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                File downloadPathFolder = new File(co.velvovex.klassroom.util.Constants.getDownloadDir(context));
                downloadPathFolder.mkdirs();
                File caseFile = new File(downloadPathFolder, "/" + file.getFileName());
                out = new FileOutputStream(caseFile);
                uri = Uri.fromFile(caseFile);
            } else  {
                uri = KRFileManageUtil.createFileForSaving(context, file.getFileName(), null, "application/pdf");
                out = context.getContentResolver().openOutputStream(uri);
            }

            // saved turns true only after both write and flush succeed; an IOException leaves it
            // false.
            out.write(file.getData());
            out.flush();
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            Intent pdfViewActivity = new Intent(context, PdfViewActivity.class);
            pdfViewActivity.putExtra("pdfUri", uri.toString());
            pdfViewActivity.putExtra("pdfFileName", file.getFileName());
            context.startActivity(pdfViewActivity);
          ((BaseActivity)context).overridePendingTransition(R.anim.slide_right_enter,R.anim.noanim);
        } else {
            MessageDialog.showErrorAlert(context, new KRException(context.getString(R.string.lbl_kb_download_error)));
        }
    }

    /**
     * Reads the JSON map stored under "deliveryAddress_" plus the current user id, so each user
     * keeps separate addresses; a missing or empty entry gives a new empty map.
     */
    public HashMap<String, KRDeliveryAddress> getDeliveryAddresses(Context context) {

        String deliveryAddresses = AppPreferenceManager.getInstance(context)
                .getString("deliveryAddress_" + KRClient.getInstance().getUser().getId(), "");

        Gson gson = new Gson();
        if (deliveryAddresses == null || deliveryAddresses.isEmpty()) {
            return new HashMap<String, KRDeliveryAddress>();
        }
        return gson.fromJson(deliveryAddresses, new TypeToken<HashMap<String, KRDeliveryAddress>>() {
        }.getType());
    }

    /**
     * Serialises the whole map and overwrites the current user's entry, so callers read it with
     * getDeliveryAddresses, change it and write all of it back.
     */
    public void setDeliveryAddresses(HashMap<String, KRDeliveryAddress> deliveryAddresses, Context context) {

        Gson gson = new Gson();
        String deliveryAddressesJson = gson.toJson(deliveryAddresses);

        AppPreferenceManager.getInstance(context)
                .setString("deliveryAddress_" + KRClient.getInstance().getUser().getId(), deliveryAddressesJson);
    }

    public static int checkCreateBookPossibility(Context context) {
        return checkCreateBookPossibility(context, false);
    }
    /**
     * Counts the client's klasses; with none, shows an alert whose button finishes the calling
     * activity when it is a BaseActivity and shouldClose is true. The count is returned either
     * way; zero means no book can be created.
     */
    public static int checkCreateBookPossibility(final Context context, boolean shouldClose) {
        int classCount = 0;

        for (KRKlass c : KRClient.getInstance().getKlasses().values()) {
            classCount++;
        }
        if (classCount == 0) {
            MessageDialog.showAlertMsg(context, context.getString(R.string.app_name), context.getString(R.string.str_dialog_content_class), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (context instanceof BaseActivity && shouldClose) {
                        ((BaseActivity) context).finish();
                    }
                }
            });
        }
        return classCount;
    }

    public void setElementEditing(String id, boolean editing) {
        isElementEditing.put(id, editing);
    }

    /**
     * The null check keeps an id never set from unboxing a null Boolean; such an id reads as
     * false.
     */
    public boolean isElementEditing(String id) {
        return isElementEditing.get(id) != null && isElementEditing.get(id);
    }

    public boolean isImageNeedToSave() {
        return isImageNeedToSave;
    }

    public void setImageNeedToSave(boolean imageNeedToSave) {
        isImageNeedToSave = imageNeedToSave;
    }

    public void clearEditingElement() {
        isElementEditing.clear();
    }

    public void triggerEvent(final KRBookEvent event) {
        triggerEvent(event, new HashMap<>());
    }
    public void triggerEvent(final KRBookEvent event, HashMap<String, Object> params) {
        // Posts to the main looper, so listeners always run on the UI thread, asynchronously,
        // whatever thread calls this.
        new Handler(KRApplication.getInstance().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Loops over a copy, so a listener that adds or removes listeners inside
                // onBookEvent causes no ConcurrentModificationException.
                for (KRKlassbookEventListener e : new ArrayList<KRKlassbookEventListener>(eventListeners)) {
                    e.onBookEvent(event, params);
                }
            }
        });
    }

    /**
     * No duplicate check: a listener added twice is called twice per event, and one
     * removeEventListener drops only its first occurrence.
     */
    public void addEventListener(KRKlassbookEventListener eventListener) {
        eventListeners.add(eventListener);
    }

    public void removeEventListener(KRKlassbookEventListener eventListener) {
        eventListeners.remove(eventListener);
    }

    public void clearAllEventListeners() {
        if (eventListeners != null)
            eventListeners.clear();
    }

    /**
     * Builds an untyped page with fresh random UUIDs for pageID and id, no page setup and empty
     * content, so each call returns a distinct page.
     */
    public  KRPage getBlankPage() {
        KRPage page = new KRPage();
        page.setType(KRPageType.NONE);
        page.setPageID(UUID.randomUUID().toString());
        page.setId(UUID.randomUUID().toString());
        page.setPageSetup(null);
        page.setContent(new KRPageContent());
        return page;
    }

    public void setTouchMode(int mode) {
        this.mode = mode;
    }

    public int getTouchMode() {
        return mode;
    }

    /**
     * Bullet separator, then the pages label: a digital product shows the book's page count, any
     * other product its minimum page count.
     */
    public static String getUnitPagesString(Context context, KRBook mKRBook, KRKlassbookProduct product) {
        StringBuilder sb = new StringBuilder();
        String dotString = " \u2022 ";
        sb.append(dotString);
        if (product.isDigital()) {
            sb.append(context.getString(R.string.lbl_kb_product_pages, String.valueOf(mKRBook.getPages())));
        }
        else {
            sb.append(context.getString(R.string.lbl_kb_product_pages, String.valueOf(product.getMinPages())));
        }
        return sb.toString();
    }

    /**
     * Always uses the book's page count; the bullet separator is prefixed only when showSeparator
     * is true.
     */
    public static String getTotalPagesString(Context context, KRBook mKRBook, boolean showSeparator) {
        StringBuilder sb = new StringBuilder();
        String dotString = " \u2022 ";
        if (showSeparator) {
            sb.append(dotString);
        }
        sb.append(context.getString(R.string.lbl_kb_product_pages, String.valueOf(mKRBook.getPages())));
        return sb.toString();
    }
}
