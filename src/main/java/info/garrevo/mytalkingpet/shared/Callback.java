package info.garrevo.mytalkingpet.shared;

/**
 * A subscription handed back to a view; the view ends it when it goes away.
 */
public interface Callback {
    void unsubscribe();
}
