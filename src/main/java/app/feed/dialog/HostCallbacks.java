/*
 * One callback that a host activity calls to pass its action on to a fragment.
 */
package app.feed.dialog;

/**
 * Implemented by fragments whose host activity forwards its own action to them.
 */
public interface HostCallbacks {
    void onHostAction();
}
