package accessibility.core;

import android.content.Context;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * A window's node tree as the accessibility service sees it, with the searches the watchers use.
 * Each search walks the whole tree from this node.
 */
public class NodeWrapper {
    private final Context context;
    private final AccessibilityNodeInfo node;

    public NodeWrapper(Context context, AccessibilityNodeInfo node) {
        this.context = context;
        this.node = node;
    }

    public Context getContext() {
        return context;
    }

    public boolean hasViewId(String viewIdResourceName) {
        return find(node, viewIdResourceName, "", null, false) != null;
    }

    /**
     * True when a button carries this view id.
     */
    public boolean hasButtonId(String viewIdResourceName) {
        return find(node, viewIdResourceName, "Button", null, false) != null;
    }

    /**
     * The first node whose text or description contains the text (ignoring case); with
     * exactMatch, only one whose whole text equals it. Null when there is none.
     */
    public NodeWrapper findNode(String text, boolean exactMatch) {
        AccessibilityNodeInfo found = find(node, null, null, text, exactMatch);
        return found == null ? null : new NodeWrapper(context, found);
    }

    public void recycle() {
        node.recycle();
    }

    private static AccessibilityNodeInfo find(AccessibilityNodeInfo current, String viewId, String classSuffix, String text, boolean exactMatch) {
        if (current == null) {
            return null;
        }
        boolean matches;
        if (viewId != null) {
            matches = viewId.equals(current.getViewIdResourceName())
                    && (classSuffix.isEmpty() || (current.getClassName() != null && current.getClassName().toString().endsWith(classSuffix)));
        } else {
            matches = textMatches(current.getText(), text, exactMatch) || textMatches(current.getContentDescription(), text, exactMatch);
        }
        if (matches) {
            return current;
        }
        for (int i = 0; i < current.getChildCount(); i++) {
            AccessibilityNodeInfo found = find(current.getChild(i), viewId, classSuffix, text, exactMatch);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean textMatches(CharSequence nodeText, String text, boolean exactMatch) {
        if (nodeText == null) {
            return false;
        }
        String value = nodeText.toString();
        return exactMatch ? value.equals(text) : value.toLowerCase().contains(text.toLowerCase());
    }
}
