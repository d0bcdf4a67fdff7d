/*
 * Adds an edit workflow to a klassbook element view, coordinated through KRBookManager events. A
 * click broadcasts an edit request carrying this view's elementID. Every registered view handles
 * it in onBookEvent: the matching view toggles edit mode, and any other view that is editing
 * clears itself. Entering draws a border and animates the page's GestureController onto the
 * element; once that zoom settles, the inner elementView's options sheet opens. Closing the sheet
 * exits edit mode. An unsaved image first goes through a save dialog that uploads it, reverts the
 * element or cancels.
 */
package co.velvovex.klassroom.views.klassbook.element.editable;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.listener.KRKlassbookEventListener;
import co.velvovex.klassroom.model.DialogButton;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.model.klassbook.KRBookOptions;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRElementType;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRLayerType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.MetricsHelper;
import co.velvovex.klassroom.util.ScreenConfig;
import co.velvovex.klassroom.views.DialogFragmentFromBottom;
import co.velvovex.klassroom.views.dialog.CustomAlertDialog;
import co.velvovex.klassroom.views.dialog.MessageDialog;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.klassbook.KRElementView;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.State;
import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provide Editable Functions for editable element editing
 */
public class KREditableElementView extends KRElementView implements
        KREditableElementInterface, KRKlassbookEventListener {

    /**
     * elementID joins the model's element ID with this view's Android id, so it names this view
     * instance; it is compared case-insensitively with the ID carried by element_edit_start.
     * bookID keys the manager's per-book editing flag.
     */
    private String bookID, elementID;
    /**
     * True from enterEditMode until exitEditMode or clearEditMode; each of those checks it, so
     * repeated events make no second change.
     */
    private boolean isInEditMode = false;
    /**
     * Set when the options sheet is initialized and cleared when it is dismissed; this stops the
     * state listener from rebuilding the sheet on every pan or zoom step.
     */
    private boolean isBalloonShown;

    /**
     * Border overlay added by drawBorder and removed when edit mode ends.
     */
    private RelativeLayout borderlayout;

    /**
     * Current options sheet from elementView; null when elementView returns none.
     */
    private DialogFragmentFromBottom optionFragemnt;
    /**
     * Last gesture state seen by stateChangeListener, reused by rebindEditing to rebuild the
     * sheet.
     */
    private State state;

    /**
     * Element snapshot taken when editing is requested; the No answer of the save-image dialog
     * puts it back as element.
     */
    private KRElement saveElement;

    public KREditableElementView(Context context) {
        super(context);
    }

    public KREditableElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KREditableElementView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // Removing before adding means that running both init and onAttachedToWindow does not
        // leave two registrations.
        KRBookManager.getInstance().removeEventListener(this);
        KRBookManager.getInstance().addEventListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        KRBookManager.getInstance().removeEventListener(this);
        KRBookManager.getInstance().addEventListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        KRBookManager.getInstance().removeEventListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Function to set element to render
     *
     * @param book
     * @param bookRuntime
     * @param currentpage
     * @param pageRuntime
     * @param layer
     * @param layerRuntime
     * @param element
     * @param bookOptions
     */
    @Override
    public void setElement(KRBook book, KRBook.BookRuntime bookRuntime,
                           KRPage currentpage, KRPage.PageRuntime pageRuntime,
                           KRLayer layer, KRLayer.LayerRuntime layerRuntime,
                           KRElement element, int elementIndex, RelativeLayout parent, KRBookOptions bookOptions) {
        super.setElement(book, bookRuntime, currentpage, pageRuntime, layer, layerRuntime, element, elementIndex, parent, bookOptions);
        bookID = book.getId();
        elementID = element.getElementID() + getId();
        // Click, long-click and drag listeners are attached only in edit-mode books for editable
        // elements; in every other case dispatchDragEvent runs the drag listener itself.
        if (bookOptions.isEditMode() && element.isEditable()) {
            setOnClickListener(clickListener);
            setOnLongClickListener(longCLickListener);
            setOnDragListener(dragListener);
        }
    }

    @Override
    public void onEnterEditModeClicked() {
        // Edit mode is not entered here. This only broadcasts element_edit_start, and the change
        // happens when onBookEvent receives it. If an image is still unsaved,
        // element_need_save_image is sent with the same map instead; the dialog's Yes and No
        // answers then re-fire element_edit_start with that map, so the element that was asked for
        // still opens afterwards.
        if (!isInEditMode && bookOptions.isEditMode()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("elementID", elementID);
            saveElement = new KRElement(element);

            if (!KRBookManager.getInstance().isImageNeedToSave())
                KRBookManager.getInstance().triggerEvent(KRBookEvent.element_edit_start, map);
            else
                KRBookManager.getInstance().triggerEvent(KRBookEvent.element_need_save_image, map);
        }
    }

    /**
     * Editing is marked and the border drawn before the zoom starts and the state listener is
     * re-attached, so listener callbacks during the zoom already see isInEditMode true. The sheet
     * opens from that listener once the animation stops.
     */
    private void enterEditMode() {
        isInEditMode = true;
        KRBookManager.getInstance().setElementEditing(bookID, true);
        drawBorder();
        zoomInScreen();
        bookOptions.getGestureController().removeOnStateChangeListener(stateChangeListener);
        bookOptions.getGestureController().addOnStateChangeListener(stateChangeListener);
        elementView.onEnterEditModeClicked();
    }

    /**
     * Touch mode is reset even when not editing. isInEditMode is cleared before the sheet is
     * dismissed, so the sheet's dismissal callback re-entering this method only resets touch mode
     * again. Dismissal is skipped when the fragment's state is already saved, because Android does
     * not allow it then.
     */
    private void exitEditMode() {
        KRBookManager.getInstance().setTouchMode(KRBookManager.NONE);
        if (isInEditMode) {
            isInEditMode = false;
            KRBookManager.getInstance().setElementEditing(bookID, false);
            removeView(borderlayout);
            bookOptions.getGestureController().animateStateTo(new State());
            bookOptions.getGestureController().removeOnStateChangeListener(stateChangeListener);

            if (optionFragemnt != null && !optionFragemnt.isStateSaved())
                optionFragemnt.dismiss();

            setOnClickListener(clickListener);

            elementView.onExitEditModeClicked();
        }
    }

    /**
     * Keeps edit mode but rebuilds the sheet with the last cached gesture state and zooms in
     * again. It runs after the element has been reloaded, or when element_rebind_editing targets
     * this view. When the view is not editing, it only resets touch mode.
     */
    private void rebindEditing() {
        KRBookManager.getInstance().setTouchMode(KRBookManager.NONE);
        if (isInEditMode) {
            isInEditMode = true;
            KRBookManager.getInstance().setElementEditing(bookID, true);

            if (optionFragemnt != null && !optionFragemnt.isStateSaved())
                optionFragemnt.dismiss(false);

            setOnClickListener(clickListener);
            onOptionsCreateClicked(state);
            elementView.onEnterEditModeClicked();

            zoomInScreen();
        }
    }

    /**
     * Runs when element_edit_start names another view, or names this view while it is already
     * editing. Unlike exitEditMode, it does not animate the page back to a default State, so a
     * zoom toward a newly chosen element is not undone. The sheet is dismissed 500 ms later on the
     * inner view's animation timeline.
     */
    private void clearEditMode() {

        KRBookManager.getInstance().setTouchMode(KRBookManager.NONE);

        if (isInEditMode) {
            isInEditMode = false;
            KRBookManager.getInstance().setElementEditing(bookID, false);

            removeView(borderlayout);
            bookOptions.getGestureController().removeOnStateChangeListener(stateChangeListener);
            setOnClickListener(clickListener);

            elementView.onExitEditModeClicked();

            elementView.getView().postOnAnimationDelayed(() -> {
                if (optionFragemnt != null)
                    optionFragemnt.dismiss();
            }, 500);
        }
    }

    /**
     * Centers the element in the window at the zoom from getScaleForElement. Example: element at
     * window x 100, 200 px wide, scale 4, window 1000 px wide. Then scaledWidth is 800 and xPivot
     * = 400 - (1000 - 800) / 2 = 300. Translating by -300 puts the scaled left edge at 100,
     * leaving 100 px on each side.
     */
    private void zoomInScreen() {

        float scale = getScaleForElement();

        int[] loc = new int[2];
        getLocationInWindow(loc);

        int elementWidth = getWidth();
        int elementHeight = getHeight();
        int scaledWidth = (int) (elementWidth * scale);
        int scaledHeight = (int) (elementHeight * scale);

        // The element is centered within the window height minus this offset: 80 dp for images, 40
        // dp otherwise.
        int offsetHeight = element.getType() == KRElementType.IMAGE ? 80 : 40;
        int screenWidth = ScreenConfig.getWindowSize(getContext())[0];
        int screenHeight = ScreenConfig.getWindowSize(getContext())[1] - MetricsHelper.dpToPx(offsetHeight);

        xPivot = loc[0] * scale - (screenWidth - scaledWidth) / 2f;
        yPivot = loc[1] * scale - (screenHeight - scaledHeight) / 2f;

        // The current state is copied so its other fields are kept; set(x, y, zoom, rotation) sets
        // the translation to the negated pivots and the rotation to 0.
        com.alexvasilkov.gestures.State newState = bookOptions.getGestureController().getState().copy();
        newState.set(-xPivot, -yPivot, scale, 0);
        bookOptions.getGestureController().animateStateTo(newState);
    }

    /**
     * Function to provide a ratio for ZoomIn in screen
     *
     * @return
     */
    private float getScaleForElement() {
        int elementWidth = getWidth();
        int elementHeight = getHeight();

        int screenWidth = ScreenConfig.getWindowSize(getContext())[0];
        int screenHeight = ScreenConfig.getWindowSize(getContext())[1];

        /**
         * calculate scale ratio to fit the screen
         */
        float newScale = (elementWidth >= elementHeight) ? (screenWidth / (float) elementWidth) : (screenHeight / (float) elementHeight);

        // The first step fits the longer side to the window, then shrinks the scale if the other
        // side overflows. The second step repeats the check with padding added (40 dp in width;
        // 200 dp in height for images, 120 dp otherwise) and shrinks by only one of the two
        // ratios. Example where dpToPx returns 40 and 120, with a 1000x2000 window and a 200x100
        // element: 1000/200 = 5; the padded size is 1040x620; 1040 >= 1000, so the scale becomes
        // 5*1000/1040 ≈ 4.81.
        float newWidth = elementWidth * newScale;
        float newHeight = elementHeight * newScale;
        if (newHeight > screenHeight) {
            newScale *= (screenHeight / newHeight);
        } else if (newWidth > screenWidth) {
            newScale *= (screenWidth / newWidth);
        }


        int heightOffest = element.getType() == KRElementType.IMAGE ? 200 : 120;
        newWidth = newScale * elementWidth + MetricsHelper.dpToPx(40);
        newHeight = newScale * elementHeight + MetricsHelper.dpToPx(heightOffest);
        if (newHeight > screenHeight) {
            newScale *= (screenHeight / newHeight);
        } else if (newWidth >= screenWidth) {
            newScale *= (screenWidth / newWidth);
        }

        // Caps the zoom for tiny elements. For example, a 10x10 element in a 1000x2000 window
        // reaches about 96 after padding and is cut to 30.
        if (newScale > 30)
            newScale = 30;

        return newScale;
    }

    View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while the manager reports a touch mode other than NONE.
            if (KRBookManager.getInstance().getTouchMode() == KRBookManager.NONE) {
                onEnterEditModeClicked();
            }
        }
    };

    View.OnLongClickListener longCLickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Dragging is offered only outside edit mode, while no element of this book is being
            // edited and the touch mode is NONE.
            if (!isInEditMode && !KRBookManager.getInstance().isElementEditing(bookID) && KRBookManager.getInstance().getTouchMode() == KRBookManager.NONE) {
                onDragStarted(v);
            }
            // Returning false leaves the long click unconsumed.
            return false;
        }
    };

    View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent event) {

            int action = event.getAction();
            // Only IMAGE and BLANK elements act as drop targets. Returning false for
            // ACTION_DRAG_STARTED means Android sends no further events of that drag to this view.
            if (element.getType() != KRElementType.IMAGE && element.getType() != KRElementType.BLANK)
                return false;

            switch (action) {
                // Returning true for the start registers this view for the rest of the drag.
                case DragEvent.ACTION_DRAG_STARTED:
                    view.setAlpha(1);
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.d("DRAG", " " + view.getId());
                    // The view is dimmed to half while a drag hovers over it and set back to 1 on
                    // exit, end and start.
                    view.setAlpha(0.5f);
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    view.setAlpha(1);
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    view.setAlpha(1);
                    return true;
                case DragEvent.ACTION_DROP:
                    // The drop is handled by the inner elementView through onDragDrop.
                    onDragDrop(event);
                    return true;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Set by zoomInScreen: the element's scaled window position minus the margin that centers it.
     */
    float xPivot = 0f, yPivot = 0f;
    /**
     * Callback to state changed event to handle zoom,pan gesture of book page
     */
    GestureController.OnStateChangeListener stateChangeListener = new GestureController.OnStateChangeListener() {
        @Override
        public void onStateChanged(State state) {

            // The state is cached for rebindEditing. The sheet opens only when the animation has
            // stopped, zoom differs from 1, this view is editing and no sheet is initialized, so
            // the first settled state after zoomInScreen opens it once.
            KREditableElementView.this.state = state;
            if (!bookOptions.getGestureController().isAnimating() && state.getZoom() != 1.f && isInEditMode && !isBalloonShown) {
                onOptionsCreateClicked(state);
            }
        }

        @Override
        public void onStateReset(State oldState, State newState) {
        }
    };

    public boolean dispatchDragEvent(DragEvent event) {
        // Runs the listener for dispatched drag events when it was not set through
        // setOnDragListener. Otherwise the framework runs it.
        if (!(bookOptions.isEditMode() && element.isEditable()))
            dragListener.onDrag(this, event);
        return super.dispatchDragEvent(event);
    }

    private void drawBorder() {

        // Any earlier border is removed first, so repeated enterEditMode calls keep a single
        // overlay.
        if (borderlayout != null) {
            removeView(borderlayout);
        }

        borderlayout = new RelativeLayout(getContext());
        // A high translationZ draws the border above sibling views.
        borderlayout.setTranslationZ(100f);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // elementContent must carry ConstraintLayout params, or this cast throws
        // ClassCastException. Its size and margins are copied so the border covers the content
        // area.
        ConstraintLayout.LayoutParams oldParams = (ConstraintLayout.LayoutParams) elementContent.getLayoutParams();

        layoutParams.width = elementContent.getLayoutParams().width;
        layoutParams.height = elementContent.getLayoutParams().height;

        layoutParams.setMargins(
                oldParams.leftMargin,
                oldParams.topMargin,
                oldParams.rightMargin,
                oldParams.bottomMargin);

        borderlayout.setLayoutParams(layoutParams);
        borderlayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.klassbook_edit_element_border));

        addView(borderlayout);
    }

    @Override
    public void onExitEditModeClicked() {
        exitEditMode();
    }

    @Override
    public DialogFragmentFromBottom onOptionsCreateClicked(State state) {

        // Only one sheet exists at a time: any current one is dismissed before elementView builds
        // a new one for the given state.
        if (optionFragemnt != null)
            optionFragemnt.dismiss(false);

        optionFragemnt = elementView.onOptionsCreateClicked(state);
        if (optionFragemnt != null) {
            // Initialization of the new sheet runs setOnOptionsInitialized. Any dismissal clears
            // isBalloonShown and exits edit mode through onExitEditModeClicked.
            optionFragemnt.setOnSuccessListener(new DialogFragmentFromBottom.OnSuccessListener() {
                @Override
                public void onInitialized(View view, DialogFragmentFromBottom dialog) {
                    setOnOptionsInitialized(view, dialog);
                }

                @Override
                public void onDismissed(DialogInterface dialog) {
                    isBalloonShown = false;
                    onExitEditModeClicked();
                }
            });
        }

        return optionFragemnt;
    }

    /**
     * Initiate Balloon Layout for book options
     *
     * @param balloonLayout
     */
    @Override
    public void setOnOptionsInitialized(View balloonLayout, DialogFragmentFromBottom fragment) {
        isBalloonShown = true;

        FrameLayout layoutclose = (FrameLayout) balloonLayout.findViewById(R.id.flClose);
        FrameLayout layoutdelete = (FrameLayout) balloonLayout.findViewById(R.id.flDelete);
        FrameLayout layoutRotate = (FrameLayout) balloonLayout.findViewById(R.id.flRotate);
        FrameLayout layoutChangePhoto = (FrameLayout) balloonLayout.findViewById(R.id.flChoosePhoto);
        FrameLayout layoutSavePhoto = (FrameLayout) balloonLayout.findViewById(R.id.flSave);
        FrameLayout layoutPutText = (FrameLayout) balloonLayout.findViewById(R.id.flPutText);
        FrameLayout layoutIncreaseText = (FrameLayout) balloonLayout.findViewById(R.id.flIncreaseText);
        FrameLayout layoutDecreaseText = (FrameLayout) balloonLayout.findViewById(R.id.flDecreaseText);
        FrameLayout layoutEditText = (FrameLayout) balloonLayout.findViewById(R.id.flEditText);
        Slider slider_zoom = (Slider) balloonLayout.findViewById(R.id.slideZoom);

        // Every control is hidden and close is shown before elementView.setOnOptionsInitialized
        // receives the layout, so any visibility it sets overrides these defaults; delete's
        // visibility is set again below.
        layoutRotate.setVisibility(GONE);
        slider_zoom.setVisibility(GONE);
        layoutdelete.setVisibility(GONE);
        layoutChangePhoto.setVisibility(GONE);
        layoutSavePhoto.setVisibility(GONE);
        layoutPutText.setVisibility(GONE);
        layoutIncreaseText.setVisibility(GONE);
        layoutDecreaseText.setVisibility(GONE);
        layoutEditText.setVisibility(GONE);

        layoutclose.setVisibility(VISIBLE);
        elementView.setOnOptionsInitialized(balloonLayout, fragment);

        // The close handler is attached only if the layout has none yet. For an image with a local
        // file still pending, closing sends element_need_save_image with exitAfter true, and the
        // dialog's Yes or No then exits. Otherwise it exits and dismisses the sheet at once.
        if (!layoutclose.hasOnClickListeners()) {
            layoutclose.setOnClickListener(view -> {
                if (element.getType() == KRElementType.IMAGE && ((KRImageComponent) element.getMedia()).getImageFile() != null) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("exitAfter", true);
                    KRBookManager.getInstance().triggerEvent(KRBookEvent.element_need_save_image, map);
                } else {
                    onExitEditModeClicked();
                    fragment.dismiss();
                }
            });
        }

        if (layoutdelete == null) {
            return;
        }

        // Delete is shown for editable elements and for images.
        layoutdelete.setVisibility((element.isEditable() || element.getType() == KRElementType.IMAGE) ? VISIBLE : GONE);
        layoutdelete.setOnClickListener(view -> {

            // deleteElement is true for a non-editable image or for editable text outside a GRID
            // layer. Those cases get a single confirm button that removes the element; every other
            // case offers deleting the element, deleting only its content, or cancel.
            boolean deleteElement = (!element.isEditable() && element.getType() == KRElementType.IMAGE)
                    || (element.isEditable() && element.getType() == KRElementType.TEXT && layer.getType() != KRLayerType.GRID);

            ArrayList<DialogButton> buttons = new ArrayList<>();

            buttons.add(new DialogButton(getContext().getText(deleteElement ? R.string.confirm : R.string.str_kb_delete_element), false, buttonView -> {
                removeElement();
            }));

            if (!deleteElement) {
                buttons.add(new DialogButton(getContext().getText(R.string.str_kb_delete_content), true, buttonView -> {
                    removeELementContent();
                }));
            }

            buttons.add(new DialogButton(getContext().getText(R.string.str_btn_cancel), true, buttonView -> {
            }));

            new CustomAlertDialog.Builder(getContext())
                    .setTitle(R.string.str_label_delete)
                    .setDescription(deleteElement ? R.string.str_kb_sure_to_delete : R.string.str_kb_what_to_delete)
                    .setButtonsVertical(buttons)
                    .setCancelable(true)
                    .show();
        });
    }

    /**
     * Callback to start dragging in element
     *
     * @param view
     */
    @Override
    public void onDragStarted(View view) {
        elementView.onDragStarted(view);
    }

    /**
     * Callback to drop dragging in element
     *
     * @param dragEvent
     */
    @Override
    public void onDragDrop(DragEvent dragEvent) {
        elementView.onDragDrop(dragEvent);
    }

    /**
     * Callback to handle book events Listener
     *
     * @param event
     * @param data
     */
    @Override
    public void onBookEvent(KRBookEvent event, HashMap<String, Object> data) {
        // The view whose elementID matches toggles: it clears if editing and enters otherwise.
        // Every other view that is editing clears, so starting one element ends editing on the
        // previous one.
        if (KRBookEvent.element_edit_start == event && data.containsKey("elementID")) {

            String elementID = (String) data.get("elementID");

            if (elementID != null && elementID.equalsIgnoreCase(this.elementID)) {
                if (isInEditMode) {
                    clearEditMode();
                } else {
                    enterEditMode();
                }
            } else if (isInEditMode) {
                clearEditMode();
            }
        } else if (KRBookEvent.element_edit_end == event) {
            // element_edit_end reaches every listening view; for views that are not editing,
            // exitEditMode only resets touch mode.
            exitEditMode();
        } else if (KRBookEvent.element_content_deleted == event &&
                data.containsKey("layerIndex") &&
                data.containsKey("pageIndex") &&
                data.containsKey("elementIndex")) {
            // The page, layer and element indices identify the deleted content. Only the view
            // whose runtime indices all match reloads its element from the data manager's book,
            // re-renders it and rebuilds editing, with a progress dialog shown meanwhile.
            int deletedElementLayerIndex = (int) data.get("layerIndex");
            int deletedElementPageIndex = (int) data.get("pageIndex");
            int deletedElementIndex = (int) data.get("elementIndex");

            if (deletedElementIndex == this.runtime.index && deletedElementLayerIndex == this.runtime.layerRuntime.index && runtime.layerRuntime.pageRuntime.index == deletedElementPageIndex && bookOptions != null && bookOptions.getDataManagerService() != null) {
                ProgressDlg.showProcess(getContext(), "");
                element = bookOptions.getDataManagerService().getKlassbook().getContent().getPages().get(deletedElementPageIndex).getContent().getLayers().get(deletedElementLayerIndex).getElements().get(deletedElementIndex);
                renderElement();
                rebindEditing();
                ProgressDlg.closeprocess(getContext());
            }
        } else if (data != null && data.containsKey("binding")) {
            // Any event not matched above whose data has a binding key reapplies element changes
            // with false.
            applyElementChanges(false);
        } else if (data != null && event == KRBookEvent.element_need_save_image) {
            // Only a view holding an IMAGE with a pending local file shows the dialog, and only
            // while the manager says an image needs saving; other views ignore the event.
            if (this.element.getType() == KRElementType.IMAGE && ((KRImageComponent) this.element.getMedia()).getImageFile() != null && KRBookManager.getInstance().isImageNeedToSave()) {
                ArrayList<DialogButton> buttons = new ArrayList<>();
                buttons.add(new DialogButton(getContext().getText(R.string.str_label_yes), false, view -> {
                    // On Yes, if the file was cleared in the meantime there is nothing to upload,
                    // so the changes are applied and the flow continues directly.
                    if (this.element.getType() == KRElementType.IMAGE && ((KRImageComponent) this.element.getMedia()).getImageFile() == null) {
                        applyElementChanges();
                        // exitAfter, set by the close button, ends editing. Otherwise
                        // element_edit_start is fired again with the same map, whose elementID
                        // reopens the element that was asked for.
                        if (data.containsKey("exitAfter") && (Boolean) data.get("exitAfter")) {
                            onExitEditModeClicked();
                        } else
                            KRBookManager.getInstance().triggerEvent(KRBookEvent.element_edit_start, data);
                        return;
                    }

                    ProgressDlg.showProcess(getContext(), "");
                    ArrayList<KRFile> files = new ArrayList<>();
                    files.add(((KRImageComponent) this.element.getMedia()).getImageFile());
                    // Uploads the single file. On success, the first attachment's id, its ratio
                    // passed through KRUtils.decimal with 2, and its URL replace the local file
                    // and bitmap, and the save flag is cleared before continuing as above. On
                    // error, the progress closes and an error alert shows, while edit mode and the
                    // save flag stay as they were.
                    this.book.createAttachments(files, new KRApiHandler<ArrayList<KRAttachment>>() {
                        @Override
                        public void onSuccess(ArrayList<KRAttachment> krAttachments) {
                            ProgressDlg.closeprocess(getContext());
                            KRBookManager.getInstance().setImageNeedToSave(false);
                            KRImageComponent imageComponent = (KRImageComponent) element.getMedia();
                            imageComponent.setExternalID(krAttachments.get(0).getId());
                            imageComponent.setOriginalRatio(KRUtils.decimal(krAttachments.get(0).getRatio(), 2));
                            imageComponent.setImageUrl(krAttachments.get(0).getUrl());
                            imageComponent.setImageFile(null);
                            imageComponent.setImageBitmap(null);

                            applyElementChanges();
                            if (data.containsKey("exitAfter") && (Boolean) data.get("exitAfter")) {
                                onExitEditModeClicked();
                            } else
                                KRBookManager.getInstance().triggerEvent(KRBookEvent.element_edit_start, data);
                        }

                        @Override
                        public void onError(KRException exception) {
                            ProgressDlg.closeprocess(getContext());
                            MessageDialog.showErrorAlert(getContext(), exception);
                        }
                    });

                }));
                buttons.add(new DialogButton(getContext().getText(R.string.str_label_no), true, view -> {
                    // On No, and only while editing, the snapshot is restored and its local image
                    // file and bitmap are dropped. The save flag is then cleared, BLANK elements
                    // are re-rendered, and changes are applied with true before continuing as for
                    // Yes.
                    if (isInEditMode) {
                        element = saveElement;
                        if (element.getType() == KRElementType.IMAGE && element.getMedia() instanceof KRImageComponent) {
                            ((KRImageComponent) element.getMedia()).setImageFile(null);
                            ((KRImageComponent) element.getMedia()).setImageBitmap(null);
                        }
                        KRBookManager.getInstance().setImageNeedToSave(false);

                        if (element.getType() == KRElementType.BLANK)
                            renderElement();

                        applyElementChanges(true);

                        if (data.containsKey("exitAfter") && (Boolean) data.get("exitAfter")) {
                            onExitEditModeClicked();
                        } else
                            KRBookManager.getInstance().triggerEvent(KRBookEvent.element_edit_start, data);
                    }
                }));
                // Cancel changes nothing, so the save flag stays set and the next edit request or
                // close shows the dialog again.
                buttons.add(new DialogButton(getContext().getText(R.string.str_label_cancel), true, view -> {
                }));

                new CustomAlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setDescription(R.string.str_save_kb_picture)
                        .setButtonsVertical(buttons)
                        .setCancelable(true)
                        .show();
            }


        } else if (KRBookEvent.element_rebind_editing == event
                && data.containsKey("layerIndex")
                && data.containsKey("pageIndex")
                && data.containsKey("elementIndex")) {
            // For the view whose page, layer and element indices match, editing is rebuilt 1000 ms
            // later on the inner view's animation timeline, behind a progress dialog.
            int targetLayerIndex = (int) data.get("layerIndex");
            int targetPageIndex = (int) data.get("pageIndex");

            if ((int) data.get("elementIndex") == this.runtime.index && targetLayerIndex == this.runtime.layerRuntime.index && runtime.layerRuntime.pageRuntime.index == targetPageIndex) {
                ProgressDlg.showProcess(getContext(), "");
                elementView.getView().postOnAnimationDelayed(() -> {
                    rebindEditing();
                    ProgressDlg.closeprocess(getContext());
                }, 1000);
            }
        }
    }
}
