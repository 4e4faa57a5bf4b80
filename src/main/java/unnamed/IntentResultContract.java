package unnamed;

import android.content.Intent;

/**
 * A contract that returns the result code and data {@link Intent} wrapped in an
 * {@link ActivityResult}.
 */
public final class IntentResultContract extends ResultContract {

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        // The result code and intent are wrapped unchanged, including a null intent.
        return new ActivityResult(resultCode, intent);
    }
}
