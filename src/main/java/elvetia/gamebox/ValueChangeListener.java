/*
 * Single-method callback that receives an integer value when it changes.
 */
package elvetia.gamebox;

public interface ValueChangeListener {

    /**
     * 状态改变
     */
    void onValueChanged(int value);
}
