/*
 * Stand-in for the Facebook SDK (a sign-in service): routes the Facebook app's activity result
 * to the callback registered for it.
 */
package com.facebook;

import android.content.Intent;

public final class CallbackManager {
    private ResultHandler mHandler;

    public interface ResultHandler {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static final class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setHandler(ResultHandler handler) {
        mHandler = handler;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mHandler != null && mHandler.onActivityResult(requestCode, resultCode, data);
    }
}
