/*
 * Groups the widgets of one screen with its soft-key commands and listener, and turns game-action
 * keys into focus moves and commands. baseWidget is what the canvas paints, while rootWidget holds
 * focus; the one-argument constructor uses a single widget for both, and the three-argument one
 * builds a full-screen base holding the optional start, root and end widgets in that order. show
 * resets cached heights and hands the screen to GameCanvas.instance, which then calls handleKey on
 * key presses.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public class GameScreen {
    public Widget baseWidget;
    public Widget startWidget;
    private Widget endWidget;
    public Widget rootWidget;
    public Vector commands;
    public CommandListener commandListener;
    public Command defaultCommand;

    public GameScreen(Widget root) {
		this.baseWidget = root;
		this.rootWidget = root;
	}

	/**
	 * Needs GameCanvas.instance for the screen size; root may be null, which makes the canvas
	 * ignore keys and commands for this screen.
	 */
	public GameScreen(Widget start, Widget root, Widget end) {
        this(new Widget());
		baseWidget.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		baseWidget.topLevel = true;
		if (start != null) baseWidget.appendChild(start);
		if (root != null) baseWidget.appendChild(root);
		if (end != null) baseWidget.appendChild(end);
		this.rootWidget = root;
		this.startWidget = start;
		this.endWidget = end;
	}

    public final void setCommands(Vector commands, CommandListener listener) {
        this.commands = commands;
        this.commandListener = listener;
    }

    public final Widget getFocusedWidget() {
        return rootWidget.getFocusedChild();
    }

    public final void closeScreen(boolean fromUi) {
		GameCanvas.instance.removeScreen(this, fromUi);
	}

	public final boolean isCurrent() {
		return GameCanvas.instance.isCurrentScreen(this);
	}

    public final void show() {
		if (startWidget != null) startWidget.resetCachedHeight();
		if (endWidget != null) endWidget.resetCachedHeight();
        if (baseWidget != null) baseWidget.resetCachedHeight();
		if (rootWidget != null) rootWidget.resetCachedHeight();

		GameCanvas.instance.showScreen(this);
	}

    /**
     * Returns false only for actions other than up, down, left, right and fire. UP and DOWN jump
     * to the last or first focusable widget only when focusPrevious or focusNext returns null,
     * meaning the root has no focused child.
     */
    public boolean handleKey(GameCanvas canvas, int code) {
		Widget w;
		switch (canvas.getGameAction(code)) {
			case Canvas.UP:
                if (rootWidget.focusPrevious(canvas) == null) {
                    w = rootWidget.getLastFocusable();
                    w.focus();
                    rootWidget.scrollToFocused();
                    canvas.repaint();
                }
			    break;
            case Canvas.LEFT: // back command
                w = getFocusedWidget();
                if (w == null) w = rootWidget;
                // The back command comes from the focused widget or its nearest ancestor that has
                // one, and is sent through the canvas like a soft key.
                if (w != null && Widget.isSupported()) {
                    Command cmd = w.getBackCommand();
                    if (cmd != null) canvas.commandAction(cmd, canvas);
                }
                break;
            case Canvas.DOWN:
                if (rootWidget.focusNext(canvas) == null) {
                    w = rootWidget.getFirstFocusable();
                    w.focus();
                    rootWidget.scrollToFocused();
                    canvas.repaint();
                }
			    break;
			case Canvas.RIGHT:
			case Canvas.FIRE:
                w = getFocusedWidget();
                if (w != null)  canvas.commandAction(w.getSelectCommand(), canvas);
                else canvas.commandAction(rootWidget.getSelectCommand(), canvas);
			    break;
            default:
                return false;
        }
		return true;
	}


}
