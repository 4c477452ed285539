/*
 * Acts as the single MIDP canvas that shows one GameScreen at a time, painting its widget tree and
 * routing keys and soft commands to it. The constructor stores itself in the static instance,
 * which every static method and the screens use, so a canvas must be built before any of them run.
 * Screens are kept in screenStack: showing one appends it if absent and makes it current, and
 * removing one falls back to the last remaining entry. Showing and refreshing run applyCommands to
 * swap the soft-key commands, then put the canvas on the display and repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
	/**
	 * Set by the constructor and replaced by any canvas built later; the static methods and
	 * GameScreen reach the canvas only through it.
	 */
	public static GameCanvas instance;
    public Graphics2 renderer;
    public GameScreen currentScreen;

    /**
     * Screens in the order first shown; a screen shown again keeps its old position, so the last
     * element is not always the current screen.
     */
    public Vector screenStack;
    /**
     * Holds exactly the commands this canvas put on itself, so applyCommands can take those off
     * before adding the next screen's set.
     */
    public Vector addedCommands;

    public Command selectCommand = new Command("Select", Command.OK, 1);
    public Command exitCommand = new Command("Exit", Command.BACK, 1);

	public GameCanvas() {
        screenStack = new Vector();
        addedCommands = new Vector();
        renderer = new Graphics2();

        instance = this;
	}

	public final void showScreen(GameScreen screen) {
        // A screen already in the stack is neither added twice nor moved; it only becomes current.
        if (!screenStack.contains(screen)) {
            screenStack.addElement(screen);
        }
		currentScreen = screen;
		applyCommands();
        // Brings this canvas back to the front if another displayable replaced it.
        if (Crickee.getDisplay().getCurrent() != instance) {
            Crickee.getDisplay().setCurrent(instance);
        }
		repaint();
    }

	/**
	 * Re-runs applyCommands and repaints for whichever screen is current; with no current screen,
	 * applyCommands returns at once but the display is still switched and repainted.
	 */
	public static void refresh(){
		instance.applyCommands();
		if (Crickee.getDisplay().getCurrent() != instance) {
            Crickee.getDisplay().setCurrent(instance);
        }
		instance.repaint();
	}

	public final boolean isCurrentScreen(GameScreen screen) {
		return currentScreen == screen ? true : false;
	}

    /**
     * The last remaining entry becomes current whenever it differs from currentScreen, even if the
     * removed screen was not current: with stack [A, B, C] and A current, removing B makes C
     * current. An empty stack leaves currentScreen null. With fromUi false only currentScreen
     * changes; commands and painting wait for a later showScreen or refresh.
     */
    public final void removeScreen(GameScreen screen, boolean fromUi){
        if (screenStack.contains(screen)){
            screenStack.removeElement(screen);
            GameScreen current = null;
            if (screenStack.size() > 0) current = (GameScreen)screenStack.lastElement();
            if (current != currentScreen) {
                currentScreen = current;
                if (fromUi){
                    applyCommands();
                    if (Crickee.getDisplay().getCurrent() != instance) {
                        Crickee.getDisplay().setCurrent(instance);
                    }
                    repaint();
                }
            }
        }

    }

    /**
     * Walks the tree children first and sets every cached height back to the plain height.
     */
    private void resetLayout(Widget w){
        if (w == null) return;
        if (w.children != null){
            for (int i = 0; i < w.children.size(); i++){
                resetLayout((Widget)w.children.elementAt(i));
            }
        }
        w.resetCachedHeight();
    }

	private void applyCommands() {
        GameScreen screen = currentScreen;
        
        if (screen == null) return;

        Vector commands = screen.commands;        
        setCommandListener(this);
        // Counts down from the end, so each removal leaves the indices still to be visited
        // unchanged.
        int n = addedCommands.size();
        while (n > 0){
            n--;
            Command c = (Command) addedCommands.elementAt(n);
            removeCommand(c);
            addedCommands.removeElement(c);
        }
        
        // A screen with a null or empty command list gets only exitCommand.
        if (commands == null || commands.size() <= 0){
            addCommand(exitCommand);
            addedCommands.addElement(exitCommand);
        } else {
            // Commands are added last to first, so for [A, B] B is added before A.
            n = commands.size();
            while (n > 0) {
                n--;
                Command c = (Command) commands.elementAt(n);
                addCommand(c);
                addedCommands.addElement(c);
            }
        }

        // Runs after the command swap, so every cached height in the new screen's tree is reset
        // before it is next painted.
        resetLayout(screen.baseWidget);
	}

	public final void paint(Graphics g) {
        // The shared Graphics2 wrapper is pointed at this call's Graphics before any widget paints
        // through it.
        renderer.graphics = g;        
		if (currentScreen != null) {
            currentScreen.baseWidget.paint(renderer);
		}
	}

	public final void keyPressed(int keyCode) {
        // Keys are ignored until a screen with a rootWidget is current.
        if (currentScreen == null || currentScreen.rootWidget == null) return;
		currentScreen.handleKey(this, keyCode);
	}

	public final void keyReleased(int keyCode) {
	}

	public final void keyRepeated(int keyCode) {
		// Holding a key repeats the same navigation or selection as single presses.
		keyPressed(keyCode);
	}

	public final void pointerDragged(int x, int y) {

	}

	public final void pointerPressed(int x, int y) {

	}

	public final void pointerReleased(int x, int y) {

	}

	public static int getScreenWidth() {
		return instance.getWidth();
    }

	public static int getScreenHeight() {
		return instance.getHeight();
    }

	public static GameScreen getCurrentScreen() {
		return instance.currentScreen;
    }

	public static void repaintCanvas() {
		instance.repaint();
	}

    public final void commandAction(Command cmd, Displayable disp) {
		// Without a listener every command, exitCommand included, is ignored.
		if (currentScreen == null || currentScreen.commandListener == null) return;
		if (currentScreen.rootWidget == null) return;
		// The screen's default command and selectCommand both become the focused widget's select
		// command, or the root's when nothing is focused; that command may be null when no widget
		// in the chain has one or commandsEnabled is false.
		if (currentScreen.defaultCommand == cmd || cmd == selectCommand) {
			Widget w = currentScreen.getFocusedWidget();
			if (w != null) currentScreen.commandListener.commandAction(w.getSelectCommand(), instance);
				else currentScreen.commandListener.commandAction(currentScreen.rootWidget.getSelectCommand(), instance);
			return;
		}

		// exitCommand ends the application and never reaches the screen's listener.
		if (cmd == exitCommand){
			Crickee.getInstance().exit();
			return;
		}
        currentScreen.commandListener.commandAction(cmd, disp);
    }

}
