/*
 * Routes each View.AccessibilityDelegate callback either to the source object of the
 * ServiceWrapper held in target, or to the same method on k.c cast to View.AccessibilityDelegate.
 * Event population, event and node initialisation, and child send requests go to source. The other
 * calls first require source to be non-null and then use k.c. Every call casts target to
 * ServiceWrapper, so a target of any other type fails with ClassCastException on the first
 * callback it handles.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.Objects;

public final class AccessibilityBridge extends View.AccessibilityDelegate {
    /**
     * Only ever read through a ServiceWrapper cast, and its source must be set before
     * accessibility callbacks arrive.
     */
    public final AccessibilityCallbacks target;

    public AccessibilityBridge(AccessibilityCallbacks accessibilityCallbacks) {
        this.target = accessibilityCallbacks;
    }

    @Override // android.view.View.AccessibilityDelegate
    public final boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return ((ServiceWrapper) this.target).source.populateAccessibilityEvent(host, event);
    }

    @Override // android.view.View.AccessibilityDelegate
    public final AccessibilityNodeProvider getAccessibilityNodeProvider(View host) {
        NodeProviderCompat compat;
        boolean isAccessibilityNodeProvider;
        // Fails with NullPointerException when source is null, even though the provider itself
        // comes from k.c and source is not used further.
        Objects.requireNonNull(((ServiceWrapper) this.target).source);
        AccessibilityNodeProvider provider = ((View.AccessibilityDelegate) k.c).getAccessibilityNodeProvider(host);
        // A null provider leaves compat null and the method returns null; otherwise the provider
        // is wrapped in NodeProviderCompat and read back from its provider field.
        if (provider != null) {
            compat = new NodeProviderCompat(provider);
        } else {
            compat = null;
        }
        if (compat != null) {
            isAccessibilityNodeProvider = true;
        } else {
            isAccessibilityNodeProvider = false;
        }
        if (isAccessibilityNodeProvider) {
            return (AccessibilityNodeProvider) compat.provider;
        }
        return null;
    }

    @Override // android.view.View.AccessibilityDelegate
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        ((ServiceWrapper) this.target).source.initializeAccessibilityEvent(host, event);
    }

    /**
     * Wraps the platform node info in NodeInfoCompat so that source fills it through that wrapper.
     */
    @Override // android.view.View.AccessibilityDelegate
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        ((ServiceWrapper) this.target).source.initializeAccessibilityNodeInfo(host, new NodeInfoCompat(info));
    }

    /**
     * Requires a non-null source, then lets k.c populate the event; unlike
     * dispatchPopulateAccessibilityEvent, source itself is not asked.
     */
    @Override // android.view.View.AccessibilityDelegate
    public final void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        Objects.requireNonNull(((ServiceWrapper) this.target).source);
        ((View.AccessibilityDelegate) k.c).onPopulateAccessibilityEvent(host, event);
    }

    @Override // android.view.View.AccessibilityDelegate
    public final boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return ((ServiceWrapper) this.target).source.requestSendAccessibilityEvent(host, child, event);
    }

    @Override // android.view.View.AccessibilityDelegate
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        Objects.requireNonNull(((ServiceWrapper) this.target).source);
        return ((View.AccessibilityDelegate) k.c).performAccessibilityAction(host, action, args);
    }

    @Override // android.view.View.AccessibilityDelegate
    public final void sendAccessibilityEvent(View host, int eventType) {
        Objects.requireNonNull(((ServiceWrapper) this.target).source);
        ((View.AccessibilityDelegate) k.c).sendAccessibilityEvent(host, eventType);
    }

    @Override // android.view.View.AccessibilityDelegate
    public final void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
        Objects.requireNonNull(((ServiceWrapper) this.target).source);
        ((View.AccessibilityDelegate) k.c).sendAccessibilityEventUnchecked(host, event);
    }
}
