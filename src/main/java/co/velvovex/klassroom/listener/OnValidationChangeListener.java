package co.velvovex.klassroom.listener;

/**
 * Tells whether the form's input is valid.
 */
public interface OnValidationChangeListener {
    void valicationChanged(boolean valid);
}
