/*
 * Declares a single-method listener receiving two integers and an arbitrary object.
 */
package unnamed;

public interface Callback {
    public void onEvent(int context, int index, Object extra);
}
