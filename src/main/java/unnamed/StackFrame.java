package unnamed;

import java.util.ArrayList;

/**
 * One open element on a parse stack; values parsed inside it are collected as its children.
 */
public final class StackFrame {
    public final ArrayList children = new ArrayList();
}
