/**
 * Told by Widget.focus and Widget.unfocus when a widget gains or loses focus.
 */
public interface FocusListener {

    public void focusGained();

    public void focusLost();
}
