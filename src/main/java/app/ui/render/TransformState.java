/*
 * Mutable holder keyed by a fixed id. Alpha, both scales and both translations start at 1.0, while
 * rotation, pivotY, count and flags start at 0.
 */
package app.ui.render;

public final class TransformState {

    public float alpha;
    public float rotation;
    public float scaleX;
    public float scaleY;
    public float translationX;
    public float translationY;
    public final int id;
    public int count;
    public int flags;
    public float pivotY;

    public TransformState(int id) {
        this.id = id;
        this.scaleX = 1.0f;
        this.alpha = 1.0f;
        this.scaleY = 1.0f;
        this.translationX = 1.0f;
        this.translationY = 1.0f;
    }
}
