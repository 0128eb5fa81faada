package pluginbinding;

import android.app.Activity;
import android.os.Bundle;

import mc.m_2;
import mc.n_2;
import mc.p_2;

public interface ActivityBinding {

    Activity getActivity();

    /**
     * Typed as Object, so callers must cast the returned lifecycle themselves.
     */
    Object getLifecycle();

    void addActivityResultListener(p_2 listener);

    void addOnNewIntentListener(m_2 listener);

    void addRequestPermissionsResultListener(n_2 listener);

    void removeActivityResultListener(p_2 listener);

    void removeOnNewIntentListener(m_2 listener);

    /**
     * Callbacks for saving state into a Bundle and restoring from it.
     */
    interface StateListener {
        void onRestoreInstanceState(Bundle bundle);

        void onSaveInstanceState(Bundle bundle);
    }
}
