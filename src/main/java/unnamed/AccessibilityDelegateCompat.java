/*
 * Adapts one shared platform View.AccessibilityDelegate. Each public method passes its host, event
 * or node straight to the matching method of DEFAULT_DELEGATE and returns that result. The
 * constructor builds a bridge object around an AccessibilityHolder, which pairs the shared
 * implementation with this instance.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilityDelegateCompat {
    /**
     * Empty implementation chain: DefaultAccessibilityImpl extends ApiAccessibilityImpl, which
     * extends BaseAccessibilityImpl, which implements AccessibilityImpl.
     */
    public static class ApiAccessibilityImpl extends BaseAccessibilityImpl {
    }

    public interface AccessibilityImpl {}

    public static class BaseAccessibilityImpl implements AccessibilityImpl {}

    public static class DefaultAccessibilityImpl extends ApiAccessibilityImpl {
    }

    public static final Object DEFAULT_DELEGATE = new View.AccessibilityDelegate();
    public static final AccessibilityImpl DEFAULT_DELEGATE_IMPL =
            new DefaultAccessibilityImpl();

    public final Object bridge;

    public AccessibilityDelegateCompat() {
        // The cast succeeds because DEFAULT_DELEGATE_IMPL is created as a
        // DefaultAccessibilityImpl, and every instance shares that one implementation object.
        this.bridge = new AccessibilityBridge(
                new AccessibilityHolder((DefaultAccessibilityImpl) DEFAULT_DELEGATE_IMPL, this));
    }

    public boolean populateAccessibilityEvent(View host, AccessibilityEvent event) {
        return ((View.AccessibilityDelegate)DEFAULT_DELEGATE)
                .dispatchPopulateAccessibilityEvent(host, event);
    }

    public void initializeAccessibilityEvent(View host, AccessibilityEvent event) {
        ((View.AccessibilityDelegate)DEFAULT_DELEGATE).onInitializeAccessibilityEvent(host, event);
    }

    /**
     * info.nodeInfo must hold an AccessibilityNodeInfo, or the cast throws ClassCastException.
     */
    public void initializeAccessibilityNodeInfo(View host, NodeInfoCompat info) {
        ((View.AccessibilityDelegate)DEFAULT_DELEGATE)
                .onInitializeAccessibilityNodeInfo(host, (AccessibilityNodeInfo) info.nodeInfo);
    }

    public boolean requestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return ((View.AccessibilityDelegate)DEFAULT_DELEGATE)
                .onRequestSendAccessibilityEvent(host, child, event);
    }

}
