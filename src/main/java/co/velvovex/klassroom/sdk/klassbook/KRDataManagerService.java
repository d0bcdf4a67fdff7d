/*
 * Keeps the book being edited in memory and applies each page and element edit to it: replacing
 * elements, swapping media between slots, removing elements and pages, inserting and swapping
 * pages, and adding a grid layout to a page. Removals, insertions and grid layouts build a KRBook
 * copy, change it and make it current with setKlassbook. Element updates, media swaps and pair
 * swaps change the current book in place. Changed or deleted page IDs are then recorded on the
 * current book through setLastModified or setDeleted. Most edits end in updateView, which pushes a
 * snapshot to the front of the history and hands it to the ThrottleService. Undo and redo move
 * through that history without adding entries, and setKlassbook must be called before any edit.
 */
package co.velvovex.klassroom.sdk.klassbook;

import android.content.Context;

import co.velvovex.klassroom.model.KRIndexMap;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRElementType;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRLayerType;
import co.velvovex.klassroom.sdk.klassbook.enumiration.KRPageType;
import co.velvovex.klassroom.sdk.klassbook.model.KRBook;
import co.velvovex.klassroom.sdk.klassbook.model.KRBookHistory;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRElement;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRLayer;
import co.velvovex.klassroom.sdk.klassbook.model.content.KRPage;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRBlankComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRTextComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRBackgroundSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRBorderSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRFontSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRGridSetup;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRMarginSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRPositionSettings;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRTransformSettings;
import co.velvovex.klassroom.sdk.klassbook.model.template.KRLayout;
import co.velvovex.klassroom.sdk.klassbook.model.template.KRMatrix;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler;
import co.velvovex.klassroom.views.dialog.ProgressDlg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public class KRDataManagerService {
    /**
     * Page types are compared as page.getType().toString(), so each entry must match an enum
     * constant's string form exactly; a page of any of these types makes addGridLayout return
     * without changes.
     */
    List<String> SPECIAL_PAGE_TYPES = Arrays.asList(
      "STUDENTS", "STUDENTS_START", "STUDENTS_MIDDLE", "STUDENTS_END", "COVER_FRONT",
            "COVER_BACK", "BLANK_FOREVER", "TITLE"
    );
    /**
     * Types rejected by isPageWillRemove; removeSinglePage, removePage and isPairWillRemove all go
     * through that check.
     */
    List<String> NOT_DELETE_TYPES = Arrays.asList(
            "COVER_FRONT",
            "COVER_BACK",
            "BLANK_FOREVER",
            "TITLE"
    );

    /**
     * Read by isPairWillReorder; it holds the same four types as NOT_DELETE_TYPES but is a
     * separate list, so changing one does not change the other.
     */
    List<String> NOT_REORDER_TYPES = Arrays.asList(
            "COVER_FRONT",
            "COVER_BACK",
            "BLANK_FOREVER",
            "TITLE"
    );
    /**
     * Read by isPageWillColorEdit.
     */
    List<String> COLOR_NOT_EDITABLE_TYPES = Arrays.asList(
            "BLANK_FOREVER"
    );
    /**
     * Read by isStudentPage; each entry also appears in SPECIAL_PAGE_TYPES.
     */
    List<String> STUDENT_PAGES = Arrays.asList(
            "STUDENTS",
            "STUDENTS_START",
            "STUDENTS_MIDDLE",
            "STUDENTS_END"
    );
    private Context context;
    /**
     * Current book; it stays null until setKlassbook is called, and every edit starts from
     * getKlassbook, so a book must be set first.
     */
    private  KRBook klassbook = null;
    /**
     * Snapshots of the book with index 0 as the newest; filled by updateView and resetHistory and
     * walked by undo and redo.
     */
    private KRBookHistory history;
    /**
     * Receives each view refresh through scheduleUpdate instead of the view being redrawn
     * directly.
     */
    private ThrottleService throttleService = null;
    /**
     * Index of the element picked as the source of a pending media swap, or null when none is
     * pending; swapMedia itself takes its indexes as arguments.
     */
    private KRIndexMap swapFrom;

    /**
     * Creates the throttle service and a fresh history; the book itself arrives later through
     * setKlassbook.
     */
    public KRDataManagerService(Context context) {
        this.context = context;
        throttleService = new ThrottleService();
        history = new KRBookHistory();
    }

    public KRBook getKlassbook() {
        return klassbook;
    }

    /**
     * Only swaps the reference and records no history and schedules no refresh, which is why edits
     * follow it with setLastModified and updateView.
     */
    public void setKlassbook(KRBook klassbook) {
        this.klassbook = klassbook;
    }

    /**
     * Replaces the element at the given indexes and updates the view and the history.
     * Text elements also update their text binding.
     */
    public void updateElement(KRIndexMap indexMap, KRElement element) {
        // Text elements go to updateTextValue, which passes true for refreshLayout; other types
        // pass this true as animate, so this overload always schedules an update.
        final boolean dataChanged = true;
        if(element.getType() == KRElementType.TEXT){
            updateTextValue(indexMap,element);
            return;
        }
        updateElement(indexMap, element, dataChanged);
    }

    /**
     * Reads the page and layer with plain get calls, so an out-of-range page or layer index throws
     * instead of being skipped. An element index past the list leaves the layer unchanged, but the
     * page is still marked modified and the refresh still runs.
     */
    private void updateTextValue(KRIndexMap indexMap, KRElement element, boolean dataChanged) {
        KRBook klassbook = getKlassbook();
        KRPage page = klassbook.getContent().getPages().get(indexMap.getPageIndex());
        KRLayer layer = page.getContent().getLayers().get(indexMap.getLayerIndex());
        HashMap<String, Object> eventParams = new HashMap<>();
        if (layer != null
                && layer.getElements() != null && layer.getElements().size() > indexMap.getElementIndex()) {
            KRElement currentElement = layer.getElements().get(indexMap.getElementIndex());
            // The binding is updated only when the stored element holds text; its value comes from
            // the new element's text and is written through KRBookUtil.setEvaluateBinding against
            // the whole book.
            if(currentElement.getMedia() instanceof KRTextComponent){
                KRTextComponent newTextComponent = (KRTextComponent) element.getMedia();
                KRTextComponent textComponent = (KRTextComponent) currentElement.getMedia();

                if(textComponent.getTextBinding() != null){
                    KRBookUtil.setEvaluateBinding(textComponent.getTextBinding(),
                            newTextComponent.getText(),klassbook);
                    // Only bound text edits add this entry, so the element_text_changed event
                    // carries binding=text just in that case.
                    eventParams.put("binding","text");
                }

            }
            // The new element replaces the old one even when the old one had no text media or no
            // binding.
            layer.getElements().set(indexMap.getElementIndex(), element);
        }
        setLastModified(page);
        // update and save data
        setKlassbook(klassbook);
        // dataChanged becomes refreshLayout, and the page refresh flag is fixed to true.
        updateView(dataChanged, true, KRBookEvent.element_text_changed, eventParams);

    }
    private void updateTextValue(KRIndexMap indexMap, KRElement element) {
        updateTextValue(indexMap,element,true);
    }


    /**
     * Uses the null-safe getters, so a missing page or layer just skips the replacement.
     * refreshPage then reflects whether the page index was valid, and animate decides whether an
     * update is scheduled at all; history is recorded either way.
     */
    public void updateElement(KRIndexMap indexMap, KRElement element, boolean animate) {
        KRBook klassbook = getKlassbook();
        KRPage page = getPageByIndex(klassbook, indexMap.getPageIndex());
        KRLayer layer = getLayerByIndexes(page, indexMap.getLayerIndex());
        if (layer != null
                && layer.getElements() != null && layer.getElements().size() > indexMap.getElementIndex()) {
            layer.getElements().set(indexMap.getElementIndex(), element);
        }
        setLastModified(page);
        // update and save data
        setKlassbook(klassbook);
        HashMap<String, Object> eventParams = new HashMap<>();
        updateView(animate, page != null, KRBookEvent.element_image_changed, eventParams);
    }

    /**
     * Swaps two page pairs of the book.
     */
    public void swapPair(int fromIndex, int toIndex) {
        // Pair i covers pages 2i and 2i+1; fromIndex 1 and toIndex 3 swap pages 2 and 3 with pages
        // 6 and 7. The current book is changed in place, and an index whose pair runs past the
        // list throws before any page is moved.
        KRBook klassbook = getKlassbook();
        KRPage leftOfFromPage = klassbook.getContent().getPages().get(2 * fromIndex);
        KRPage rightOfFromPage  = klassbook.getContent().getPages().get(2 * fromIndex + 1);

        KRPage leftOfToPage = klassbook.getContent().getPages().get(2 * toIndex);
        KRPage rightOfToPage = klassbook.getContent().getPages().get(2 * toIndex + 1);

        // All four pages are read before any set, so each pair keeps its own left and right order
        // after the swap; equal indexes write the same pages back.
        klassbook.getContent().getPages().set(2*fromIndex, leftOfToPage);
        klassbook.getContent().getPages().set(2*fromIndex+1, rightOfToPage);
        klassbook.getContent().getPages().set(2*toIndex, leftOfFromPage);
        klassbook.getContent().getPages().set(2*toIndex+1, rightOfFromPage);

        setLastModified(leftOfFromPage);
        setLastModified(rightOfFromPage);

        setLastModified(leftOfToPage);
        setLastModified(rightOfToPage);

        setKlassbook(klassbook);
        // No event is passed, so the scheduled update carries a null event.
        updateView(true, true, null, new HashMap<String, Object>());


    }

    /**
     * Leaves the page list as it is; it only marks the given pages modified, records a history
     * snapshot and schedules a refresh.
     */
    public void changePages(KRIndexMap indexMap, ArrayList<KRPage> pages) {
        KRBook klassbook = getKlassbook();
        setLastModified(pages);

        setKlassbook(klassbook);
        updateView(true, true, null, new HashMap<String, Object>());
    }

    /**
     * Marks a single page as modified now.
     */
    private void setLastModified(KRPage page) {
        // Stamps the page with the current time and passes its ID to addToModifyPages on whichever
        // book is current at call time, which is why callers working on a copy call setKlassbook
        // first. A null page is ignored.
        Date date = new Date();
        if (page != null) {
            page.setLastModified(date);
            getKlassbook().addToModifyPages(page.getPageID());
        }
    }

    /**
     * Null entries are skipped one by one by the single-page overload; a null list throws.
     */
    private void setLastModified(ArrayList<KRPage> pages) {
        for (KRPage page : pages) {
            setLastModified(page);
        }
    }

    private void setDeleted(ArrayList<KRPage> pages) {
        for (KRPage page : pages) {
            setDeleted(page);
        }
    }

    /**
     * Like setLastModified, this writes to the current book, so an edited copy must already be
     * set.
     */
    private void setDeleted(KRPage page) {
        if (page != null) {
            getKlassbook().addToDeletedPages(page.getPageID());
        }
    }

    public KRBookHistory getHistory() {
        return history;
    }

    /**
     * Undo steps are the entries older than the current index: with 5 entries and index 2, entries
     * 3 and 4 remain, so the count is 5 - 2 - 1 = 2.
     */
    public int getUndoCount(){
        return history.getBooks().size()-history.getHistoryIndex()-1 ;
    }
    /**
     * Redo steps are the newer entries in front of the index, so the count equals the index
     * itself: index 2 gives 2.
     */
    public int getRedoCount(){
        return history.getHistoryIndex();
    }

    /**
     * history is set in the constructor and no method here reassigns it.
     */
    public boolean isHistoryAvailable() {
        return history !=null;
    }

    /**
     * Moves one step toward older entries; at the oldest entry (index size - 1) nothing happens.
     */
    public void undo() {
        if(history != null) {
            if (history.getHistoryIndex() < history.getBooks().size() - 1) {
                history.setHistoryIndex(history.getHistoryIndex() + 1);
                // The current book becomes a new KRBook built from the stored entry rather than
                // the entry object itself.
                setKlassbook(new KRBook(history.getBook(history.getHistoryIndex())));
                // publish value
                KRBookManager.getInstance().getBooksList().put(getKlassbook().getBookID(), getKlassbook());
                HashMap<String, Object> eventParams = new HashMap<>();
                KRBookManager.getInstance().triggerEvent(KRBookEvent.history_change, eventParams);
                // The update is scheduled directly instead of through updateView, so restoring
                // adds no history entry; refreshPage is false and no event is passed.
                this.throttleService.scheduleUpdate(getKlassbook(),false,null,null);
            }
        }
    }

    /**
     * Mirrors undo toward newer entries; at index 0, the newest entry, it does nothing.
     */
    public void redo() {
        if(history != null) {
            if (history.getHistoryIndex() != 0) {
                history.setHistoryIndex(history.getHistoryIndex() - 1);
                setKlassbook(new KRBook(history.getBook(history.getHistoryIndex())));
                // publish value
                KRBookManager.getInstance().getBooksList().put(getKlassbook().getBookID(), getKlassbook());
                HashMap<String, Object> eventParams = new HashMap<>();
                KRBookManager.getInstance().triggerEvent(KRBookEvent.history_change, eventParams);
                this.throttleService.scheduleUpdate(getKlassbook(),false,null,null);

            }
        }
    }

    /**
     * Clears the history and keeps a copy of the current book as its only entry.
     */
    public void resetHistory() {
        // The copy is taken before clearing, so the single remaining entry at index 0 is a new
        // object, not the current book itself.
        KRBook current = new KRBook(getKlassbook());
        history.clearHistory();
        history.addBook(current, 0);
        history.setHistoryIndex(0);
    }



    /**
     * This is updateView controlled with the help of throttleService.
     * @param refreshLayout whether an update is scheduled
     * @param refreshPage passed on to the scheduled update
     * @param event event of the scheduled update
     * @param eventParams parameters of the event
     */
    public void updateView( boolean refreshLayout,boolean refreshPage, final KRBookEvent event,  HashMap<String, Object> eventParams) {
        // One copy is made and serves both as the new history entry and as the book passed to
        // scheduleUpdate.
        KRBook current = new KRBook(getKlassbook());
        if(history != null) {
            List<KRBook> recentHistory = new ArrayList<KRBook>();
            // historyIndex = 0 when there is change in the actual book
            // which assigned on history 0 position.

            // When there is change in the book after history come to index then remove edit as stack
            if(history.getHistoryIndex()>0 && history.getHistoryIndex()<history.getBooks().size()){ // then remove books
                // remove all books from 0 to  oldHistoryIndex
                List<KRBook> filterList = history.getBooks().subList(0,history.getHistoryIndex());
                // Clearing the subList view removes those entries from the history list itself.
                // With 5 entries at index 2, entries 0 and 1 go, leaving 3; the new snapshot makes
                // 4 with index 0, so the undone steps can no longer be redone.
                filterList.clear();
            }
            history.getBooks().add(0,current);
            history.setHistoryIndex(0);
        }
        // With refreshLayout false the history still grows, but no update is scheduled.
        if(refreshLayout) {
            this.throttleService.scheduleUpdate(current,refreshPage, event, eventParams);
        }
    }

    /**
     * Stores the source of a pending swap; callers read it back with getSwappingMedia and clear it
     * with resetSwappingMedia.
     */
    public void setSwappingMedia(KRIndexMap swapFrom) {
        this.swapFrom  =swapFrom;
    }

    public KRIndexMap getSwappingMedia(){
        return this.swapFrom;
    }
    public void resetSwappingMedia(){
        this.swapFrom  =null;
    }

    /**
     * Exchanges the media of two elements that may sit on different pages or layers, while each
     * slot keeps its own ID and position; the current book is edited in place. A missing page,
     * layer or element, or picking the same element twice, ends the call with no changes and no
     * refresh.
     */
    public void swapMedia(KRIndexMap indexMapFrom, KRIndexMap indexMapTo, boolean animate) {
        KRBook klassbook = getKlassbook();
        KRPage pageFrom = getPageByIndex(klassbook, indexMapFrom.getPageIndex());
        KRPage pageTo = getPageByIndex(klassbook, indexMapTo.getPageIndex());
        KRLayer layerFrom = getLayerByIndexes(pageFrom, indexMapFrom.getLayerIndex());
        KRLayer layerTo = getLayerByIndexes(pageTo, indexMapTo.getLayerIndex());
        if(pageFrom == null || pageTo == null || layerFrom == null || layerTo == null){
            return;
        }
        KRElement elementFrom = getElementByIndexes(layerFrom, indexMapFrom.getElementIndex());
        KRElement elementTo = getElementByIndexes(layerTo, indexMapTo.getElementIndex());
        if(elementFrom == null || elementTo == null){
            return;
        }
        // A slot is identified by element ID plus page ID, compared ignoring case.
        if((elementFrom.getElementID() +pageFrom.getPageID()).equalsIgnoreCase(elementTo.getElementID() + pageTo.getPageID())) {
            // Same element selected
            return;
        }
        // Each copy keeps its slot's ID, position and other settings from the original element and
        // takes only the other element's media and type.
        KRElement elementFromCopy = new KRElement(elementFrom);
        elementFromCopy.setMedia(elementTo.getMedia());
        elementFromCopy.setType(elementTo.getType());

        KRElement elementToCopy = new KRElement(elementTo);
        elementToCopy.setMedia(elementFrom.getMedia());
        elementToCopy.setType(elementFrom.getType());
        // An image leaving the from slot gets a new original ratio computed from its old layer and
        // element, using the rotated-image formula when its media was rotated. The ratio is set on
        // the media now held by elementToCopy, and the transform is rebuilt for the target slot
        // from that ratio, the target's position and the target layer's grid.
        if(elementFrom.getType() == KRElementType.IMAGE){
            BigDecimal originalRatio  = ((KRImageComponent) elementFrom.getMedia()).getOriginalRatio();

            if(elementFrom.getTransformSettings().isMediaRotated()){
                originalRatio = KRBookUtil.calculateRatioForRotatedImage(layerFrom, elementFrom);
                ((KRImageComponent) elementToCopy.getMedia()).setOriginalRatio(originalRatio);
            }else{
                originalRatio = KRBookUtil.calculateOriginalRatio(layerFrom,elementFrom);
                ((KRImageComponent) elementToCopy.getMedia()).setOriginalRatio(originalRatio);
            }
            elementToCopy.setTransformSettings(new KRTransformSettings(originalRatio.floatValue(),elementTo.getPositionSettings(),null,layerTo.getGridSetup()));

        }else {
            // Non-image media start in the new slot with default transform settings, so any offset
            // or scale from the old slot is not carried over.
            elementToCopy.setTransformSettings(new KRTransformSettings());
        }

        // Same handling for an image moving the other way, with its ratio computed against the to
        // slot and its transform built for the from slot.
        if(elementTo.getType() == KRElementType.IMAGE){
            BigDecimal originalRatio  = ((KRImageComponent) elementTo.getMedia()).getOriginalRatio();

            if(elementTo.getTransformSettings().isMediaRotated()){
                 originalRatio = KRBookUtil.calculateRatioForRotatedImage(layerTo,elementTo);
                ((KRImageComponent) elementFromCopy.getMedia()).setOriginalRatio(originalRatio);
            }else{
                originalRatio = KRBookUtil.calculateOriginalRatio(layerTo,elementTo);
                ((KRImageComponent) elementFromCopy.getMedia()).setOriginalRatio(originalRatio);
            }
            elementFromCopy.setTransformSettings(new KRTransformSettings(originalRatio.floatValue(),elementFrom.getPositionSettings(),null,layerFrom.getGridSetup()));
        }else{
            elementFromCopy.setTransformSettings(new KRTransformSettings());
        }

        // Both lists are written only after both copies are built, so each copy was made from the
        // unchanged originals.
        layerFrom.getElements().set(indexMapFrom.getElementIndex(), elementFromCopy);
        layerTo.getElements().set(indexMapTo.getElementIndex(), elementToCopy);

        // The six indexes go both to the element_media_swap event, which is triggered directly,
        // and to updateView, which gets no event of its own.
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("pageIndexFrom", indexMapFrom.getPageIndex());
        eventParams.put("layerIndexFrom", indexMapFrom.getLayerIndex());
        eventParams.put("elementIndexFrom", indexMapFrom.getElementIndex());

        eventParams.put("pageIndexTo", indexMapTo.getPageIndex());
        eventParams.put("layerIndexTo", indexMapTo.getLayerIndex());
        eventParams.put("elementIndexTo", indexMapTo.getElementIndex());

        // set the edited klassbook as current klassbook
        setKlassbook(klassbook);
        // set before setting last modified
        if(pageFrom.getPageID().equalsIgnoreCase(pageTo.getPageID())) {
            // Two page IDs that match ignoring case count as one page, so it is marked only once.
            setLastModified(pageFrom);
        }else{
            setLastModified(pageFrom);
            setLastModified(pageTo);
        }
        KRBookManager.getInstance().triggerEvent(KRBookEvent.element_media_swap, eventParams);
        updateView(animate, true, null, eventParams);
    }

    /**
     * Works on a copy of the book; the page and layer indexes are read with plain get calls, so
     * out-of-range values throw before anything changes.
     */
    public void removeElement(final KRIndexMap indexMap, final boolean animate){
        final KRBook book = new KRBook(getKlassbook());
        final KRPage page =book.getContent().getPages().get(indexMap.getPageIndex());
        KRLayer layer = page.getContent().getLayers().get(indexMap.getLayerIndex());
        KRElement element;
        // If the element lookup fails, nothing is removed, but the copy is still committed, the
        // page marked modified and an element_deleted refresh sent with the page and layer
        // indexes.
        try{
             element = layer.getElements().get(indexMap.getElementIndex());
        }catch(Exception e){
            HashMap<String, Object> eventParams = new HashMap<>();
            eventParams.put("pageIndex", indexMap.getPageIndex());
            eventParams.put("layerIndex", indexMap.getLayerIndex());
            setKlassbook(book);
            setLastModified(page);
            updateView(animate, true, KRBookEvent.element_deleted, eventParams);
            return;
        }
        // Grid pages ask the book to delete the element and receive the new layer in a callback;
        // other pages drop the element from the list at once.
        if(page.getType() == KRPageType.GRID) {
            book.deleteElement(page.getPageID(), layer.getLayerID(), element.getElementID(), new KRApiHandler<KRLayer>() {
                @Override
                public void onSuccess(KRLayer layer) {
                   // A null layer on success leaves the current book unchanged and sends no
                   // refresh. The progress dialog closes in every outcome, including onError.
                   if(layer != null){
                       // The returned layer replaces the whole layer at the same index in the
                       // copy, and the copy is then made current.
                       page.getContent().getLayers().set(indexMap.getLayerIndex(), layer);
                       HashMap<String, Object> eventParams = new HashMap<>();
                       eventParams.put("pageIndex", indexMap.getPageIndex());
                       eventParams.put("layerIndex", indexMap.getLayerIndex());
                       setKlassbook(book);
                       setLastModified(page);
                       updateView(animate, true, KRBookEvent.element_deleted, eventParams);
                   }
                    ProgressDlg.closeprocess(null);
                }

                @Override
                public void onError(KRException t) {
                    ProgressDlg.closeprocess(null);
                }
            });
        }else{
            // Later elements in the layer shift down by one index.
            layer.getElements().remove(indexMap.getElementIndex());
            ProgressDlg.closeprocess(null);

            HashMap<String, Object> eventParams = new HashMap<>();
            eventParams.put("pageIndex", indexMap.getPageIndex());
            eventParams.put("layerIndex", indexMap.getLayerIndex());
            // set before setting last modified
            setKlassbook(book);
            setLastModified(page);
            updateView(animate, true, KRBookEvent.element_deleted, eventParams);

        }


    }
    /**
     * Keeps the element in its slot but empties its content, then clears any translation and
     * rotation and sets both scales to 1; an element without transform settings gets default ones.
     * Page, layer and element are read with plain get calls, so a bad index throws before the copy
     * is committed.
     */
    public void removeElementContent(KRIndexMap indexMap, final boolean animate){
        // Replaces the element content with a hardcoded BLANK component
        final KRBook book = new KRBook(getKlassbook());
        KRPage page =book.getContent().getPages().get(indexMap.getPageIndex());
        KRLayer layer = page.getContent().getLayers().get(indexMap.getLayerIndex());
        KRElement element = layer.getElements().get(indexMap.getElementIndex());
        element.setType(KRElementType.BLANK);
        KRBlankComponent blankMedia = new KRBlankComponent();
        KRBackgroundSettings backgroundSettings = new KRBackgroundSettings();
        backgroundSettings.setBackgroundColor("#969ba200");
        blankMedia.setBackgroundSettings(backgroundSettings);
        element.setMedia(blankMedia);
        if(element.getTransformSettings()!=null){
            element.getTransformSettings().setTranslateX(new BigDecimal(0));
            element.getTransformSettings().setMediaRotate(new BigDecimal(0));
            element.getTransformSettings().setTranslateY(new BigDecimal(0));
            element.getTransformSettings().setScaleX(new BigDecimal(1));
            element.getTransformSettings().setScaleY(new BigDecimal(1));
        }else {
            element.setTransformSettings(new KRTransformSettings());
        }
        layer.getElements().set(indexMap.getElementIndex(), element);
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("pageIndex", indexMap.getPageIndex());
        eventParams.put("layerIndex", indexMap.getLayerIndex());
        eventParams.put("elementIndex", indexMap.getElementIndex());

        // element_content_deleted fires right away with all three indexes, before the copy is made
        // current; the later updateView passes no event.
        KRBookManager.getInstance().triggerEvent(KRBookEvent.element_content_deleted, eventParams);

        // set before setting last modified
        setKlassbook(book);
        setLastModified(page);
        updateView(animate, true, null, eventParams);

    }

    /**
     * Compares IDs ignoring case against the current book, not against any copy a caller holds,
     * and returns -1 when none matches. indexOf returns the first page equal to the match.
     */
    private int getIndexOfPageByID(String pageID) {
        List<KRPage> pages = getKlassbook().getContent().getPages();
        for (KRPage page : pages) {
            if (page != null && page.getPageID() != null && page.getPageID().equalsIgnoreCase(pageID)) {
                return pages.indexOf(page);
            }
        }
        return -1;
    }

    /**
     * Remove single page index on the klass book
     */
    public void removeSinglePage(KRPage page, boolean animate) {
        // The index is found in the current book and applied to the copy. A page of a
        // non-deletable type, or one not in the book, is left alone with no history entry;
        // otherwise its ID is recorded as deleted and a page_deleted refresh goes out with the old
        // index.
        KRBook book = new KRBook(getKlassbook());
        int pageIndex = getIndexOfPageByID(page.getPageID());
        if(!isPageWillRemove(page) || pageIndex == -1){ return;}

        book.getContent().getPages().remove(pageIndex);
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("pageIndex",pageIndex);
        // set before setting last modified
        setKlassbook(book);
        setDeleted(page);
        updateView(animate, true, KRBookEvent.page_deleted, eventParams);
    }


    /**
     * Each page is removed without its own refresh. With animate set, the pair yields one history
     * entry and one page_deleted update carrying no page index; with animate false, nothing is
     * recorded in history or scheduled.
     */
    public void removePair(ArrayList<KRPage> pages, boolean animate) {
        for (KRPage page : pages) {
            removePage(page, false);
        }
            if(animate){
                HashMap<String, Object> eventParams = new HashMap<>();
                updateView(animate, true, KRBookEvent.page_deleted, eventParams);
            }
    }
    /**
     * Remove particular page from book
     * @param page page to remove
     * @param animate whether the view is updated
     */
    public void removePage(KRPage page, boolean animate) {
        // Unlike removeSinglePage, a removable page that is not found is still recorded as deleted
        // and the copy still committed, and the refresh, sent only with animate, reports pageIndex
        // -1.
        KRBook book = new KRBook(getKlassbook());
        int pageIndex = getIndexOfPageByID(page.getPageID());
        boolean isRemovable = isPageWillRemove(page);
        if(!isRemovable){
            return;
        }
        if(pageIndex!=-1){
            book.getContent().getPages().remove(pageIndex);
        }
        setKlassbook(book);
        setDeleted(page);
            HashMap<String, Object> eventParams = new HashMap<>();
            eventParams.put("pageIndex", pageIndex);
            if (animate) {
                updateView(animate, true, KRBookEvent.page_deleted, eventParams);
        }
    }

    /**
     * Adds blank pages after the selected pages, or before the last page when
     * the selection is the last page or nothing is selected.
     * @param pages selected pages
     */
    public void addPage(ArrayList<KRPage> pages) {
        // Two blank pages come from KRBookManager. The last page of the book stays last: an insert
        // that would land after it goes just before it, at size minus 1.
        KRBook book = new KRBook(getKlassbook());
        KRPage pair1 =   KRBookManager.getInstance().getBlankPage();
        KRPage pair2  = KRBookManager.getInstance().getBlankPage();

        // With no selection, an odd page count gets one blank page and an even count gets two, all
        // before the last page. 7 pages become 8 with the new page at index 6, and 8 pages become
        // 10 with the new pages at 7 and 8.
        if( pages==null || pages.size()<=0) {
            // no page selected on the layout//
            // complete all page pair//
            if(book.getContent().getPages().size()%2 ==1  ) {
                final  int stickyLastIndex = 1;
                book.getContent().getPages().add(book.getContent().getPages().size()-stickyLastIndex ,pair1);
            }else{
                final  int stickyLastIndex = 1;
                book.getContent().getPages().add(book.getContent().getPages().size()-stickyLastIndex ,pair1);
                book.getContent().getPages().add(book.getContent().getPages().size()-stickyLastIndex ,pair2);
            }

        }else{
            // With two pages selected, the pair goes after the second one: in a 10-page book with
            // that page at index 4, the blanks land at 5 and 6. If that page is the last one, the
            // pair goes before it; if its ID is not found, leftIndex is -1 and the pair lands at 0
            // and 1. A null second entry falls through to the single-page branch.
            if(pages.size()>1 && pages.get(1)!=null){
                // 2 page selected on the layout
                final int leftIndex = getIndexOfPageByID(pages.get(1).getPageID());
                final int stickyLastIndex = 1;
                // add the pair after the selection, or before the last page if it is selected
                if(leftIndex != book.getContent().getPages().size() -stickyLastIndex) {
                    book.getContent().getPages().add(leftIndex + 1, pair1);
                    book.getContent().getPages().add(leftIndex + 2, pair2);
                }else{
                    book.getContent().getPages().add(book.getContent().getPages().size()-stickyLastIndex ,pair1);
                    book.getContent().getPages().add(book.getContent().getPages().size()-stickyLastIndex ,pair2);

                }

            }else{
                // pick the left page of pair
                final int index = getIndexOfPageByID(pages.get(0).getPageID());
                // A single selected page gets one blank page after it, or before it when it is the
                // last page; pair2 is not inserted on this path.
                final int lastStickyIndex = 1;
                // book index == selectedIndex
                if(index == book.getContent().getPages().size() -lastStickyIndex){

                    book.getContent().getPages().add(book.getContent().getPages().size() -lastStickyIndex,pair1);
                }else{
                   book.getContent().getPages().add(index+1, pair1);
                }
            }
        }
        // set before setting last modified
        setKlassbook(book);
        setLastModified(pair1);
        // pair2 is marked only when a branch inserted it.
        if(book.getContent().getPages().contains(pair2)) {
            setLastModified(pair2);
        }
        HashMap<String, Object> eventParams = new HashMap<>();
        updateView(true, true, KRBookEvent.page_added, eventParams);
    }
    /**
     * Inserts the given pages at the index.
     * @param pages pages to insert
     * @param index position of the first inserted page
     */
    public void addPages(ArrayList<KRPage> pages, int index) {
        // Inserts the pages in list order starting at index; List.addAll rejects an index below 0
        // or above the size, and that happens before the copy is committed.
        KRBook book = new KRBook(getKlassbook());
        book.getContent().getPages().addAll(index, pages);
        // set before setting last modified
        setKlassbook(book);
        setLastModified(pages);
        HashMap<String, Object> eventParams = new HashMap<>();
        updateView(true, true, KRBookEvent.page_added, eventParams);
    }


    // checks
    public boolean isPairWillReorder(ArrayList<KRPage> pages) {
        // An empty list returns false; otherwise the result is true only if no page has a type in
        // NOT_REORDER_TYPES.
        boolean isReOrderAble;
        isReOrderAble = false;
        // any page of a non-reorderable type blocks the reorder
        for (KRPage page : pages) {
            if (!NOT_REORDER_TYPES.contains(page.getType().toString())) {
                isReOrderAble = true;
            }else{
                return false;
            }
        }
        return isReOrderAble;
    }
    /**
     * Returns true as soon as one page is removable, and false for an empty list. Each removal
     * still checks its own page, so a pair with one fixed page loses only the other page.
     */
    public boolean isPairWillRemove(ArrayList<KRPage> pages) {
        boolean isRemovable = false;
        for (KRPage page : pages) {
            if (isPageWillRemove(page)) {
                isRemovable = true;
            }
        }
        return isRemovable;
    }

    /**
     * A null page or a page with a null type throws here.
     */
    public boolean isPageWillRemove(KRPage page){
        return  !NOT_DELETE_TYPES.contains(page.getType().toString());
    }

    public boolean isPageWillColorEdit(KRPage page) {
        return !COLOR_NOT_EDITABLE_TYPES.contains(page.getType().toString());
    }

    /**
     * Checks only for null content and the upper bound; an index at or past the page count gives
     * null.
     */
    @Nullable
    public KRPage getPageByIndex(KRBook klassbook, int pageIndex){
        if(klassbook.getContent()!=null && klassbook.getContent().getPages().size()>pageIndex){
            return klassbook.getContent().getPages().get(pageIndex);
        }else{
            return null;
        }
    }
    /**
     * Null-safe on the page, its content and its layer list; a layer index at or past the count
     * gives null.
     */
    @Nullable
    public KRLayer getLayerByIndexes(KRPage page, int layerIndex){
        if(page!=null && page.getContent()!=null && page.getContent().getLayers() != null
                && page.getContent().getLayers().size()>layerIndex){
            return page.getContent().getLayers().get(layerIndex);
        }else{
            return null;
        }
    }

    /**
     * Returns null for a null layer, a null element list, or an index at or past the list size.
     */
    @Nullable
    public KRElement getElementByIndexes(KRLayer layer, int elementIndex){
        if(layer !=null && layer.getElements() !=null && layer.getElements().size()>elementIndex){
            return layer.getElements().get(elementIndex);
        }else{
            return null;
        }
    }
    /**
     * Returns the first layer whose ID matches ignoring case, or null.
     */
    @Nullable
    public KRLayer getLayerByID(KRPage page, String layerID){
        if(page!=null && page.getContent()!=null && page.getContent().getLayers() != null){
            for(KRLayer layer :page.getContent().getLayers()){
                if(layer.getLayerID().equalsIgnoreCase(layerID)){
                    return layer;
                }
            }
        }
        return null;
    }

    @Nullable
    public KRElement getElementByID(KRLayer layer, String elementID){
        if(layer !=null && layer.getElements() !=null ){
            for(KRElement element : layer.getElements()){
                if(element.getElementID().equalsIgnoreCase(elementID)){
                    return element;
                }
            }
        }
        return null;
    }
    /**
     * Works on a copy. A page of type NONE is first turned into a GRID page with a background
     * layer, then an editable grid layer built from the layout's cells is appended. Pages of a
     * special type return early without committing the copy.
     */
    public void addGridLayout(KRIndexMap indexMap, KRLayout layout) {
        KRBook book = new KRBook(getKlassbook());
        updateIfNonePage(book,indexMap);
       // add background layer to the current page
        KRPage page = book.getContent().getPages().get(indexMap.getPageIndex());
        if( SPECIAL_PAGE_TYPES.contains(page.getType().toString())){
            return;
        }
        // If the background layer has no background-bottom element, one is added: a non-editable
        // image with no URL and a theme binding string as its color, spanning x 0 to 140 and y 99
        // to 100, a one-unit strip along the bottom of a page the size of updateIfNonePage's
        // PAGE_WIDTH and PAGE_HEIGHT.
        KRLayer backgroundLayer = getLayerByID(page,"background");
        if(backgroundLayer != null){
            KRElement backElement = getElementByID(backgroundLayer,"background-bottom");
            if(backElement == null){
                KRElement background = new KRElement();
                KRImageComponent imageComponent = new KRImageComponent();
                KRBackgroundSettings splitTimeBackground = new KRBackgroundSettings();
                KRPositionSettings splitTimePosition = new KRPositionSettings();
                splitTimeBackground.setBackgroundColor("${page.theme.backgroundColor3}");
                imageComponent.setBackgroundSettings(splitTimeBackground);
                imageComponent.setFallbackImageUrl(null);
                imageComponent.setImageUrl(null);
                splitTimePosition.setHeight(null);
                splitTimePosition.setWidth(null);
                splitTimePosition.setX1(new BigDecimal(0));
                splitTimePosition.setX2(new BigDecimal(140));
                splitTimePosition.setY1(new BigDecimal(99));
                splitTimePosition.setY2(new BigDecimal(100));
                background.setBorderSettings(new KRBorderSettings());
                background.setElementID("background-bottom");
                background.setEditable(false);
                background.setResizable(false);
                background.setTransformable(false);
                background.setMedia(imageComponent);
                background.setPositionSettings(splitTimePosition);
                background.setType(KRElementType.IMAGE);
                background.setTransformSettings(new KRTransformSettings());
                backgroundLayer.getElements().add(background);
            }
        }

        // The editable layer gets a 12 by 8 span grid with 1.6 spacing, margins of 7.57 at top and
        // bottom and 5 at the sides. new BigDecimal(double) keeps the double's exact binary value,
        // so 7.57 and 1.6 are not stored as exact decimals.
        KRLayer layer = new KRLayer();
        KRGridSetup gridSetup = new KRGridSetup();
        KRMarginSettings margins = new KRMarginSettings();
        margins.setMarginTop(new BigDecimal(7.57));
        margins.setMarginBottom(new BigDecimal(7.57));
        margins.setMarginLeft(new BigDecimal(5));
        margins.setMarginRight(new BigDecimal(5));
        gridSetup.setMaxSpanX(12);
        gridSetup.setMaxSpanY(8);
        gridSetup.setCellSpacing(new BigDecimal(1.6));
        gridSetup.setMarginSettings(margins);
        layer.setLayerID("editable");
        layer.setType(KRLayerType.GRID);
        layer.setFrozen(true);
        layer.setGridVisible(false);
        layer.setGridSetup(gridSetup);
        layer.setElements(getData(layout));
        if(backgroundLayer != null && !page.getContent().getLayers().contains(backgroundLayer)) {
            page.getContent().getLayers().add(backgroundLayer);
        }
        // The grid layer is appended last, after any existing layers.
        page.getContent().getLayers().add(layer);


        // set before setting last modified
        setKlassbook(book);
        setLastModified(page);
        HashMap<String, Object> eventParams = new HashMap<>();
        eventParams.put("pageIndex", indexMap.getPageIndex());

        updateView(true, true, KRBookEvent.page_added, eventParams);
    }
    /**
     * Builds one blank element per layout cell in matrix order, with zIndex counting up from 0 and
     * a fresh random UUID as each ID.
     */
    private ArrayList<KRElement> getData(KRLayout layout){
        ArrayList<KRElement> elementData = new ArrayList<>();
        int zIndex = 0;
        for(KRMatrix matrix : layout.getMatrix()){

            KRElement element = new KRElement();
            KRBackgroundSettings backgroundSettings  = new KRBackgroundSettings();
            KRBorderSettings borderSettings = new KRBorderSettings();
            KRPositionSettings positionSettings = new KRPositionSettings();
            KRBlankComponent blankComponent = new KRBlankComponent();

            backgroundSettings.setBackgroundColor("#969ba200");
            blankComponent.setBackgroundSettings(backgroundSettings);

            // Layout coordinates are doubled: a cell from (1, 2) to (3, 4) becomes x1 2, y1 4, x2
            // 6 and y2 8.
            positionSettings.setX1(new BigDecimal(matrix.getTopLeft().getX() * 2));
            positionSettings.setY1(new BigDecimal(matrix.getTopLeft().getY() *2));

            positionSettings.setX2(new BigDecimal(matrix.getBottomRight().getX() *2));
            positionSettings.setY2(new BigDecimal(matrix.getBottomRight().getY() *2));

            positionSettings.setzIndex(zIndex);
            borderSettings.setBorderRadius(new BigDecimal(0));
            borderSettings.setBorderColor("#FFFFFF");
            borderSettings.setBorderWidth(new BigDecimal(2));

            element.setElementID(UUID.randomUUID().toString());
            element.setResizable(false);
            element.setEditable(true);
            element.setTransformable(true);
            element.setType(KRElementType.BLANK);
            element.setPositionSettings(positionSettings);
            element.setBorderSettings(borderSettings);
            element.setMedia(blankComponent);
            element.setTransformSettings(new KRTransformSettings());

            elementData.add(element);
            zIndex++;
        }
        return  elementData;
    }

    /**
     * Only NONE pages change. A FREE background layer sized 140 by 100 with zero margins and
     * spacing, holding a page-number text element, is added to the page's layers, and the page is
     * retyped as GRID. Its ID background is the one addGridLayout looks up next.
     */
    private void updateIfNonePage(KRBook book, KRIndexMap indexMap) {
        KRPage page = book.getContent().getPages().get(indexMap.getPageIndex());
        if(page.getType() == KRPageType.NONE ){
            // size of an type none
            ArrayList<KRLayer> layers = new ArrayList<KRLayer>();
            final int PAGE_WIDTH = 140;
            final int PAGE_HEIGHT = 100;
            // A page with an existing layer list gets the new layer appended to that list; the new
            // empty list is used only when the page has none.
            if(page.getContent().getLayers()!=null) {
                layers = page.getContent().getLayers();
            }

            KRLayer backgroundLayer = new KRLayer();
            KRGridSetup gridSetup = new KRGridSetup();
            KRMarginSettings margins = new KRMarginSettings();
            margins.setMarginTop(new BigDecimal(0));
            margins.setMarginBottom(new BigDecimal(0));
            margins.setMarginLeft(new BigDecimal(0));
            margins.setMarginRight(new BigDecimal(0));
            gridSetup.setMaxSpanX(PAGE_WIDTH);
            gridSetup.setMaxSpanY(PAGE_HEIGHT);
            gridSetup.setCellSpacing(new BigDecimal(0));
            gridSetup.setMarginSettings(margins);
            backgroundLayer.setLayerID("background");
            backgroundLayer.setType(KRLayerType.FREE);
            backgroundLayer.setFrozen(true);
            backgroundLayer.setGridVisible(false);
            backgroundLayer.setGridSetup(gridSetup);


            KRElement pageNumber = new KRElement();
            KRTextComponent text = new KRTextComponent();
            KRPositionSettings pageNumberSimpleGridPosition = new KRPositionSettings();
            KRFontSettings pageNumberTextSettings = new KRFontSettings();
            pageNumberTextSettings.setColor("#000000");
            pageNumberTextSettings.setFontSize("1.3");
            pageNumberTextSettings.setFontWeight("bold");
            pageNumberTextSettings.setTextAlign("left");
            // The page-number text is a template expression stored as is; this class does not
            // evaluate it.
            String indexString =  "${('' + (page.index - 2 )).padStart(2, '0')}";

            text.setText(indexString);
            text.setFontSettings(pageNumberTextSettings);

            // The text box runs from x 8 to 132 and from y 94 to 99, inset 8 units from the sides
            // and 1 unit from the bottom edge.
            pageNumberSimpleGridPosition.setX1(new BigDecimal(8));
            pageNumberSimpleGridPosition.setX2(new BigDecimal(PAGE_WIDTH - 8));
            pageNumberSimpleGridPosition.setY1(new BigDecimal(PAGE_HEIGHT - 6));
            pageNumberSimpleGridPosition.setY2(new BigDecimal(PAGE_HEIGHT - 1));
            pageNumber.setElementID("page-number");
            pageNumber.setEditable(true);
            pageNumber.setMedia(text);
            pageNumber.setPositionSettings(pageNumberSimpleGridPosition);
            pageNumber.setType(KRElementType.TEXT);
            ArrayList<KRElement> backgroundElements = new ArrayList<>();
            backgroundElements.add(pageNumber);
            backgroundLayer.setElements(backgroundElements);
            page.setType(KRPageType.GRID);
            layers.add(backgroundLayer);
        }

    }

    /**
     * Whether the page is one of the student page types.
     * @param page page to check
     * @return true for student pages
     */
    public boolean isStudentPage(KRPage page) {
        // Uses the same toString comparison as the other type checks, so a null type throws.
        return STUDENT_PAGES.contains(page.getType().toString());
    }
}
