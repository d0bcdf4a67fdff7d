// Stand-in for the app's backend server (HTTP API + XMPP): klassbooks, photo books made from a klass's
// posted photos. A member makes a draft for a klass (book.generate_klassbook), the server analyses
// the photos the member can see (book.analyze: progress over XMPP as klassbook_progress), flags the
// ones not fit to print (duplicates and photos too small, book.get_unwanted_pictures) and lays the
// others out on pages (book.generate_pages) in the app's order (KRPagesAdapter, KRBookEditingActivity):
// the back cover, the never-printed inside of the cover, the front cover, photo pages in the grid
// layouts that book.layouts lists and the klass's children, as KRBookContent and its parts read
// them; the book's preview is its front and back cover. The owner edits and saves the content
// (book.create2 / book.update2), shares it with the klass (for a group order with a deadline when a
// teacher shares it), removes, restores, duplicates it, and
// downloads it as a PDF made from its photos. An order is only ever requested: its card payment
// (stripe.create_payment_intent, see Plans) is never confirmed here, so no book is ever purchased.
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Books {

    private Books() {
    }

    /** Photos laid out per page, and children named per students page. */
    private static final int PHOTOS_PER_PAGE = 4;
    private static final int STUDENTS_PER_PAGE = 16;
    /** A photo whose shorter side has fewer pixels than this is not fit to print. */
    private static final int MIN_PRINT_SIDE = 200;
    private static final List<String> EU = List.of("AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "GR", "HR", "HU",
            "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK");

    static final class State {
        final Map<String, Book> books = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    }

    static final class Book {
        String id;
        String klassId;
        String userId;
        String parentId;
        String type = "INSTANCE";
        String state = "ACTIVE";
        String status = "draft";
        String title;
        String subtitle = "";
        String themeName = "DEFAULT";
        String coverUrl;
        long createdAt = System.currentTimeMillis();
        Long updatedAt;
        Long deletedAt;
        String deletedBy;
        Long blockedDate;
        String groupProductId;
        boolean shared;
        /** The photos (attachment IDs) found by the analysis, and the children named in the book. */
        List<String> photos = new ArrayList<>();
        List<String> students = new ArrayList<>();
        Map<String, Object> content;
        final Map<String, Map<String, Object>> library = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> purchases = new LinkedHashMap<>();
    }

    /** A photo of the klass: its attachment and where it was posted. */
    private static final class Photo {
        final Posts.Attachment attachment;
        final long date;

        Photo(Posts.Attachment attachment, long date) {
            this.attachment = attachment;
            this.date = date;
        }

        String id() {
            return attachment.stored.id;
        }

        String url() {
            return (String) attachment.stored.json.get("url");
        }
    }

    static void register(Api.Table t) {
        t.user("klassbook/book.list", Books::list);
        t.user("klassbook/book.view", c -> Json.obj("book", toJson(c, book(c, false))));
        t.user("klassbook/book.load", c -> Json.obj("book", toJson(c, book(c, false))));
        t.user("klassbook/book.layouts", c -> Json.obj("groups", layouts()));
        t.user("klassbook/book.generate_klassbook", Books::generateKlassbook);
        t.user("klassbook/book.generate2", Books::generate);
        t.user("klassbook/book.analyze", Books::analyze);
        t.user("klassbook/book.check_progress", Books::checkProgress);
        t.user("klassbook/book.get_unwanted_pictures", Books::unwantedPictures);
        t.user("klassbook/book.generate_pages", Books::generatePages);
        t.user("klassbook/book.update_students", Books::updateStudents);
        t.user("klassbook/book.create2", Books::save);
        t.user("klassbook/book.update2", Books::save);
        t.user("klassbook/book.create_attachments", Books::createAttachments);
        t.user("klassbook/book.delete_element", Books::deleteElement);
        t.user("klassbook/book.duplicate", Books::duplicate);
        t.user("klassbook/book.share", c -> share(c, false));
        t.user("klassbook/book.share_klass", c -> share(c, true));
        t.user("klassbook/book.unshare", Books::unshare);
        t.user("klassbook/book.remove", c -> setRemoved(c, true));
        t.user("klassbook/book.restore", c -> setRemoved(c, false));
        t.user("klassbook/book.eliminate", Books::eliminate);
        t.user("klassbook/book.get_pricing", c -> pricing(c.required("country", "Please choose the delivery country.")));
        t.user("klassbook/book.download_pdf2", Books::downloadPdf);
        t.user("user.download_order", Books::downloadOrder);
    }

    // ---- JSON as KRBook.build reads it ----

    private static Map<String, Object> toJson(Api.Call c, Book b) {
        Klasses.Klass k = c.store.klasses.get(b.klassId);
        Map<String, Object> json = Json.obj("bookID", b.id, "klassID", b.klassId, "userID", b.userId, "type", b.type,
                "state", b.state, "status", b.status, "title", b.title, "subtitle", b.subtitle,
                "klassName", k == null ? "" : k.name, "pages", shown(b),
                "createdAt", b.createdAt, "isShared", b.shared, "isPurchased", purchased(b), "isDeleted", b.state.equals("REMOVED"),
                "purchases", purchases(b, c.user.id), "userLibrary", new LinkedHashMap<>(b.library));
        if (b.parentId != null) json.put("parentID", b.parentId);
        if (b.coverUrl != null) {
            json.put("coverUrl", b.coverUrl);
            json.put("coverThumbUrl", b.coverUrl);
        }
        if (b.updatedAt != null) json.put("updatedAt", b.updatedAt);
        if (b.deletedAt != null) json.put("deletedAt", b.deletedAt);
        if (b.deletedBy != null) json.put("deletedBy", b.deletedBy);
        if (b.blockedDate != null) json.put("blockedDate", b.blockedDate);
        if (b.content != null) json.put("content", b.content);
        if (b.content != null) json.put("preview", preview(b));
        return json;
    }

    /** The pages that show (all but the never-printed BLANK_FOREVER). */
    private static int shown(Book b) {
        int n = 0;
        for (Object p : pages(b)) if (!"BLANK_FOREVER".equals(((Map<?, ?>) p).get("type"))) n++;
        return n;
    }

    /** The content's front cover then its back cover, as KRBookView shows the first preview page as the cover. */
    private static Map<String, Object> preview(Book b) {
        List<Object> covers = new ArrayList<>();
        for (String type : List.of("COVER_FRONT", "COVER_BACK")) {
            for (Object p : pages(b)) if (type.equals(((Map<?, ?>) p).get("type"))) covers.add(p);
        }
        return Json.obj("themeName", b.content.get("themeName"), "defaultPageSetup", b.content.get("defaultPageSetup"), "pages", covers);
    }

    /** The viewer's own orders of the book. */
    private static Map<String, Object> purchases(Book b, String viewerId) {
        Map<String, Object> own = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> p : b.purchases.entrySet()) {
            if (viewerId.equals(((Map<?, ?>) p.getValue().get("order")).get("user_id"))) own.put(p.getKey(), p.getValue());
        }
        return own;
    }

    /** Only a paid order makes a book purchased, and the stand-in never takes a payment. */
    private static boolean purchased(Book b) {
        for (Map<String, Object> p : b.purchases.values()) if ("PAYED".equals(p.get("state"))) return true;
        return false;
    }

    private static boolean visibleTo(Store store, Book b, String userId) {
        if (b.userId.equals(userId)) return true;
        Klasses.Klass k = store.klasses.get(b.klassId);
        return b.shared && b.state.equals("ACTIVE") && k != null && k.members.containsKey(userId);
    }

    /** The book of "bookID": the viewer's own, or one shared with the viewer's klass (read only). */
    private static Book book(Api.Call c, boolean own) throws Api.Error {
        Book b = c.store.books.books.get(c.param("bookID", ""));
        if (b == null || !visibleTo(c.store, b, c.user.id)) throw Api.notFound("klassbook");
        if (own && !b.userId.equals(c.user.id)) throw Api.forbidden("Only the klassbook's author can change it.");
        return b;
    }

    /** An own book that may still be changed (not ordered and paid). */
    private static Book editable(Api.Call c) throws Api.Error {
        Book b = book(c, true);
        if (purchased(b)) throw Api.forbidden("This klassbook has been ordered and can no longer be changed.");
        return b;
    }

    /** The klass of a book, which the user must still be a member of. */
    private static Klasses.Klass klassOf(Api.Call c, Book b) throws Api.Error {
        Klasses.Klass k = c.store.klasses.get(b.klassId);
        if (k == null || !k.members.containsKey(c.user.id)) throw Api.notFound("klass");
        return k;
    }

    private static Book touched(Book b) {
        b.updatedAt = System.currentTimeMillis();
        return b;
    }

    // ---- the klass's photos ----

    /** The photos of the klass's posts that the user can see, oldest first. */
    private static List<Photo> photos(Api.Call c, Klasses.Klass k) {
        long now = System.currentTimeMillis();
        List<Photo> photos = new ArrayList<>();
        for (Posts.Post p : c.store.posts.posts.values()) {
            if (!p.klassId.equals(k.id) || !Posts.visible(k, p, c.user.id, now)) continue;
            for (Posts.Attachment a : p.attachments.values()) if (a.stored.type.equals("image")) photos.add(new Photo(a, p.date));
        }
        photos.sort((x, y) -> Long.compare(x.date, y.date));
        return photos;
    }

    private static List<Photo> analysed(Api.Call c, Book b) {
        List<Photo> found = new ArrayList<>();
        for (String id : b.photos) {
            Posts.Attachment a = c.store.posts.attachments.get(id);
            if (a != null && a.stored.type.equals("image")) found.add(new Photo(a, 0));
        }
        return found;
    }

    /** Photos not fit to print: a copy of an earlier photo, or one too small. */
    private static List<Photo> unwanted(Api.Call c, List<Photo> photos) {
        List<Photo> unwanted = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Photo p : photos) {
            Store.StoredFile file = c.store.files.get(p.attachment.stored.path);
            if (file == null) continue;
            int[] size = Media.imageSize(file.data);
            boolean copy = !seen.add(java.util.Base64.getEncoder().encodeToString(file.data));
            if (copy || (size != null && Math.min(size[0], size[1]) < MIN_PRINT_SIDE)) unwanted.add(p);
        }
        return unwanted;
    }

    // ---- methods ----

    static Object list(Api.Call c) {
        Map<String, Object> books = new LinkedHashMap<>();
        for (Book b : c.store.books.books.values()) if (visibleTo(c.store, b, c.user.id)) books.put(b.id, toJson(c, b));
        return Json.obj("books", books);
    }

    private static Book newBook(Api.Call c, Klasses.Klass k, String title) {
        Book b = new Book();
        b.id = Store.newId();
        b.klassId = k.id;
        b.userId = c.user.id;
        b.title = title == null || title.trim().isEmpty() ? k.name : title.trim();
        b.subtitle = schoolYear(k);
        b.students = new ArrayList<>(Students.childIds(k));
        return b;
    }

    private static String schoolYear(Klasses.Klass k) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        if (k.startDate != null) calendar.setTimeInMillis(k.startDate);
        int start = calendar.get(java.util.Calendar.YEAR);
        if (k.startDate == null && calendar.get(java.util.Calendar.MONTH) < java.util.Calendar.AUGUST) start--;
        return start + "-" + (start + 1);
    }

    /** A draft for the klass; without "force" the member's latest draft of the klass that is not ordered is given back. */
    static Object generateKlassbook(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        if (photos(c, k).isEmpty()) throw Api.refused("no_photos", "There are no photos in this klass yet to make a klassbook.");
        if (!c.bool("force", false)) {
            Book latest = null;
            for (Book b : c.store.books.books.values()) {
                if (b.userId.equals(c.user.id) && b.klassId.equals(k.id) && b.state.equals("ACTIVE") && !purchased(b)
                        && b.blockedDate == null && (latest == null || last(b) >= last(latest))) latest = b;
            }
            if (latest != null) return Json.obj("book", toJson(c, latest));
        }
        Book b = newBook(c, k, null);
        c.store.books.books.put(b.id, b);
        StandInServer.log("klassbook " + b.id + " for klass " + k.id + " by " + c.user.id);
        return Json.obj("book", toJson(c, b));
    }

    private static long last(Book b) {
        return b.updatedAt == null ? b.createdAt : b.updatedAt;
    }

    /** A book laid out at once from all the klass's photos; kept only when "save" is true. */
    static Object generate(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        List<Photo> photos = photos(c, k);
        if (photos.isEmpty()) throw Api.refused("no_photos", "There are no photos in this klass yet to make a klassbook.");
        Book b = newBook(c, k, c.param("title"));
        b.themeName = c.param("themeName", "DEFAULT");
        for (Photo p : photos) b.photos.add(p.id());
        layOut(c, b, photos);
        b.status = "generated";
        if (c.bool("save", false)) c.store.books.books.put(b.id, b);
        return Json.obj("book", toJson(c, b));
    }

    /** The stand-in analyses at once: the book is analysed and its author hears that it is done. */
    static Object analyze(Api.Call c) throws Api.Error {
        Book b = editable(c);
        Klasses.Klass k = klassOf(c, b);
        b.photos.clear();
        for (Photo p : photos(c, k)) b.photos.add(p.id());
        if (b.status.equals("draft")) b.status = "analyzed";
        c.server.notifyUsers(List.of(c.user.id), Json.obj("event", "klassbook_progress", "bookID", b.id, "progress", 100, "pictures", b.photos.size()));
        return Json.obj();
    }

    static Object checkProgress(Api.Call c) throws Api.Error {
        Book b = book(c, true);
        return Json.obj("progress", b.status.equals("draft") ? 0 : 100, "pictures", b.photos.size());
    }

    static Object unwantedPictures(Api.Call c) throws Api.Error {
        Book b = book(c, true);
        if (b.status.equals("draft")) throw Api.refused("not_analyzed", "The klassbook's photos have not been looked at yet.");
        List<Object> pictures = new ArrayList<>();
        for (Photo p : unwanted(c, analysed(c, b))) pictures.add(p.attachment.toJson());
        return Json.obj("pictures", pictures);
    }

    /** Lays the analysed photos out, without the ones the author left out ("pictures"). */
    static Object generatePages(Api.Call c) throws Api.Error {
        Book b = editable(c);
        if (b.status.equals("draft")) throw Api.refused("not_analyzed", "The klassbook's photos have not been looked at yet.");
        Set<String> left = new HashSet<>(ids(c, "pictures"));
        List<Photo> kept = new ArrayList<>();
        for (Photo p : analysed(c, b)) if (!left.contains(p.id())) kept.add(p);
        layOut(c, b, kept);
        b.status = "generated";
        touched(b);
        return Json.obj("book", toJson(c, b));
    }

    static Object updateStudents(Api.Call c) throws Api.Error {
        Book b = editable(c);
        Klasses.Klass k = c.store.klasses.get(b.klassId);
        Set<String> children = k == null ? Set.of() : Students.childIds(k);
        List<String> students = new ArrayList<>();
        for (String id : ids(c, "students")) {
            if (!children.contains(id)) throw Api.refused("not_student", "One of the children chosen is not in this klass.");
            students.add(id);
        }
        b.students = students;
        if (b.content != null) {
            List<Object> pages = pages(b);
            pages.removeIf(p -> "STUDENTS".equals(((Map<?, ?>) p).get("type")));
            pages.addAll(studentPages(c, b));
        }
        touched(b);
        return Json.obj("book", toJson(c, b));
    }

    /** A new book with the content sent (book.create2), or changes to an own book (book.update2). */
    static Object save(Api.Call c) throws Api.Error {
        Book b;
        if (c.method.endsWith("create2")) {
            Klasses.Klass k = Klasses.klass(c, "klassID");
            b = newBook(c, k, c.param("title"));
            b.status = "generated";
        } else {
            b = editable(c);
        }
        String title = c.param("title");
        if (title != null) {
            if (title.trim().isEmpty()) throw Api.refused("missing_title", "Please give the klassbook a title.");
            b.title = title.trim();
        }
        if (c.param("subtitle") != null) b.subtitle = c.param("subtitle").trim();
        if (c.param("content") != null) {
            Map<String, Object> content = c.object("content");
            if (!(content.get("pages") instanceof List)) throw Api.refused("invalid_content", "The klassbook's pages are not valid.");
            b.content = content;
            if (content.get("themeName") instanceof String) b.themeName = (String) content.get("themeName");
        } else if (b.content != null) {
            applyChanges(c, b);
        }
        if (c.method.endsWith("create2")) c.store.books.books.put(b.id, b);
        touched(b);
        return Json.obj("book", toJson(c, b));
    }

    /** The pages removed ("toRemove"), changed or added ("pages", by page ID) and their order ("positions"). */
    private static void applyChanges(Api.Call c, Book b) throws Api.Error {
        List<Object> pages = pages(b);
        Set<String> removed = new HashSet<>(ids(c, "toRemove"));
        pages.removeIf(p -> removed.contains(((Map<?, ?>) p).get("pageID")));
        Map<String, Object> changed = c.param("pages") == null ? Map.of() : c.object("pages");
        for (Map.Entry<String, Object> e : changed.entrySet()) {
            if (!(e.getValue() instanceof Map)) throw Api.refused("invalid_content", "The klassbook's pages are not valid.");
            int at = indexOf(pages, e.getKey());
            if (at >= 0) pages.set(at, e.getValue());
            else pages.add(e.getValue());
        }
        if (c.param("positions") != null) {
            List<Object> ordered = new ArrayList<>();
            for (String id : ids(c, "positions")) {
                int at = indexOf(pages, id);
                if (at >= 0) ordered.add(pages.get(at));
            }
            for (Object p : pages) if (!ordered.contains(p)) ordered.add(p);
            pages.clear();
            pages.addAll(ordered);
        }
    }

    static Object createAttachments(Api.Call c) throws Api.Error {
        Book b = editable(c);
        List<Api.Upload> uploads = c.uploads("files");
        if (uploads.isEmpty()) throw Api.refused("missing_files", "Please choose the photos to add.");
        List<Object> attachments = new ArrayList<>();
        for (Api.Upload u : uploads) {
            Media.Stored stored = Media.store(c, "klassbooks", u, b.library.size());
            if (!stored.type.equals("image")) {
                c.store.files.remove(stored.path);
                throw Api.refused("not_a_photo", "Only photos can be added to a klassbook.");
            }
            stored.json.put("klassID", b.klassId);
            b.library.put(stored.id, stored.json);
            attachments.add(stored.json);
        }
        touched(b);
        return Json.obj("attachments", attachments);
    }

    /** A photo taken out of its grid cell: the cell stays, empty (a BLANK element), and the layer comes back. */
    @SuppressWarnings("unchecked")
    static Object deleteElement(Api.Call c) throws Api.Error {
        Book b = editable(c);
        if (b.content == null) throw Api.notFound("page");
        int at = indexOf(pages(b), c.param("pageID", ""));
        if (at < 0) throw Api.notFound("page");
        Map<String, Object> page = (Map<String, Object>) pages(b).get(at);
        Map<String, Object> layer = null;
        Object content = page.get("content");
        if (content instanceof Map && ((Map<?, ?>) content).get("layers") instanceof List) {
            for (Object l : (List<?>) ((Map<?, ?>) content).get("layers")) {
                if (l instanceof Map && c.param("layerID", "").equals(((Map<?, ?>) l).get("layerID"))) layer = (Map<String, Object>) l;
            }
        }
        if (layer == null || !(layer.get("elements") instanceof List)) throw Api.notFound("layer");
        Map<String, Object> element = null;
        for (Object e : (List<?>) layer.get("elements")) {
            if (e instanceof Map && c.param("cellID", "").equals(((Map<?, ?>) e).get("elementID"))) element = (Map<String, Object>) e;
        }
        if (element == null) throw Api.notFound("element");
        element.put("type", "BLANK");
        element.put("media", Json.obj("objectFit", "cover", "opacity", "1.00", "backgroundSettings", Json.obj("backgroundColor", "#969ba200")));
        page.put("lastModified", System.currentTimeMillis());
        touched(b);
        return Json.obj("layer", layer);
    }

    static Object duplicate(Api.Call c) throws Api.Error {
        Book original = book(c, true);
        Book b = new Book();
        b.id = Store.newId();
        b.klassId = original.klassId;
        b.userId = c.user.id;
        b.parentId = original.id;
        b.status = original.status;
        b.title = original.title;
        b.subtitle = original.subtitle;
        b.themeName = original.themeName;
        b.coverUrl = original.coverUrl;
        b.photos = new ArrayList<>(original.photos);
        b.students = new ArrayList<>(original.students);
        b.content = original.content == null ? null : copy(original.content);
        b.library.putAll(original.library);
        c.store.books.books.put(b.id, b);
        return Json.obj("book", toJson(c, b));
    }

    /** Shares the book with its klass; a teacher's "share_klass" also opens a group order until "date". */
    static Object share(Api.Call c, boolean groupOrder) throws Api.Error {
        Book b = book(c, true);
        if (b.content == null) throw Api.refused("not_generated", "The klassbook has no pages yet.");
        Klasses.Klass k = klassOf(c, b);
        if (groupOrder) {
            Klasses.Member m = k.members.get(c.user.id);
            if (k.closed || (!"teacher".equals(m.type) && !"administration".equals(m.type))) {
                throw Api.forbidden("Only the klass's teachers can open a group order.");
            }
            String productId = c.required("productID", "Please choose the klassbook's format.");
            if (!productId.startsWith("kb.") || !c.store.products.containsKey(productId)) throw Api.notFound("product");
            long date;
            try {
                date = Long.parseLong(c.required("date", "Please choose the last day to order."));
            } catch (NumberFormatException e) {
                throw Api.refused("invalid_date", "This date is not valid.");
            }
            if (date <= System.currentTimeMillis()) throw Api.refused("invalid_date", "The last day to order must be in the future.");
            b.blockedDate = date;
            b.groupProductId = productId;
        }
        b.shared = true;
        touched(b);
        return Json.obj("book", toJson(c, b));
    }

    static Object unshare(Api.Call c) throws Api.Error {
        Book b = book(c, true);
        b.shared = false;
        b.blockedDate = null;
        b.groupProductId = null;
        touched(b);
        return Json.obj("book", toJson(c, b));
    }

    static Object setRemoved(Api.Call c, boolean removed) throws Api.Error {
        Book b = book(c, true);
        b.state = removed ? "REMOVED" : "ACTIVE";
        b.deletedAt = removed ? System.currentTimeMillis() : null;
        b.deletedBy = removed ? c.user.id : null;
        if (removed) b.shared = false;
        return Json.obj("book", toJson(c, b));
    }

    /** Deletes a removed book for good, with the photos added to it. */
    static Object eliminate(Api.Call c) throws Api.Error {
        Book b = book(c, true);
        if (!b.state.equals("REMOVED")) throw Api.refused("not_removed", "Move the klassbook to the bin first.");
        if (!b.purchases.isEmpty()) throw Api.refused("ordered", "A klassbook that has been ordered can't be deleted.");
        c.store.books.books.remove(b.id);
        for (Map<String, Object> a : b.library.values()) {
            String url = (String) a.get("url");
            c.store.files.remove(url.substring(c.server.url("").length()));
        }
        return Json.obj();
    }

    /** Shipping and VAT of a klassbook order for a delivery country (KRPricing). */
    static Map<String, Object> pricing(String country) {
        String code = country.trim().toUpperCase(Locale.ROOT);
        double shipping = code.equals("FR") ? 4.9 : EU.contains(code) ? 6.9 : 12.9;
        double vat = code.equals("FR") || EU.contains(code) ? 0.055 : 0;
        return Json.obj("country", code, "shipping", shipping, "vat", vat);
    }

    /**
     * The book as a PDF: one page per printed page, with its photos and its words, in print order as the app's
     * single-page list shows them (KRPagesAdapter): no BLANK_FOREVER, the leading back cover moved to the end.
     */
    static Object downloadPdf(Api.Call c) throws Api.Error {
        Book b = book(c, false);
        if (b.content == null) throw Api.refused("not_generated", "The klassbook has no pages yet.");
        List<Object> printed = new ArrayList<>();
        for (Object page : pages(b)) if (!"BLANK_FOREVER".equals(((Map<?, ?>) page).get("type"))) printed.add(page);
        if (!printed.isEmpty() && "COVER_BACK".equals(((Map<?, ?>) printed.get(0)).get("type"))) printed.add(printed.remove(0));
        List<Media.PdfPage> pdfPages = new ArrayList<>();
        for (Object page : printed) {
            List<byte[]> images = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            collect(c, b, page, images, lines);
            pdfPages.add(new Media.PdfPage(images, lines));
        }
        String name = b.title.replaceAll("[^A-Za-z0-9._-]+", "_") + ".pdf";
        return new Api.Download(name, "application/pdf", Media.pdf(pdfPages));
    }

    /** The images (bytes of the stored files) and texts of a page's elements. */
    private static void collect(Api.Call c, Book b, Object node, List<byte[]> images, List<String> lines) {
        if (node instanceof List) {
            for (Object o : (List<?>) node) collect(c, b, o, images, lines);
            return;
        }
        if (!(node instanceof Map)) return;
        Map<?, ?> map = (Map<?, ?>) node;
        Object media = map.get("media");
        if ("IMAGE".equals(map.get("type")) && media instanceof Map && ((Map<?, ?>) media).get("imageUrl") instanceof String) {
            String url = (String) ((Map<?, ?>) media).get("imageUrl");
            Store.StoredFile file = url.startsWith(c.server.url("/")) ? c.store.files.get(url.substring(c.server.url("").length())) : null;
            if (file != null) images.add(file.data);
        } else if ("TEXT".equals(map.get("type")) && media instanceof Map) {
            Map<?, ?> text = (Map<?, ?>) media;
            String binding = String.valueOf(text.get("textBinding"));
            String value = binding.endsWith("book.title") ? b.title : binding.endsWith("book.subtitle") ? b.subtitle
                    : text.get("text") instanceof String ? (String) text.get("text") : text.get("html") instanceof String ? (String) text.get("html") : null;
            if (value != null && !value.isEmpty() && !value.contains("${")) lines.add(value.replaceAll("<[^>]*>", ""));
        } else {
            for (Object v : map.values()) collect(c, b, v, images, lines);
        }
    }

    // ---- orders ----

    /**
     * The order of a klassbook payment (stripe.create_payment_intent "klassbook"): requested, with
     * its items and prices as KRKlassbookProduct.calculatePrice counts them, and never paid.
     */
    static Map<String, Object> placeOrder(Api.Call c, Map<String, Object> product) throws Api.Error {
        Book b = book(c, false);
        if (!b.userId.equals(c.user.id) && b.blockedDate == null) throw Api.forbidden("This klassbook can't be ordered.");
        if (b.blockedDate != null && b.blockedDate < System.currentTimeMillis()) throw Api.refused("order_closed", "The group order of this klassbook has closed.");
        if (b.content == null) throw Api.refused("not_generated", "The klassbook has no pages yet.");
        String productId = (String) product.get("id");
        if (!productId.startsWith("kb.")) throw Api.refused("invalid_product", "This is not a klassbook format.");
        Map<?, ?> meta = product.get("meta") instanceof Map ? (Map<?, ?>) product.get("meta") : Map.of();
        boolean digital = Boolean.TRUE.equals(meta.get("isDigital"));
        int quantity;
        try {
            quantity = digital ? 1 : Integer.parseInt(c.param("quantity", "1"));
        } catch (NumberFormatException e) {
            throw Api.refused("invalid_quantity", "The number of copies is not valid.");
        }
        if (quantity < 1 || quantity > 100) throw Api.refused("invalid_quantity", "The number of copies is not valid.");
        String country = c.param("shippingCountryID", c.user.country == null ? "FR" : c.user.country);
        if (!digital) {
            for (String field : List.of("shippingName", "shippingStreet", "shippingCity", "shippingZip", "shippingCountryID")) {
                if (c.param(field, "").trim().isEmpty() || c.param(field).equals("null")) {
                    throw Api.refused("missing_address", "Please enter the delivery address.");
                }
            }
        }
        Map<String, Object> pricing = pricing(country);
        double price = ((Number) product.get("price")).doubleValue();
        int pages = shown(b);
        double extraPages = Math.max(0, pages - number(meta.get("minPages"), 24)) * number(meta.get("page"), 0.5);
        double shipping = digital ? 0 : (double) pricing.get("shipping") * (quantity > 2 && country.equalsIgnoreCase("fr") ? 2 : 1);
        double subTotal = digital ? price : (price + extraPages) * quantity;
        double total = subTotal + shipping;
        Klasses.Klass k = c.store.klasses.get(b.klassId);
        Klasses.Member m = k == null ? null : k.members.get(c.user.id);
        double discount = 0;
        if (!digital && b.userId.equals(c.user.id) && m != null && !k.closed && ("teacher".equals(m.type) || "administration".equals(m.type))) {
            discount = price * quantity * number(meta.get("teacher_discount"), 0.2);
            total -= discount;
        }
        double vat = total * (1 - 1 / (1 + (double) pricing.get("vat")));
        boolean byCheck = "check".equals(c.param("method"));

        Map<String, Object> order = null;
        String orderId = c.param("orderID");
        if (orderId != null) {
            order = c.store.books.orders.get(orderId);
            if (order == null || !c.user.id.equals(order.get("user_id"))) throw Api.notFound("order");
        }
        long now = System.currentTimeMillis();
        if (order == null) {
            order = Json.obj("id", Store.newId(), "order_id", "KB-" + Store.hex(3).toUpperCase(Locale.ROOT), "user_id", c.user.id,
                    "date", now, "created_at", now);
            c.store.books.orders.put((String) order.get("id"), order);
        }
        order.putAll(Json.obj("updated_at", now, "amount", round(subTotal), "currency", product.get("currency"), "discount", round(discount),
                "shipping", round(shipping), "tax", (double) pricing.get("vat"), "used_balance", 0, "total_tax", round(vat),
                "total_amount", round(total), "total_amount_ht", round(total - vat), "total_amount_ttc", round(total),
                "order_status", "draft", "invoice_status", "pending", "last_status", byCheck ? "payment_pending" : "draft",
                "history", List.of(byCheck ? "payment_pending" : "draft"), "is_paid", false, "is_quote", false,
                "country", country.toUpperCase(Locale.ROOT), "culture", c.user.culture,
                "billing_name", c.user.fullName(), "billing_email", c.user.email,
                "items", List.of(Json.obj("id", productId, "product_name", product.get("title"), "quantity", quantity,
                        "unit_price", round(price + (digital ? 0 : extraPages)), "unit_shipping", round(shipping / quantity), "total_price", round(subTotal)))));
        for (String[] field : new String[][]{{"shippingName", "shipping_name"}, {"shippingStreet", "shipping_street"},
                {"shippingAddress", "shipping_address"}, {"shippingCity", "shipping_city"}, {"shippingZip", "shipping_zip"},
                {"shippingState", "shipping_stateID"}, {"shippingCountryID", "shipping_countryID"}}) {
            String value = c.param(field[0]);
            if (value != null && !value.equals("null")) order.put(field[1], value);
        }
        String[] format = productId.equals("kb.digital") ? new String[]{"DIGITAL", "DIGITAL"}
                : new String[]{productId.split("\\.")[1].toUpperCase(Locale.ROOT), productId.split("\\.").length > 2 ? productId.split("\\.")[2].toUpperCase(Locale.ROOT) : "SOFT"};
        Map<String, Object> purchase = null;
        for (Map<String, Object> p : b.purchases.values()) if (order.get("id").equals(p.get("orderID"))) purchase = p;
        if (purchase == null) {
            purchase = Json.obj("id", Store.newId(), "bookID", b.id, "orderID", order.get("id"));
            b.purchases.put((String) purchase.get("id"), purchase);
        }
        purchase.putAll(Json.obj("state", "REQUESTED", "paperType", format[0], "coverType", format[1], "order", order));
        StandInServer.log("klassbook order " + order.get("order_id") + " for book " + b.id + ": " + quantity + " x " + productId
                + ", " + round(total) + " " + product.get("currency") + " requested, not paid");
        return order;
    }

    /** The invoice of an order of the user, as a PDF. */
    static Object downloadOrder(Api.Call c) throws Api.Error {
        Map<String, Object> order = c.store.books.orders.get(c.param("orderID", ""));
        if (order == null || !c.user.id.equals(order.get("user_id"))) throw Api.notFound("order");
        List<String> lines = new ArrayList<>();
        lines.add("Order " + order.get("order_id") + " - " + new java.util.Date(((Number) order.get("date")).longValue()));
        lines.add("Billed to " + order.get("billing_name") + (order.get("billing_email").toString().isEmpty() ? "" : " <" + order.get("billing_email") + ">"));
        if (order.get("shipping_name") != null) {
            lines.add("Delivered to " + order.get("shipping_name") + ", " + order.get("shipping_street") + ", " + order.get("shipping_zip")
                    + " " + order.get("shipping_city") + ", " + order.get("shipping_countryID"));
        }
        for (Object item : (List<?>) order.get("items")) {
            Map<?, ?> i = (Map<?, ?>) item;
            lines.add(i.get("quantity") + " x " + i.get("product_name") + " at " + money(i.get("unit_price"), order) + " = " + money(i.get("total_price"), order));
        }
        lines.add("Shipping " + money(order.get("shipping"), order));
        if (((Number) order.get("discount")).doubleValue() > 0) lines.add("Teacher discount -" + money(order.get("discount"), order));
        lines.add("Total " + money(order.get("total_amount"), order) + " (VAT " + money(order.get("total_tax"), order) + ")");
        lines.add(Boolean.TRUE.equals(order.get("is_paid")) ? "Paid" : "Not paid");
        byte[] pdf = Media.pdf(List.of(new Media.PdfPage(List.of(), lines)));
        return new Api.Download("order-" + order.get("order_id") + ".pdf", "application/pdf", pdf);
    }

    private static String money(Object amount, Map<String, Object> order) {
        return String.format(Locale.ROOT, "%.2f %s", ((Number) amount).doubleValue(), order.get("currency"));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    // ---- content as KRBookContent, KRPage, KRLayer and KRElement read it ----

    @SuppressWarnings("unchecked")
    private static List<Object> pages(Book b) {
        return b.content == null ? new ArrayList<>() : (List<Object>) b.content.get("pages");
    }

    private static int indexOf(List<Object> pages, String pageId) {
        for (int i = 0; i < pages.size(); i++) if (pageId.equals(((Map<?, ?>) pages.get(i)).get("pageID"))) return i;
        return -1;
    }

    private static List<String> ids(Api.Call c, String name) throws Api.Error {
        List<String> ids = new ArrayList<>();
        try {
            for (Object id : (List<?>) Json.parse(c.param(name, "[]"))) ids.add(String.valueOf(id));
        } catch (RuntimeException e) {
            throw Api.refused("invalid_" + name, "The list of " + name + " is not valid.");
        }
        return ids;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> map) {
        return (Map<String, Object>) Json.parse(Json.write(map));
    }

    /** The layouts of 1 to 4 photos, in cells of a 6 x 4 grid: {x, y, width, height}. */
    private static final int[][][][] LAYOUTS = {
            {{{0, 0, 6, 4}}},
            {{{0, 0, 3, 4}, {3, 0, 3, 4}}, {{0, 0, 6, 2}, {0, 2, 6, 2}}},
            {{{0, 0, 4, 4}, {4, 0, 2, 2}, {4, 2, 2, 2}}, {{0, 0, 2, 4}, {2, 0, 2, 4}, {4, 0, 2, 4}}},
            {{{0, 0, 3, 2}, {3, 0, 3, 2}, {0, 2, 3, 2}, {3, 2, 3, 2}}, {{0, 0, 6, 2}, {0, 2, 2, 2}, {2, 2, 2, 2}, {4, 2, 2, 2}}},
    };

    /** book.layouts: groups "1x" to "4x" of layouts (KRLayouts, KRLayout, KRMatrix). */
    static Map<String, Object> layouts() {
        Map<String, Object> groups = new LinkedHashMap<>();
        for (int n = 0; n < LAYOUTS.length; n++) {
            List<Object> layouts = new ArrayList<>();
            for (int l = 0; l < LAYOUTS[n].length; l++) {
                List<Object> matrix = new ArrayList<>();
                int landscapes = 0;
                for (int[] cell : LAYOUTS[n][l]) {
                    int x = cell[0], y = cell[1], w = cell[2], h = cell[3];
                    if (w > h) landscapes++;
                    matrix.add(Json.obj("topLeft", Json.obj("x", x, "y", y), "topRight", Json.obj("x", x + w, "y", y),
                            "bottomLeft", Json.obj("x", x, "y", y + h), "bottomRight", Json.obj("x", x + w, "y", y + h),
                            "width", w, "height", h, "area", w * h, "type", "image", "base", List.of(6, 4), "positions", List.of(x, y, w, h)));
                }
                layouts.add(Json.obj("name", (n + 1) + "x-" + (l + 1), "landscapes", landscapes, "matrix", matrix));
            }
            groups.put((n + 1) + "x", Json.obj("name", (n + 1) + "x", "layouts", layouts));
        }
        return groups;
    }

    /**
     * The whole content in the app's order: back cover, the inside of the cover (BLANK_FOREVER), front cover, photo
     * pages, students pages. Portrait shows page index n + GHOST_PAGES (2) at position n, the front cover first and the
     * back cover last; landscape shows spreads of pages 2n and 2n + 1 (KRPagesAdapter).
     */
    private static void layOut(Api.Call c, Book b, List<Photo> photos) {
        List<Object> pages = new ArrayList<>();
        List<Object> back = new ArrayList<>();
        back.add(blank("back-colour", 0, 0, 140, 100, "${page.theme.foregroundColor3}", 0));
        Klasses.Klass k = c.store.klasses.get(b.klassId);
        back.add(text("back-klass", 10, 84, 130, 92, null, k == null ? "" : k.name, "#ffffff", "1.5", "normal", 1));
        pages.add(page("COVER_BACK", List.of(freeLayer(back))));
        pages.add(page("BLANK_FOREVER", List.of(freeLayer(new ArrayList<>()))));
        b.coverUrl = photos.isEmpty() ? null : photos.get(0).url();
        List<Object> cover = new ArrayList<>();
        if (b.coverUrl != null) cover.add(image("cover-photo", 0, 0, 140, 100, photos.get(0), false, 0, 140, 0, 0));
        else cover.add(blank("cover-colour", 0, 0, 140, 100, "${page.theme.foregroundColor3}", 0));
        cover.add(text("cover-title", 10, 36, 130, 52, "bind:///book.title", b.title, "#ffffff", "4", "bold", 1));
        cover.add(text("cover-subtitle", 10, 52, 130, 60, "bind:///book.subtitle", b.subtitle, "#ffffff", "2", "normal", 2));
        pages.add(page("COVER_FRONT", List.of(freeLayer(cover))));
        for (int from = 0; from < photos.size(); from += PHOTOS_PER_PAGE) {
            List<Photo> onPage = photos.subList(from, Math.min(photos.size(), from + PHOTOS_PER_PAGE));
            int[][] layout = LAYOUTS[onPage.size() - 1][0];
            List<Object> elements = new ArrayList<>();
            for (int i = 0; i < onPage.size(); i++) {
                int[] cell = layout[i];
                elements.add(image(UUID.randomUUID().toString(), cell[0] * 2, cell[1] * 2, (cell[0] + cell[2]) * 2, (cell[1] + cell[3]) * 2,
                        onPage.get(i), true, i, 12, 5, 1.6));
            }
            pages.add(page("GRID", List.of(freeLayer(new ArrayList<>()), gridLayer(elements))));
        }
        b.content = Json.obj("themeName", b.themeName, "defaultPageSetup", Json.obj("paperType", "A4", "orientation", "LANDSCAPE",
                "marginSettings", margins(0, 0, 0, 0)), "pages", pages);
        pages.addAll(studentPages(c, b));
    }

    /** The children named in the book, STUDENTS_PER_PAGE a page. */
    private static List<Object> studentPages(Api.Call c, Book b) {
        List<String> names = new ArrayList<>();
        for (String id : b.students) {
            Students.Child ch = c.store.students.children.get(id);
            if (ch != null) names.add((ch.firstName + " " + ch.lastName).trim());
        }
        List<Object> pages = new ArrayList<>();
        for (int from = 0; from < names.size(); from += STUDENTS_PER_PAGE) {
            List<Object> elements = new ArrayList<>();
            for (int i = from; i < Math.min(names.size(), from + STUDENTS_PER_PAGE); i++) {
                int cell = i - from, x = (cell % 4) * 3, y = (cell / 4) * 2;
                elements.add(text(UUID.randomUUID().toString(), x, y, x + 3, y + 2, null, names.get(i), "#000000", "1.5", "normal", cell));
            }
            pages.add(page("STUDENTS", List.of(freeLayer(new ArrayList<>()), gridLayer(elements))));
        }
        return pages;
    }

    private static Map<String, Object> page(String type, List<Object> layers) {
        return Json.obj("pageID", UUID.randomUUID().toString(), "type", type, "lastModified", System.currentTimeMillis(),
                "content", Json.obj("layers", layers));
    }

    /** The page-sized layer (140 x 100 spans, no margin) under the grid. */
    private static Map<String, Object> freeLayer(List<Object> elements) {
        return Json.obj("layerID", "background", "isFrozen", true, "isGridVisible", false, "type", "FREE",
                "gridSetup", Json.obj("maxSpanX", 140, "maxSpanY", 100, "cellSpacing", "0", "marginSettings", margins(0, 0, 0, 0)),
                "elements", elements);
    }

    /** The editable grid (12 x 8 spans) that the app's layouts fill. */
    private static Map<String, Object> gridLayer(List<Object> elements) {
        return Json.obj("layerID", "editable", "isFrozen", true, "isGridVisible", false, "type", "GRID",
                "gridSetup", Json.obj("maxSpanX", 12, "maxSpanY", 8, "cellSpacing", "1.6", "marginSettings", margins(7.57, 5, 7.57, 5)),
                "elements", elements);
    }

    private static Map<String, Object> margins(double top, double right, double bottom, double left) {
        return Json.obj("marginTop", String.valueOf(top), "marginRight", String.valueOf(right),
                "marginBottom", String.valueOf(bottom), "marginLeft", String.valueOf(left));
    }

    private static Map<String, Object> position(int x1, int y1, int x2, int y2, int z) {
        return Json.obj("x1", String.valueOf(x1), "y1", String.valueOf(y1), "x2", String.valueOf(x2), "y2", String.valueOf(y2), "zIndex", z);
    }

    /** A photo filling its cell of a layer (maxSpanX spans wide, side margins in %, cell spacing). */
    private static Map<String, Object> image(String id, int x1, int y1, int x2, int y2, Photo photo, boolean editable, int z,
                                             int maxSpanX, double sideMargin, double cellSpacing) {
        Map<String, Object> media = Json.obj("imageUrl", photo.url(), "objectFit", "cover", "opacity", "1.00", "externalID", photo.id());
        Object ratio = photo.attachment.stored.json.get("ratio");
        if (ratio != null) media.put("originalRatio", String.valueOf(ratio));
        return Json.obj("elementID", id, "isEditable", editable, "keepRatio", false, "isTransformable", editable, "isResizable", false,
                "type", "IMAGE", "positionSettings", position(x1, y1, x2, y2, z),
                "borderSettings", Json.obj("borderColor", "#FFFFFF", "borderRadius", "0", "borderWidth", editable ? "2" : "0"),
                "transformSettings", fill(ratio instanceof Number ? ((Number) ratio).doubleValue() : 0, x2 - x1, y2 - y1, maxSpanX, sideMargin, cellSpacing),
                "media", media);
    }

    /**
     * The scale and shift that make a photo of this ratio fill its cell, centred, as the app's
     * KRTransformSettings(mediaRatio, frame, null, gridSetup) computes them when a photo is put in a cell.
     */
    private static Map<String, Object> fill(double ratio, double width, double height, int maxSpanX, double sideMargin, double cellSpacing) {
        double full = maxSpanX / (1 - 2 * sideMargin / 100);
        double spacing = cellSpacing * full / 100;
        double boundsW = width - spacing, boundsH = height - spacing;
        if (ratio == 0 || boundsW <= 0 || boundsH <= 0) return Json.obj();
        double boundsRatio = boundsW / boundsH, scaleX = 1, scaleY = 1, translateX = 0, translateY = 0;
        if (ratio >= boundsRatio) {
            scaleX = ratio / boundsRatio;
            translateX = Math.max(Math.min(0, -(ratio / 2 - boundsRatio / 2)), -(ratio - boundsRatio)) * boundsH;
        } else {
            scaleY = boundsRatio / ratio;
            translateY = Math.max(Math.min(0, -(scaleY / 2 - 0.5)), 1 - scaleY) * boundsH;
        }
        return Json.obj("scaleX", String.valueOf(scaleX), "scaleY", String.valueOf(scaleY), "translateX", String.valueOf(translateX),
                "translateY", String.valueOf(translateY), "scaleMultiplier", "1");
    }

    private static Map<String, Object> blank(String id, int x1, int y1, int x2, int y2, String colour, int z) {
        return Json.obj("elementID", id, "isEditable", false, "keepRatio", false, "isTransformable", false, "isResizable", false,
                "type", "BLANK", "positionSettings", position(x1, y1, x2, y2, z),
                "media", Json.obj("objectFit", "cover", "opacity", "1.00", "backgroundSettings", Json.obj("backgroundColor", colour)));
    }

    private static Map<String, Object> text(String id, int x1, int y1, int x2, int y2, String binding, String value,
                                            String colour, String size, String weight, int z) {
        Map<String, Object> media = Json.obj("text", value, "textFallback", value,
                "fontSettings", Json.obj("color", colour, "fontSize", size, "fontWeight", weight, "textAlign", "center"));
        if (binding != null) media.put("textBinding", binding);
        return Json.obj("elementID", id, "isEditable", binding != null, "keepRatio", false, "isTransformable", false, "isResizable", false,
                "type", "TEXT", "positionSettings", position(x1, y1, x2, y2, z), "media", media);
    }
}
