/*
 * Lays out one book page. setPage sizes the page and its outer book container from the book
 * options and the page runtime, and positions the inner content area with four guidelines. It then
 * fills that area with a cover image, an empty-page prompt plus layers, or one KRLayerView per
 * layer. setPagePreview is a separate path that shows only the cover thumbnail under a gradient.
 * The page runtime is resized in place and that same object is handed to every layer view, so its
 * sizes are settled before layers are built.
 */
package co.velvovex.klassroom.views.klassbook;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TimingLogger;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRPageType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.image_view.KRColorImageView;
import co.velvovex.klassroom.views.klassbook.element.KRElementContentImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;

public class KRPageView extends ConstraintLayout {
    /**
     * Content area between the four guidelines; cover, prompt and layer views are all added here,
     * and it is cleared before each build.
     */
    private ConstraintLayout pageContent;


    /**
     * Guidelines for the inner content box; setPage sets them from the runtime's inner
     * percentages.
     */
    private Guideline glTop;
    private Guideline glBottom;
    private Guideline glLeft;
    private Guideline glRight;

    private MyAsyncTask currentTask = null;

    /**
     * Builds one KRLayerView per layer in doInBackground and adds them to the held view in
     * onPostExecute. The view and context are held through weak references so the task does not
     * keep them alive. If the view has been collected by the time the result arrives, the built
     * views are discarded.
     */
    static class MyAsyncTask extends AsyncTask<Void, Void, ArrayList<KRLayerView>> {

        private WeakReference<ConstraintLayout> viewRef;
        private final LinearLayout.LayoutParams layoutParamsOfPageContent;
        private final ArrayList<KRLayer> layers;
        private final KRPage.PageRuntime runtime;
        private final KRBook.BookRuntime bookRuntime;
        private final KRPage page;
        private final KRBook book;
        private final KRBookOptions bookOptions;

        MyAsyncTask(ConstraintLayout view, Context context, LinearLayout.LayoutParams layoutParamsOfPageContent, ArrayList<KRLayer> layers, KRPage.PageRuntime runtime, KRBook book, KRBook.BookRuntime bookRuntime, KRPage page, KRBookOptions bookOptions) {
            viewRef = new WeakReference<>(view);
            contextWeakReference = new WeakReference<>(context);
            this.layoutParamsOfPageContent = layoutParamsOfPageContent;
            this.layers = layers;
            this.runtime = runtime;
            this.bookRuntime = bookRuntime;
            this.page = page;
            this.book = book;
            this.bookOptions = bookOptions;
        }

        TimingLogger timings;

        @Override
        protected ArrayList<KRLayerView> doInBackground(Void... args) {
            timings = new TimingLogger("PAGE_BUILD", "methodA");
            ArrayList<KRLayerView> views = new ArrayList<>();

            for(int i = 0; i < this.layers.size(); i++) {
                timings.addSplit("Layer befor " + i);
                KRLayerView krLayerView = new KRLayerView(contextWeakReference.get());
                krLayerView.setLayer(this.book,this.bookRuntime ,this.page, this.runtime, this.layers.get(i), i, this.bookOptions);
                krLayerView.setLayoutParams(this.layoutParamsOfPageContent);
                views.add(krLayerView);
                timings.addSplit("Layer after " + i);
            }

            return views;
        }

        @Override
        public void onPostExecute(ArrayList<KRLayerView> views) {
            ConstraintLayout view = viewRef.get();
            if (view == null) return;

            for(int i = 0; i < views.size(); i++) {
                view.addView(views.get(i));
            }

            // TimingLogger writes its splits only when the PAGE_BUILD tag is loggable at VERBOSE
            // level.
            timings.addSplit("Finished");
            timings.dumpToLog();
        }

        private WeakReference<Context> contextWeakReference;
    }

    // required constructor
    public KRPageView(Context context) {
        super(context);
        init(context, null);
    }

    // required for XML definition
    public KRPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    // required for XML definition
    public KRPageView(Context context, AttributeSet attrs, int styleAttr) { super(context, attrs, styleAttr);

        init(context, attrs);
    }

    public void init(Context context, AttributeSet attributeSet) {
        // inflate XML layout
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflating with this view as root makes the layout's children its own, so findViewById on
        // this view finds them.
        View view = layoutInflater.inflate(R.layout.view_book_page, this);

        // bind view refs
        pageContent = findViewById(R.id.pageContent);

        glTop = findViewById(R.id.glTop);
        glBottom = findViewById(R.id.glBottom);
        glLeft = findViewById(R.id.glLeft);
        glRight = findViewById(R.id.glRight);
    }

    /**
     * Clears the content and stacks the cover thumbnail with the gradient image over it. Views
     * added later draw above earlier ones, so the gradient sits on top of the cover. Both use
     * WRAP_CONTENT params.
     */
    public void setPagePreview(KRBook book, KRBookOptions bookOptions) {
        pageContent.removeAllViews();

        ConstraintLayout.LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        KRColorImageView imageView = new KRColorImageView(getContext());
        KRColorImageView imageViewGradient = new KRColorImageView(getContext());

        imageView.setLayoutParams(layoutParam);
        imageViewGradient.setLayoutParams(layoutParam);


        imageViewGradient.setScaleType(ImageView.ScaleType.FIT_XY);

        imageViewGradient.setImageResource(R.drawable.background_book_like_gradient);

        pageContent.addView(imageView);
        pageContent.addView(imageViewGradient);

        // Glide is started only when the context passes KRElementContentImageView's check.
        // Otherwise only the gradient is shown. The load is asynchronous and centerInside fits the
        // whole thumbnail inside the view.
        if(KRElementContentImageView.isValidContextForGlide(getContext())) {
            RequestBuilder requestBuilder = Glide.with(getContext())
                    .load(book.getCoverThumbUrl())
                    .centerInside();


            requestBuilder.into(imageView);
        }

    }

    /**
     * Order matters here. The runtime is computed, resized for the current mode, and written into
     * layout params and guidelines. Only then are layers built, since every layer view reads this
     * same runtime object.
     */
    public void setPage(KRPage page, KRBook book, KRBook.BookRuntime bookRuntime, KRBookOptions bookOptions, int index) {
        KRPage.PageRuntime runtime = page.getRuntime(index, book, bookRuntime);

        // The page's own params are LinearLayout params whose width and height are filled in below
        // from the resized runtime.
        LinearLayout.LayoutParams layoutParamsOfThis = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        try {
            // The book container's params are cast to ConstraintLayout.LayoutParams below. If they
            // are another type, the guidance message and stack trace are printed and the method
            // returns before any sizing or content change, leaving the page as it was.
            if(!(bookOptions.getBookContainer().getLayoutParams() instanceof ConstraintLayout.LayoutParams)) {
                throw new Exception("KRBookView should be placed in RelativeLayout that should be in ConstraintLayout for sizing and placing properly -> <androidx.constraintlayout.widget.ConstraintLayout\n" +
                        "            android:id=\"@+id/clContainer\"\n" +
                        "            android:layout_width=\"match_parent\"\n" +
                        "            android:layout_height=\"wrap_content\"\n" +
                        "            app:layout_constraintEnd_toEndOf=\"parent\"\n" +
                        "            app:layout_constraintStart_toStartOf=\"parent\"\n" +
                        "            app:layout_constraintTop_toTopOf=\"parent\"\n" +
                        "            android:background=\"#F0F2F6\"\n" +
                        "            android:paddingTop=\"30dp\"\n" +
                        "            android:paddingBottom=\"30dp\"\n" +
                        "            >\n" +
                        "\n" +
                        "            <RelativeLayout\n" +
                        "                android:id=\"@+id/rlCoverContainer\"\n" +
                        "                android:layout_width=\"match_parent\"\n" +
                        "                android:layout_height=\"wrap_content\"\n" +
                        "                app:layout_constraintEnd_toEndOf=\"parent\"\n" +
                        "                app:layout_constraintStart_toStartOf=\"parent\"\n" +
                        "                app:layout_constraintTop_toTopOf=\"parent\"\n" +
                        "                android:background=\"@color/white\"\n" +
                        "                >\n" +
                        "\n" +
                        "                <co.velvovex.klassroom.views.klassbook.KRBookView\n" +
                        "                    android:id=\"@+id/bvCover\"\n" +
                        "                    android:layout_width=\"wrap_content\"\n" +
                        "                    android:layout_height=\"wrap_content\"\n" +
                        "                    android:layout_centerInParent=\"true\"\n" +
                        "                    />\n" +
                        "\n" +
                        "            </RelativeLayout>\n" +
                        "\n" +
                        "        </androidx.constraintlayout.widget.ConstraintLayout>");
            }
        } catch(Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return;
        }

        // This is the container's existing params object, so the widths and heights written below
        // change it directly.
        ConstraintLayout.LayoutParams bookContainerLayoutParamsCurrentParams = (ConstraintLayout.LayoutParams) bookOptions.getBookContainer().getLayoutParams();

        // Single page mode forces the page width to the window width minus 32dp, and the height
        // follows the page's width-to-height ratio. Example: 1000px available with ratio 0.75
        // gives a 1000 by 1333.33 page. The container is then made 36dp wider than the page.
        if(bookOptions.isSinglePageMode()) {
            BigDecimal forcedPageDimentions = new BigDecimal(ScreenConfig.getWindowSize(getContext())[0] - MetricsHelper.dpToPx(32));
            BigDecimal ratio = runtime.outerWidth.divide(runtime.outerHeight, MathContext.DECIMAL128);
            forcedPageDimentions = forcedPageDimentions.subtract(new BigDecimal("0").multiply(ratio).multiply(new BigDecimal("2")));

            if(forcedPageDimentions.compareTo(new BigDecimal("0")) > 0) {
                runtime.outerHeight = forcedPageDimentions.divide(ratio, MathContext.DECIMAL128);
                runtime.outerWidth = forcedPageDimentions;
            } else {
                BigDecimal cuttingMeasure = new BigDecimal("0").subtract(forcedPageDimentions.divide(new BigDecimal("2"), MathContext.DECIMAL128).divide(ratio, MathContext.DECIMAL128));

                runtime.outerHeight = new BigDecimal("0").subtract(cuttingMeasure);
                runtime.outerWidth = new BigDecimal("0").subtract(cuttingMeasure).multiply(ratio);
            }

            // calculated width of outer view of page
            bookContainerLayoutParamsCurrentParams.width = runtime.outerWidth.add(BigDecimal.valueOf(MetricsHelper.dpToPx(36))).intValue();

        } else if(bookOptions.isPreviewPage()) {
            // Preview pages scale to a size from the options. A positive actual height wins and
            // the width scales by the same factor; otherwise the actual width is used and the
            // height follows. Example: a 600 by 800 page with actual height 400 gets ratio 0.5 and
            // becomes 300 by 400, and the container takes exactly that size. With neither value
            // set, the width branch yields 0 by 0.
            if(bookOptions.getActualHeight() > 0) {
                BigDecimal bd = new BigDecimal(bookOptions.getActualHeight());
                BigDecimal ratioHeight = bd.divide(runtime.outerHeight, MathContext.DECIMAL128);

                runtime.outerHeight = bd;
                runtime.outerWidth = runtime.outerWidth.multiply(ratioHeight);

                // calculated size of outer view of page
                bookContainerLayoutParamsCurrentParams.width = runtime.outerWidth.intValue();
                bookContainerLayoutParamsCurrentParams.height = bd.intValue();
            } else {
                BigDecimal bd = new BigDecimal(bookOptions.getActualWidth());
                BigDecimal ratioWidth = bd.divide(runtime.outerWidth, MathContext.DECIMAL128);

                runtime.outerHeight = runtime.outerHeight.multiply(ratioWidth);
                runtime.outerWidth = bd;

                // calculated height of outer view of page
                bookContainerLayoutParamsCurrentParams.height = runtime.outerHeight.intValue();

                bookContainerLayoutParamsCurrentParams.width = bd.intValue();
            }
        } else {
            // For a two-page spread, each page aims for the options' actual height, but two pages
            // side by side must fit in the window width minus 32dp. If they do not fit, the height
            // is cut so that two page widths use exactly that space.
            BigDecimal forcedPageDimentions = new BigDecimal(ScreenConfig.getWindowSize(getContext())[0] - MetricsHelper.dpToPx(32));
            BigDecimal actualHeight = new BigDecimal(bookOptions.getActualHeight());
            BigDecimal ratio = runtime.outerWidth.divide(runtime.outerHeight, MathContext.DECIMAL128);

            // two pages side by side must fit in the available width
            if(forcedPageDimentions.subtract(actualHeight.multiply(ratio).multiply(new BigDecimal("2"))).compareTo(new BigDecimal("0")) > 0) {
                runtime.outerHeight = actualHeight;
                runtime.outerWidth = actualHeight.multiply(ratio);
            } else {
                // Example: 1000px available, actual height 800 and ratio 0.75. Two pages would
                // need 1200px, so the cut is 800 - 1000 / 2 / 0.75 = 133.33, leaving a 500 by
                // 666.67 page. With height 600 they need only 900px and keep 450 by 600. An exact
                // fit lands here and gives the same size.
                BigDecimal cuttingMeasure = actualHeight.subtract(forcedPageDimentions.divide(new BigDecimal("2"), MathContext.DECIMAL128).divide(ratio, MathContext.DECIMAL128));

                runtime.outerHeight = actualHeight.subtract(cuttingMeasure);
                runtime.outerWidth = actualHeight.subtract(cuttingMeasure).multiply(ratio);
            }

            // calculated height of outer view of page
            bookContainerLayoutParamsCurrentParams.height = runtime.outerHeight.add(BigDecimal.valueOf(MetricsHelper.dpToPx(14))).intValue();

            // The container spans both pages plus 18dp on each side, and is 14dp taller than one
            // page.
            bookContainerLayoutParamsCurrentParams.width = runtime.outerWidth.multiply(new BigDecimal("2")).add(BigDecimal.valueOf(MetricsHelper.dpToPx(18 + 18))).intValue();

        }

        // intValue truncates, so a 666.67px height becomes 666.
        layoutParamsOfThis.width = runtime.outerWidth.intValue();
        layoutParamsOfThis.height = runtime.outerHeight.intValue();

        this.setLayoutParams(layoutParamsOfThis);

        // set content positions
        glTop.setGuidelinePercent(runtime.inner.top.divide(new BigDecimal(100), MathContext.DECIMAL128).floatValue());
        // Inner content insets are percentages of the page. Top and left become fractions
        // directly, while right and bottom are measured from the far edge and taken from 100
        // first. Example: right 5 places the right guideline at 0.95.
        glRight.setGuidelinePercent(new BigDecimal(100).subtract(runtime.inner.right).divide(new BigDecimal(100), MathContext.DECIMAL128).floatValue());
        glBottom.setGuidelinePercent(new BigDecimal(100).subtract(runtime.inner.bottom).divide(new BigDecimal(100), MathContext.DECIMAL128).floatValue());
        glLeft.setGuidelinePercent(runtime.inner.left.divide(new BigDecimal(100), MathContext.DECIMAL128).floatValue());

        // layers(elements) relying on page size
        LinearLayout.LayoutParams layoutParamsOfPageContent = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        // Layers are added in list order with no elevation set here, so later layers draw above
        // earlier ones.
        ArrayList<KRLayer> layers = page.getContent().getLayers();

        // remove all views prior to add
        pageContent.removeAllViews();

        // Preview pages with a non-empty cover URL show only the cover and gradient and skip the
        // layers entirely. Without a cover URL they render layers like a normal page.
        if(bookOptions.isPreviewPage()) {
            if(book.getCoverUrl() != null && !book.getCoverUrl().isEmpty()) {
                RequestBuilder requestBuilder;

                ConstraintLayout.LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                KRColorImageView imageView = new KRColorImageView(getContext());
                KRColorImageView imageViewGradient = new KRColorImageView(getContext());
                FrameLayout placeholderWrapper = new FrameLayout(getContext());

                imageView.setLayoutParams(layoutParam);
                imageViewGradient.setLayoutParams(layoutParam);
                imageViewGradient.setScaleType(ImageView.ScaleType.FIT_XY);
                imageViewGradient.setImageResource(R.drawable.background_book_like_gradient);

                pageContent.addView(imageView);
                pageContent.addView(imageViewGradient);

                if(KRElementContentImageView.isValidContextForGlide(getContext())) {
                    requestBuilder = Glide.with(getContext())
                            .load(book.getCoverUrl())
                            .centerInside();

                    requestBuilder.into(imageView);
                }
            } else {
                buildLayers(layoutParamsOfPageContent, layers, runtime, book, bookRuntime, page, bookOptions);
            }
        } else if(page.getType() == KRPageType.NONE && bookOptions.isEditMode()) {

            // if no page content, show add button
            buildNonePage(runtime);

            // The prompt is added first and the layers after it, so any layers draw on top of the
            // prompt.
            buildLayers(layoutParamsOfPageContent, layers, runtime, book, bookRuntime, page, bookOptions);
        } else  {
            buildLayers(layoutParamsOfPageContent, layers, runtime, book, bookRuntime, page, bookOptions);
        }

    }

    /**
     * Prompt sizes are fixed fractions of the page height, so the prompt scales with the page.
     * Example: a 1000px high page gets a 77px icon, 87px margins on every side (87.6 truncated)
     * and a text size of 15.2, which setTextSize reads as scaled pixels.
     */
    private void buildNonePage(KRPage.PageRuntime runtime) {

        BigDecimal frameSize = runtime.outerHeight.multiply(new BigDecimal("0.0773", MathContext.DECIMAL128));
        BigDecimal frameMargins = runtime.outerHeight.multiply(new BigDecimal("0.0876", MathContext.DECIMAL128));

        BigDecimal frameTextSize = runtime.outerHeight.multiply(new BigDecimal("0.0152", MathContext.DECIMAL128));

        ConstraintLayout.LayoutParams frameLayoutParam = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        LinearLayout.LayoutParams frameIconLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams frameTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        frameLayoutParam.setMargins(frameMargins.intValue(), frameMargins.intValue(), frameMargins.intValue(), frameMargins.intValue());
        container.setLayoutParams(frameLayoutParam);
        container.setBackground(getContext().getDrawable(R.drawable.background_rounded_7dp_card_border_grey_1dp));

        frameIconLayoutParams.width = frameSize.intValue();
        frameIconLayoutParams.height = frameSize.intValue();

        // Both children are centred across the vertical LinearLayout, which itself centres its
        // content.
        frameIconLayoutParams.gravity = Gravity.CENTER;
        frameTextLayoutParams.gravity = Gravity.CENTER;

        KRColorImageView frameIcon = new KRColorImageView(getContext());
        frameIcon.setImageResource(R.drawable.ic_medias_add);
        frameIcon.setLayoutParams(frameIconLayoutParams);

        TextView frameText = new TextView(getContext());
        frameText.setText(R.string.str_kb_browse_layouts);
        frameText.setTextSize(frameTextSize.floatValue());
        frameText.setTextColor(getContext().getResources().getColor(R.color.krBlue));
        frameText.setLayoutParams(frameTextLayoutParams);

        // The click sends the page runtime index, captured when the prompt was built, in an
        // open_select_layouts event for the manager's listeners to handle.
        frameText.setOnClickListener((v) -> {

            HashMap<String, Object> data = new HashMap<>();
            data.put("pageIndex", runtime.index);
            KRBookManager.getInstance().triggerEvent(
                    KRBookEvent.open_select_layouts, data
            );
        });

        container.addView(frameIcon);
        container.addView(frameText);


        // The container is added with the margin-carrying params, so it fills the content area
        // minus those margins on each side.
        pageContent.addView(container, frameLayoutParam);
    }

    /**
     * Builds layer views synchronously on the calling thread, one per layer with its index. All of
     * them share the page runtime and the same match-parent params, so each layer covers the whole
     * content area. The TimingLogger records a split before and after each layer.
     */
    private void buildLayers(LinearLayout.LayoutParams layoutParamsOfPageContent, ArrayList<KRLayer> layers, KRPage.PageRuntime runtime, KRBook book, KRBook.BookRuntime bookRuntime, KRPage page, KRBookOptions bookOptions) {
        TimingLogger timings = new TimingLogger("PAGE_BUILD", "methodA");


        for(int i = 0; i < layers.size(); i++) {
            timings.addSplit("Layer befor " + i);
            KRLayerView krLayerView = new KRLayerView(getContext());
            krLayerView.setLayer(book,bookRuntime ,page, runtime, layers.get(i), i, bookOptions);
            krLayerView.setLayoutParams(layoutParamsOfPageContent);
            pageContent.addView(krLayerView);
            timings.addSplit("Layer after " + i);
        }

        timings.addSplit("Finished");
        timings.dumpToLog();
    }

}
