/*
 * Mutable holder for a dialog text field: a hint, the initial text, and a callback that receives
 * the field's text as a String.
 */
package co.velvovex.klassroom.model;

public class DialogInput {
    private CharSequence edtHint;
    private OnTextChanged textWatcher;
    private CharSequence edtText;

    /**
     * The parameter order is hint, text, watcher, while the fields are declared as hint, watcher,
     * text, so the initial text goes second.
     */
    public DialogInput(CharSequence edtHint, CharSequence edtText, OnTextChanged watcher) {
        this.edtHint = edtHint;
        this.textWatcher = watcher;
        this.edtText = edtText;
    }

    public CharSequence getEdtHint() {
        return edtHint;
    }

    public void setEdtHint(CharSequence edtHint) {
        this.edtHint = edtHint;
    }

    public OnTextChanged getListener() {
        return textWatcher;
    }

    public void setListener(OnTextChanged listener) {
        this.textWatcher = listener;
    }

    public CharSequence getEdtText() {
        return edtText;
    }

    public void setEdtText(CharSequence edtText) {
        this.edtText = edtText;
    }

    /**
     * Has one method, so it can be given as a lambda.
     */
    public interface OnTextChanged {
        void onTextChanged(String text);
    }
}
