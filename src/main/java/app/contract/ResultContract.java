/*
 * Base for launching an activity for a result: subclasses build the Intent and turn the returned
 * code and Intent into an object.
 */
package app.contract;

import di.provider.InstanceSource;

import android.content.Intent;

import android.content.Context;

public abstract class ResultContract {
    /**
     * Returns null unless a subclass overrides it.
     */
    public InstanceSource getSynchronousResult(Context context, Object input) {
        return null;
    }

    public abstract Intent createIntent(Context context, Object object);

    public abstract Object parseResult(int resultCode, Intent intent);
}
