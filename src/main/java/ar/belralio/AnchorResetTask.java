/*
 * Wraps ArPhotocardView.clearAnchor in a Runnable so that ActionRunnable can queue it on the
 * view's GL thread, where it runs between frames.
 */
package ar.belralio;

/** Clears the view's anchor on the GL thread, so the card is placed anew. */
public final class AnchorResetTask implements Runnable {
    private final ArPhotocardView view;
    private final int id;

    public AnchorResetTask(ArPhotocardView view, int id) {
        this.view = view;
        this.id = id;
    }

    @Override
    public void run() {
        ArPhotocardView.clearAnchor(view);
    }
}
