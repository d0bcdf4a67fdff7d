package co.velvovex.klassroom.views;

/**
 * Callback that hands back a single string result through finish.
 */
public interface OnMyDialogResult {
    void finish(String result);
}
