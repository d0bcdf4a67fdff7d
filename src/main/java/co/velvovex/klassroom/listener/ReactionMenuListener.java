package co.velvovex.klassroom.listener;

/**
 * A reaction tab was picked, by position.
 */
public interface ReactionMenuListener {
    void onChange(int position);
}
