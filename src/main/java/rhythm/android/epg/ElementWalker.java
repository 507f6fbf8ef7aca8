/*
 * Iterates depth-first over an Element tree, returning each element before its children, by
 * keeping a stack of Position entries. hasNext does the work of advancing: it descends into
 * unvisited children, drops finished entries and applies the includeElement and trimSubTree hooks.
 * It stops once the top of the stack holds an element not yet returned. next then marks that
 * element as returned. The constructor calls reset to start from the root.
 */
package rhythm.android.epg;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

public class ElementWalker implements Iterator<Element> {
    private final String LOGCLASS = "rhythm.android.epg.AbstractWalker";
    public static int MAX_DEPTH = 16;
    
    /**
     * An index of -1 means the element itself has not been returned yet; 0 and above is the
     * position of the next child to visit.
     */
    protected static class Position {
        public final Element element;
        public int index;
        public Position(Element e) {
            element = e;
            index = -1;
        }
    }
    protected final Element mRoot;
    protected final Stack<Position> mStack;
    public ElementWalker(Element root) {
        mRoot = root;
        mStack = new Stack<Position>();
        reset();
    }
    
    /**
     * Allow subclass to omit elements from the iterator output
     */
    protected boolean includeElement(Element e) {
        return true;
    }
    
    /**
     * Allow subclass to omit entire sub-trees.
     */
    protected boolean trimSubTree(Element e) {
        return false;
    }
    
    /**
     * Return current depth in the search tree.
     */
    protected final int getDepth() {
        return mStack.size();
    }
    
    // Iterator implementation
    public boolean hasNext() {
        while (!mStack.empty()) {
            final Position top = mStack.peek();
            // Element pending return: stop here so next() can hand it out.
            if (top.index == -1)
                return true;
            if (trimSubTree(top.element)) {
                mStack.pop();
                continue; //EARLY LOOP CONTINUE
            }
            final List<Element> elements = top.element.getElements();
            // Pushes the next child. If it is included, hasNext stops there so the child can be
            // returned. If it is excluded but not trimmed, its index is set to 0 so its own
            // children are visited without it. If it is trimmed, it is popped and the next sibling
            // is tried.
            while (top.index < elements.size()) {
                final Element element = elements.get(top.index);
                ++top.index;
                mStack.push(new Position(element));
                if (includeElement(element))
                    break;
                else if (!trimSubTree(element)) {
                    mStack.peek().index = 0;
                    break;
                }
                else
                    mStack.pop();
            }
            // For root A with a single leaf child B, after B is returned its index is 0 and equals
            // its child count, so it is popped. On the next pass A is exhausted and popped, and
            // hasNext returns false.
            final Position top2 = mStack.peek();
            if (top2.index >= top2.element.getElements().size())
                mStack.pop();
        }
        return false;
    }
    
    public final Element next() {
        if (!hasNext()) {
            Log.e(LOGCLASS, "next() called without any next element!");
            throw new NoSuchElementException("No element to return");
        }
        // Moves the top index from -1 to 0, marking the element as returned so the next hasNext
        // starts on its first child.
        mStack.peek().index++;
        return mStack.peek().element;
    }
    
    public final void remove() {
        throw new UnsupportedOperationException("Cannot remove index entry");
    }
    
    public final void reset() {
        mStack.removeAllElements();
        if (mRoot != null) {
            mStack.push(new Position(mRoot));
            // If our root node does not match the filter, move forward
            if (!includeElement(mRoot)) {
                mStack.peek().index = 0;
                hasNext();
            }
        }
        else
            Log.e(LOGCLASS, "Null root element");
    }
    
    public EpgEntity getRoot() {
        return mRoot;
    }
}
