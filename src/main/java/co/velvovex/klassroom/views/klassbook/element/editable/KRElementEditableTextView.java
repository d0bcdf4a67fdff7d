/*
 * Edits a klassbook text element in place. Entering edit mode snapshots the element's text
 * component. The options sheet then lets the user grow or shrink the font, save, revert to the
 * snapshot, or open a separate text editor activity. Each change is written into the element's
 * live KRTextComponent, re-evaluated through KRBookUtil.setEvaluateBinding and pushed to
 * krElementView. The editor activity reports back through the KRBookManager singleton, which holds
 * this view as a listener from launch until the first text result.
 */
package co.velvovex.klassroom.views.klassbook.element.editable;

import android.content.Context;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.activity.klassbook.KRBookEditTextActivity;
import co.velvovex.klassroom.listener.KRKlassbookEventListener;
import co.velvovex.klassroom.model.KRIndexMap;
import co.velvovex.klassroom.model.klassbook.KRBookEvent;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRTextComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRFontSettings;
import co.velvovex.klassroom.views.DialogFragmentFromBottom;
import co.velvovex.klassroom.views.klassbook.element.KRElementContentTextView;

import com.alexvasilkov.gestures.State;

import java.util.HashMap;

public class KRElementEditableTextView extends KRElementContentTextView implements KRKlassbookEventListener {

    KRTextComponent textComponent;
    /**
     * Copy of the media taken on entering edit mode; Close restores it, and both Save and Close
     * reset it to null so the next session snapshots afresh.
     */
    private KRTextComponent textComponentOriginal;
    private State state;
    /**
     * Taken from textComponent, or created when it has none; the size buttons write into it before
     * it is set back on the component.
     */
    private KRFontSettings fontSettings;

    public KRElementEditableTextView(Context context) {
        super(context);
    }

    @Override
    public void onEnterEditModeClicked() {
        // Snapshots only when none is held, so re-entering edit mode before Save or Close keeps
        // the first, unedited copy.
        if (textComponentOriginal == null) textComponentOriginal = new KRTextComponent((KRTextComponent) element.getMedia());
    }


    @Override
    public DialogFragmentFromBottom onOptionsCreateClicked(State state) {
        this.state = state;
        // The view's context must be a BaseActivity, because the sheet is shown through its
        // support fragment manager.
        FragmentTransaction ft = ((BaseActivity) krElementView.getContext()).getSupportFragmentManager().beginTransaction();
        DialogFragmentFromBottom dialogFragment = new DialogFragmentFromBottom();
        dialogFragment.show(ft, "dialog");
        return dialogFragment;
    }

    @Override
    public void setOnOptionsInitialized(View view, DialogFragmentFromBottom dialogFragment) {
        FrameLayout flIncreaseText = view.findViewById(R.id.flIncreaseText);
        FrameLayout flDecreaseText  = view.findViewById(R.id.flDecreaseText);
        FrameLayout flSave = view.findViewById(R.id.flSave);
        FrameLayout flClose = view.findViewById(R.id.flClose);
        FrameLayout flEditText = view.findViewById(R.id.flEditText);
        flIncreaseText.setVisibility(View.VISIBLE);
        flDecreaseText.setVisibility(View.VISIBLE);
        flSave.setVisibility(View.VISIBLE);
        flClose.setVisibility(View.VISIBLE);
        flEditText.setVisibility(View.VISIBLE);

        textComponent = (KRTextComponent) element.getMedia();
        fontSettings = textComponent.getFontSettings();
        if (fontSettings == null) fontSettings = new KRFontSettings();

        if (state != null) state.getZoom();

        flIncreaseText.setOnClickListener(v -> {
            // Starts from the runtime size plus one and divides by the paper type's unit size
            // before storing; e.g. runtime 12 with unit size 2 stores "6.5".
            float newFontSize = runtime.fontSettings.fontSize + 1;
            newFontSize = newFontSize / runtime.fontSettings.pageSetup.getPaperType().getUnitSize();
            fontSettings.setFontSize(String.valueOf(newFontSize));
            KRBookUtil.setEvaluateBinding(textComponent.getTextBinding(), textComponent.getText(), book);
            textComponent.setFontSettings(fontSettings);
            krElementView.applyElementChanges(false);
        });
        flDecreaseText.setOnClickListener(v -> {
            float newFontSize = runtime.fontSettings.fontSize;
            // Only shrink while the result stays above zero
            if (newFontSize - 1 > 0) newFontSize -= 1;
            // E.g. a runtime size of 1 stays 1 instead of becoming 0, then gets the same division
            // as the increase button.
            newFontSize = newFontSize / runtime.fontSettings.pageSetup.getPaperType().getUnitSize();
            fontSettings.setFontSize(String.valueOf(newFontSize));
            KRBookUtil.setEvaluateBinding(textComponent.getTextBinding(), textComponent.getText(), book);
            textComponent.setFontSettings(fontSettings);
            krElementView.applyElementChanges(false);
        });
        flSave.setOnClickListener(v -> {
            // Clearing the snapshot makes the next edit-mode entry copy the saved state; Save also
            // uses the no-argument applyElementChanges, unlike the previews.
            textComponentOriginal = null;
            textComponent.setFontSettings(fontSettings);
            KRBookUtil.setEvaluateBinding(textComponent.getTextBinding(), textComponent.getText(), book);
            krElementView.applyElementChanges();
            if (dialogFragment != null) dialogFragment.dismiss();
        });
        flClose.setOnClickListener(v -> {
            // Puts the snapshot back as the element's media, discarding font and text edits; this
            // depends on onEnterEditModeClicked having stored one.
            element.setMedia(textComponentOriginal);
            KRBookUtil.setEvaluateBinding(textComponentOriginal.getTextBinding(), textComponentOriginal.getText(), book);
            textComponentOriginal = null;
            krElementView.applyElementChanges(false);
            if (dialogFragment != null) dialogFragment.dismiss();
        });
        flEditText.setOnClickListener(v -> {
            Intent intent = new Intent(textView.getContext(), KRBookEditTextActivity.class);
            intent.putExtra("fontSize", runtime.fontSettings.fontSize);
            intent.putExtra("newStyle", runtime.fontSettings.htmlSettings);
            intent.putExtra("htmlToShow", runtime.getHtmlElement());
            // Registered before launch so the editor's result, sent as a book event, reaches
            // onBookEvent, which unregisters it.
            KRBookManager.getInstance().addEventListener(this);
            textView.getContext().startActivity(intent);
        });
    }

    @Override
    public void onDragDrop(DragEvent event) {

    }

    @Override
    public void onDragStarted(View v) {

    }

    @Override
    public void onExitEditModeClicked() {

    }

    @Override
    public void onBookEvent(KRBookEvent bookEvent, HashMap<String, Object> eventParams) {
        if (bookEvent == KRBookEvent.element_new_text_from_activity) {
            // A true "close" entry means the editor returned no new text, so only the cleanup
            // below runs.
            if (!(eventParams.containsKey("close") && (boolean)eventParams.get("close"))) {
                String html = (String) eventParams.get("html");
                // A lone line break from the editor means empty content
                if (html != null && html.equalsIgnoreCase("<br>")) html = "";
                // Plain-text fields are written when the runtime holds plain text, otherwise the
                // HTML fields.
                if (runtime.text != null) {
                    textComponent.setText(html);
                    textComponent.setTextFallback(html);
                } else {
                    textComponent.setHtml(html);
                    textComponent.setHtmlFallback(html);
                }
                KRBookUtil.setEvaluateBinding(textComponent.getTextBinding(), textComponent.getText(), book);
                krElementView.applyElementChanges(false);
            }
            // Runs for both outcomes, then asks for rebinding with this element's page, layer and
            // element indices.
            KRBookManager.getInstance().removeEventListener(this);
            HashMap<String, Object> eventParams2 = new HashMap<>();
            KRIndexMap indexMap = getIndexMap();
            eventParams2.put("pageIndex", indexMap.getPageIndex());
            eventParams2.put("layerIndex", indexMap.getLayerIndex());
            eventParams2.put("elementIndex", indexMap.getElementIndex());
            KRBookManager.getInstance().triggerEvent(KRBookEvent.element_rebind_editing, eventParams2);
        }
    }

    /**
     * Reads the element's own index, its layer's index and that layer's page index from the
     * runtime chain.
     */
    public KRIndexMap getIndexMap() {
        KRIndexMap indexMap = new KRIndexMap();
        indexMap.setElementIndex(runtime.elementRuntime.index);
        indexMap.setPageIndex(runtime.elementRuntime.layerRuntime.pageRuntime.index);
        indexMap.setLayerIndex(runtime.elementRuntime.layerRuntime.index);
        return indexMap;
    }
}
