package co.velvovex.klassroom.listener;

/**
 * A user in the list was tapped, by position.
 */
public interface UserClickListener {
    void onChange(int position);
}
