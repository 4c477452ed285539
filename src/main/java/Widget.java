/*
 * Forms a tree of rectangles in which each widget has a parent link, a Vector of children and a
 * focus flag, and the base class paints only its children. Layout stacks visible children top to
 * bottom from a start offset by cached height and marks those lying wholly outside the parent's
 * height so painting skips them. Focus is a chain of set flags from an ancestor down to one
 * widget: focus sets the chain and clears sibling branches, getFocusedChild follows it down
 * through topLevel widgets, and focusNext and focusPrevious move it among siblings and scroll it
 * into view. Select and back commands are inherited from ancestors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public class Widget {
	public String text = "";
	public int x, y, width, height;
	public int cachedHeight;
	public Vector children = null;
	public Widget parent = null;
	public Object data = null;

	public Command selectCommand = null;
	public Command backCommand = null;

	public boolean focused = false;
	public FocusListener focusListener;

    public boolean topLevel = false;
    public boolean visible = true;

    public boolean commandsEnabled = true;
    public String label;

    /**
     * Set only by layoutChildren; a widget marked out of bounds is skipped both by its own paint
     * and by its parent's paintChildren.
     */
    private boolean inBounds = true;
	public int marginX;
	public int marginY;
	/**
	 * Reused by every getAbsolutePosition call, so callers must copy the values before the next
	 * call.
	 */
	public int[] absolutePosition = new int[2];

    public void setText(String str) {
        text = str;
    }

    public String toString(){
        return text;
    }

	public void paint(Graphics2 g) {
		if (!visible || !inBounds) return;
		if (children == null) return;
		paintChildren(g);
	}

    /**
     * Notifies the widget that its data has been changed
     */
    public void setData(int type, Object data){
    }

    /**
     * Notifies this widget and its children that their data has been changed
     */
    public void propagateData(int type, Object data){
        // Visits this widget before its children, resetting each cached height right after
        // setData.
        setData(type, data);
        resetCachedHeight();
        if (children == null) return;
        for (int i = 0; i < children.size(); i++){
			((Widget)children.elementAt(i)).propagateData(type, data);
		}
    }


	public final synchronized void paintChildren(Graphics2 g) {
        int count = children.size();
        int i = 0;
		while (count > 0) {
			Widget w = (Widget) children.elementAt(i);
			if (w.visible && w.inBounds){
				// The clip is reset to this widget's box before each child, so one child's clip
				// never carries into the next.
				g.setClip(x, y, width, getLayoutHeight());
				w.paint(g);
			}
			count--;
            i++;
		}
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public final void copyBounds(Widget w) {
		setBounds(w.x, w.y, w.width, w.height);
	}

	public final void repaint(Canvas canvas) {
		canvas.repaint(x, y, width, getLayoutHeight());
	}

    public final int getLayoutHeight(){
		// A cached height of 0 is never kept; it is replaced by height on the next read.
		if (cachedHeight == 0) cachedHeight = height;
		return cachedHeight;
	}

	/**
	 * Adds the x and y of every ancestor: a child at (5, 10) in a parent at (0, 40) under an
	 * ancestor at (0, 0) gives (5, 50).
	 */
	public final int[] getAbsolutePosition() {
		int offX = x;
		int offY = y;
		Widget node = parent;
		while (node != null) {
			offX += node.x;
			offY += node.y;
			node = node.parent;
		}
		absolutePosition[0] = offX;
		absolutePosition[1] = offY;
		return absolutePosition;
	}

	/**
	 * Places the new child right under the last one: if that sits at y 20 with layout height 15,
	 * the new child gets y 35. A width of 0 is taken from this widget.
	 */
	public final synchronized void addChild(Widget w) {
		if (children == null) children = new Vector();
        int y = 0;
        if (children.size() > 0){
            Widget back = (Widget)children.lastElement();
            y = back.y + back.getLayoutHeight();
        }
        w.y = y;
		children.addElement(w);
		w.parent = this;
		if (w.width == 0) w.width = width;
		w.resetCachedHeight();
	}

    /**
     * Unlike addChild, the child's y is left as it is until layoutChildren runs.
     */
    public final synchronized void appendChild(Widget w) {
        if (children == null) children = new Vector();
        children.addElement(w);
		w.parent = this;
		if (w.width == 0) w.width = width;
		w.resetCachedHeight();
	}

	/**
	 * Hidden children keep their old y and take no space. For a parent 100 high, a child starting
	 * at 100, or one from -30 with height 30, is marked out of bounds.
	 */
	public final synchronized void layoutChildren(int y) {
        Vector v = children;
        int count = v.size();
        int i = 0;
		while (count > 0) {
			Widget child = (Widget) v.elementAt(i);
            if (child.visible){
				child.y = y;
				child.parent = this;
				if (child.width == 0) child.width = width;
				y = child.y + child.getLayoutHeight();
				child.inBounds = true;
				if (child.y >= getLayoutHeight()) child.inBounds = false;
				if (child.y + child.getLayoutHeight() <= 0) child.inBounds = false;
			}
			count--;
            i++;
		}
	}

	/**
	 * Lays out from 0, then, if the focused child ends at or past the bottom, lays out again
	 * shifted up by the overflow: with height 100 and the child at 90 with height 20, everything
	 * moves up by 10. The offset is computed afresh on each call.
	 */
	public final void scrollToFocused(){
		int h = getLayoutHeight();
		int ny = 0;
		layoutChildren(ny);
		Widget w = getFocusedChild();
		if (w != null){
			int y2;
			y2 = w.y + w.getLayoutHeight();
			if (w.y < 0) ny = w.y;
			if (y2 >= h) ny = h - y2;
			layoutChildren(ny);
		}
	}

	public final synchronized void addChildren(Vector children) {
        if (children == null) return;
        if (this.children == null) this.children = new Vector();
        int i = 0;
		int count = children.size();
		while (count > 0) {
			Widget child = (Widget) children.elementAt(i);
            this.children.addElement(child);
			child.parent = this;
			if (child.width == 0) child.width = width;
			child.resetCachedHeight();
			count--;
            i++;
		}
	}

    public final synchronized void removeChild(Widget w) {
        if (children == null) return;
        w.parent = null;
        children.removeElement(w);
    }

	public final synchronized void removeAllChildren() {
        if (children == null) return;
        int count = children.size();
        while (count > 0){
            count--;
            Widget w = (Widget)children.elementAt(count);
            w.parent = null;
        }
		children.removeAllElements();
	}

	/**
	 * Scans children last to first, takes the first focused one and descends into it; a focused
	 * child that is not topLevel, not visible or without a focused child of its own is returned
	 * itself.
	 */
	public final synchronized Widget getFocusedChild(){
        if (!topLevel || !visible) return null;
		if (children == null) return null;
        int count = children.size();
        if (count == 0) return null;
        count--;
        while (count >= 0) {
			Widget child = (Widget) children.elementAt(count);
			if (child.focused) {
                Widget ret = child.getFocusedChild();
                if (ret == null) return child;
                return ret;
            }
            count--;
		}
        return null;
	}

    /**
     * Returns null when nothing is focused, the old focus when no move is possible, and the newly
     * focused widget otherwise. It steps among the focused widget's own siblings, but from the
     * last one it wraps to this widget's first child.
     */
    public final Widget focusNext(Canvas canvas){
        Widget next = getFocusedChild();
        Widget start = next;
        if (next == null) return null;
        next = next.getNextSibling();
        if (next == start && children.size() > 0) next = (Widget)children.firstElement();
        if (next == null) return start;
        Widget result = start;
        while (next != start && (!next.topLevel || !next.visible)) {
            Widget following = next.getNextSibling();
            if (following == next) break;
            if (following == null) break;
            next = following;
        }

        // The loop can stop on a sibling that is hidden or not top-level. Focus stays where it was.
        if (!next.topLevel || !next.visible) {
            return result;
        }        

        next.focus();
        scrollToFocused();
        canvas.repaint();
        return next;
    }

	public final Widget focusPrevious(Canvas canvas){

        Widget next = getFocusedChild();
		Widget start = next;
        if (next == null) return null;
        next = next.getPreviousSibling();
        // From the first sibling it wraps to this widget's last child: with children [A, B, C] and
        // A focused, C is tried.
        if (next == start && children.size() > 0) next = (Widget)children.lastElement();
        if (next == null) return start;
		Widget result = start;
		while (next != start && (!next.topLevel || !next.visible)) {
			Widget preceding = next.getPreviousSibling();
			if (preceding == next) break;
			if (preceding == null) break;
			next = preceding;
		}

		if (!next.topLevel || !next.visible) return result;

		next.focus();
		scrollToFocused();
		canvas.repaint();
		return next;
	}

    /**
     * Children are tried before the widget itself, depth first, so the first visible widget
     * deepest in the tree wins; null only when the whole subtree is hidden.
     */
    public final Widget getFirstFocusable(){
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Widget w = (Widget) children.elementAt(i);
				w = w.getFirstFocusable();
				if (w != null) return w;
			}
		}
		if (this.visible) return this;
        return null;
    }

	/**
	 * Gets the object in the currently focused widget
	 * @return null if no focused widget, and the object otherwise
	 */
	public final Object getFocusedData() {
		Widget w = getFocusedChild();
        if (w == null) return w;
        return w.data;
	}

	public final Command getBackCommand() {
		if (backCommand != null) return backCommand;
		if (parent != null) return parent.getBackCommand();
		return null;
	}

	public final Widget getLastFocusable(){
		if (children != null) {
			for (int i = children.size() -1; i >= 0; i--) {
				Widget w = (Widget) children.elementAt(i);
				w = w.getLastFocusable();
				if (w != null) return w;
			}
		}
		if (this.visible) return this;
        return null;
    }

	public static boolean isSupported(){
		return true;
	}

	public final void setLabel(String label){
		this.label = FilterPanel.normalize(label);
	}

	public final void setMargin(int marginx, int marginy){
		this.marginX = marginx;
		this.marginY = marginy;
	}

    /**
     * Walks upward marking each unfocused ancestor focused and calling focusGained; at the first
     * ancestor already focused it unfocuses that ancestor's other children and stops. Called on a
     * widget that is already focused, it therefore unfocuses all of that widget's children.
     */
    public final void focus() {
		Widget child = null;
		Widget parent = this;
        if (!this.visible) return;
        while (parent != null) {
			if (!parent.focused) {
				if (!parent.focused){
					parent.focused = true;
					if (parent.focusListener != null) parent.focusListener.focusGained();
				}
				child = parent;
                parent = parent.parent;
                continue;
            }
			if (parent.children != null){
				for (int i = 0; i < parent.children.size(); i++) {
					Widget w = (Widget) parent.children.elementAt(i);
					if (w != child) w.unfocus();
				}
				return;
			}
			break;
		}
    }

    public final void unfocus() {
        // A widget that is not focused stops the walk, so its subtree is not visited.
        if (!focused) return;
		focused = false;
		if (focusListener != null) focusListener.focusLost();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Widget child = (Widget) children.elementAt(i);
				child.unfocus();
			}
		}
    }

	public final Widget getNextSibling(){
		Widget p = parent;
		if (p == null) return null;
		int n = p.children.indexOf(this);
		int count = p.children.size();
		n++;
		// The last child gets itself back, which focusNext uses as its signal to wrap; a widget
		// without a parent gets null.
		if (n >= count) return this;
        return (Widget)p.children.elementAt(n);
	}

	private Widget getPreviousSibling(){
        Widget p = parent;
		if (p == null) return null;
		int n = p.children.indexOf(this);
		int count = p.children.size();
		if (n <= 0) return this;
		n--;
        return (Widget)p.children.elementAt(n);
    }

    public final Command getSelectCommand(){
        // commandsEnabled false on this widget, or on any ancestor reached before a selectCommand
        // is found, ends the search with null.
        if (!commandsEnabled) return null;
        if (selectCommand != null) return selectCommand;
        if (parent != null) return parent.getSelectCommand();
        return null;
    }

	public void resetCachedHeight(){
		cachedHeight = height;
	}
}
