package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Maps string keys to random request codes and routes activity results back to the callback
 * registered under the key. Results that arrive while no callback is registered are kept and
 * handed over on the next registration of the key.
 **/
public abstract class ActivityResultRegistry {

    /**
     * Marker stored for a key whose launch has not been dispatched yet.
     */
    public static class PendingKey {
    }

    public Random random = new Random();

    /** Backing data structure for unique integer codes indexed by a unique String key. */
    public final Map<Integer, String> requestCodeToKey = new HashMap<>();

    public final Map<String, Integer> keyToRequestCode = new HashMap<>();

    public final Map<String, PendingKey> pendingLaunchers = new HashMap<>();

    /** Keys still waiting for a result; their request codes survive unregistering. */
    public ArrayList<String> registeredKeys = new ArrayList<>();

    /**
     * Callback and contract registered under each key.
     */
    public final transient Map<String, LaunchEntry<?>> callbacks = new HashMap<>();

    /**
     * Parsed results that arrived before a callback was registered; handed to the callback on
     * {@link #register(String, ResultContract, ResultCallback)}.
     */
    public final Map<String, Object> pendingResults = new HashMap<>();

    public static class LaunchEntry<O> {
        public final ResultCallback<O> callback;

        public final ResultContract<?, O> contract;

        public LaunchEntry(ResultCallback<O> callback, ResultContract<?, O> contract) {
            this.callback = callback;
            this.contract = contract;
        }
    }

    /** Raw results that arrived while no callback was registered for their key. */
    public final Bundle savedState = new Bundle();

    /**
     * Notify the ActivityResultRegistry that an activity has called its onActivityResult with
     * requestCode, does the following:
     * <p>
     * 1. Checks that there is a key registered for requestCode
     * 2. If so, kick off the pipeline to alert the callback of its result.
     *
     * @return {@code true} if a key is registered for the request code, {@code false} otherwise.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        String key = requestCodeToKey.get(requestCode);
        if (key == null) {
            return false;
        }
        // The key leaves registeredKeys before dispatch, so a later unregister can also drop its
        // request code.
        registeredKeys.remove(key);
        doDispatch(key, resultCode, data, (LaunchEntry) callbacks.get(key));
        return true;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void doDispatch(String key, int resultCode, Intent data,
            LaunchEntry launchEntry) {
        // With a callback, the result is parsed and delivered at once; otherwise the raw result is
        // saved under the key.
        if (launchEntry != null && launchEntry.callback != null) {
            launchEntry.callback.onResult(launchEntry.contract.parseResult(resultCode, data));
            return;
        }

        // Remove any of the pending calls if they exist
        pendingResults.remove(key);

        // Save any result to try again later
        savedState.putParcelable(key, new ActivityResult(resultCode, data));
    }

    public final <I, O> ResultLauncher<I> register(
            final String key,
            final ResultContract<I, O> contract,
            final ResultCallback<O> callback) {
        // Save the callback to be notified later
        Integer existing = keyToRequestCode.get(key);
        int requestCode;
        if (existing == null) {
            // Codes range from 0x10000 to Integer.MAX_VALUE: nextInt gives 0 to MAX_VALUE -
            // 0x10000, then 0x10000 is added.
            requestCode = this.random.nextInt(Integer.MAX_VALUE - 0xffff) + 0x10000;
            // Draws again until no other key uses the code.
            while (requestCodeToKey.containsKey(requestCode)) {
                requestCode = this.random.nextInt(Integer.MAX_VALUE - 0xffff) + 0x10000;
            }
            requestCodeToKey.put(requestCode, key);
            keyToRequestCode.put(key, requestCode);
        } else {
            // Registering a key again keeps its code, so a result for an earlier launch still
            // finds the key.
            requestCode = existing;
        }
        // Replaces any earlier callback and contract for this key.
        callbacks.put(key, new LaunchEntry<>(callback, contract));
        // Check if we have any pending results that need delivered
        if (pendingResults.containsKey(key)) {
            @SuppressWarnings("unchecked")
            final O parsedPendingResult = (O) pendingResults.get(key);
            pendingResults.remove(key);
            callback.onResult(parsedPendingResult);
        }
        final ActivityResult pendingActivityResult = savedState.getParcelable(key);
        if (pendingActivityResult != null) {
            savedState.remove(key);
            callback.onResult(contract.parseResult(pendingActivityResult.resultCode,
                    pendingActivityResult.data));
        }
        // The returned launcher's unregister removes everything held for this key.
        return new ResultLauncher<I>() {
            @Override
            public void unregister() {
                ActivityResultRegistry.this.unregister(key);
            }
        };
    }

    /**
     * Removes the callback and pending results of the key and, unless a result is still awaited,
     * its request code.
     * @param key the key to fully unregister for.
     */
    public final void unregister(String key) {
        // Clear any registered keys
        if (!registeredKeys.contains(key)) {
            // Runs only when the key is not awaiting a result, so a result still due can be routed
            // to a later registration.
            Integer requestCode = keyToRequestCode.remove(key);
            if (requestCode != null) {
                requestCodeToKey.remove(requestCode);
            }
        }
        // Clear any callbacks
        callbacks.remove(key);

        // Clear any pending results
        if (pendingResults.containsKey(key)) {
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + key + ": "
                    + pendingResults.get(key));
            pendingResults.remove(key);
        }
        // Clear any pending activity results
        if (savedState.containsKey(key)) {
            Log.w("ActivityResultRegistry", "Dropping pending result for request " + key + ": "
                    + savedState.getParcelable(key));
            savedState.remove(key);
        }

        // A pending launcher fails with a NullPointerException
        PendingKey pendingKey = pendingLaunchers.get(key);
        if (pendingKey != null) {
            throw null;
        }
    }

}
