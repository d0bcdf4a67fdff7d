/*
 * Models one page of a book, with an id, a page type, an optional page setup, optional content and
 * a last-modified time, and converts it to and from JSON. The JSON constructor hands off to build,
 * which reads each key leniently. toJson writes the same keys back. The copy constructor rebuilds
 * the nested objects instead of sharing them. getRuntime combines this page's setup (or the book's
 * default) with the book and page theme names into a PageRuntime of sizes, margins and theme for
 * one page index.
 */
package co.velvovex.klassroom.sdk.klassbook.model.content;

import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRPageType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRPageSetup;
import co.velvovex.klassroom.sdk.klassroom.model.KRObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class KRPage extends KRObject {

    private String pageID;

    private KRPageType type;

    private KRPageSetup pageSetup;

    private KRPageContent content;

    /**
     * Stays null until build or the setter fills it; build leaves it null when the key is missing
     * or JSON null, and toJson then omits the key.
     */
    private Date lastModified = null;

    public KRPage() {
        super();
    }

    public KRPage(KRPage page) {
        super();

        // A null source yields a page whose fields are all null, with no exception.
        if (page == null) {
            return;
        }

        this.pageID = page.pageID;
        this.type = page.type;

        // Setup and content go through their own copy constructors and the Date is rebuilt from
        // its milliseconds, so later changes to the source's nested objects or Date do not reach
        // the copy.
        if (page.pageSetup != null) {
            this.pageSetup = new KRPageSetup(page.pageSetup);
        }

        if (page.content != null) {
            this.content = new KRPageContent(page.content);
        }

        if (page.lastModified != null) {
            this.lastModified = new Date(page.lastModified.getTime());
        }
    }

    public KRPage(JSONObject json) {
        super();
        build(json);
    }

    public String getPageID() {
        return pageID;
    }

    public void setPageID(String aPageID) {
        pageID = aPageID;
    }

    public KRPageType getType() {
        return type;
    }

    public void setType(KRPageType aType) {
        type = aType;
    }

    public KRPageSetup getPageSetup() {
        return pageSetup;
    }

    public void setPageSetup(KRPageSetup aPageSetup) {
        pageSetup = aPageSetup;
    }

    public KRPageContent getContent() {
        return content;
    }

    public void setContent(KRPageContent aContent) {
        content = aContent;
    }

    public void build(JSONObject json) {
        try {
            this.setPageID(KRBookUtil.optString(json, "pageID"));
            // A missing or unrecognised type makes valueOf throw; the type then stays null while
            // lastModified, pageSetup and content are still read.
            try {
                this.setType(KRPageType.valueOf(json.optString("type")));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            // isNull is true for a missing key and for an explicit JSON null, so both leave
            // lastModified unchanged. A value optLong cannot read as a number gives 0, which is a
            // Date at the epoch.
            if (!json.isNull("lastModified")) {
                this.setLastModified(new Date(json.optLong("lastModified")));
            }

            // optJSONObject returns null for a non-object value, so such a pageSetup or content is
            // skipped and the field keeps its previous value.
            if (json.has("pageSetup") && json.optJSONObject("pageSetup") != null) {
                this.setPageSetup(new KRPageSetup(json.optJSONObject("pageSetup")));
            }

            if (json.has("content") && json.optJSONObject("content") != null) {
                this.setContent(new KRPageContent(json.optJSONObject("content")));
            }
        } catch (Exception ex) {
            // Any other failure stops reading at that step; fields already set keep their values
            // and the constructor still returns a partly filled page.
            ex.printStackTrace();
        }
    }

    /**
     * Precondition: the book must have content or a preview, and this page or that book content
     * must supply a page setup; otherwise a NullPointerException is thrown.
     */
    public PageRuntime getRuntime(int index, KRBook book, KRBook.BookRuntime bookRuntime) {
        PageRuntime rt = new PageRuntime();
        rt.index = index;
        KRBookContent bookContent = book.getContent() == null ? book.getPreview() : book.getContent();

        // The page's own setup takes priority; only pages without one use the book default.
        KRPageSetup ps = pageSetup == null ? bookContent.getDefaultPageSetup() : pageSetup;
        rt.bookRuntime = bookRuntime;
        rt.watermarkUrl = null;
        rt.unitMeasurement = ps.getPaperType().getUnitMeasurement();
        rt.outerWidth = BigDecimal.valueOf(ps.getWidth());
        rt.outerHeight = BigDecimal.valueOf(ps.getHeight());
        rt.inner.top = ps.getMarginSettings().getMarginTop();
        rt.inner.right = ps.getMarginSettings().getMarginRight();
        rt.inner.bottom = ps.getMarginSettings().getMarginBottom();
        rt.inner.left = ps.getMarginSettings().getMarginLeft();
        // Margins act as percentages of the outer size: inner width = width × (100 − left − right)
        // / 100, divided in DECIMAL128. Example: width 210 with left and right margins of 10 gives
        // (100 − 20) / 100 = 0.8, so the inner width is 168.0.
        rt.inner.width = BigDecimal.valueOf(ps.getWidth()).multiply(new BigDecimal(100).subtract(ps.getMarginSettings().getMarginLeft().add(ps.getMarginSettings().getMarginRight())).divide(new BigDecimal(100), MathContext.DECIMAL128));
        rt.inner.height = BigDecimal.valueOf(ps.getHeight()).multiply(new BigDecimal(100).subtract(ps.getMarginSettings().getMarginTop().add(ps.getMarginSettings().getMarginBottom())).divide(new BigDecimal(100), MathContext.DECIMAL128));

        // Later assignments win, so a page content theme overrides the book theme, which overrides
        // DEFAULT. A name equal to "null" in any case counts as unset, and an unknown name also
        // resolves to DEFAULT inside KRTheme.load.
        rt.theme = KRTheme.load("DEFAULT");
        if (bookContent.getThemeName() != null && !bookContent.getThemeName().equalsIgnoreCase("null")) {
            rt.theme = KRTheme.load(bookContent.getThemeName());
        }

        if (content != null && content.getThemeName() != null && !content.getThemeName().equalsIgnoreCase("null")) {
            rt.theme = KRTheme.load(content.getThemeName());
        }

        return rt;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public KRPage setLastModified(Date lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("pageID", pageID);
            object.put("type", type);
            if (this.lastModified != null) {
                object.put("lastModified", this.lastModified.getTime());
            } else {
                // org.json removes a key that is put with null, so absent parts are left out
                // rather than written as JSON null. build treats a missing key the same way.
                object.put("lastModified", null);
            }

            if (this.pageSetup != null) {
                object.put("pageSetup", this.pageSetup.toJson());
            } else {
                object.put("pageSetup", null);
            }

            if (this.content != null) {
                object.put("content", this.content.toJson());
            } else {
                object.put("content", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the KRPage that created it.
     */
    public class PageRuntime {
        public int index;

        public KRBook.BookRuntime bookRuntime;

        public KRTheme theme;

        public String unitMeasurement;

        public BigDecimal outerWidth;

        public BigDecimal outerHeight;

        public KRSizePaddings inner = new KRSizePaddings();

        public String watermarkUrl;
    }

    /**
     * Holds the margins exactly as the setup gives them, along with the inner width and height
     * computed from the outer size.
     */
    public static class KRSizePaddings {
        public BigDecimal top;

        public BigDecimal right;

        public BigDecimal bottom;

        public BigDecimal left;

        public BigDecimal width;

        public BigDecimal height;
    }


}
