/*
 * Replaces Robolectric's service intent check on ContextImpl, so the check runs only when the
 * application targets Lollipop (API 21) or later.
 */
package com.lorlemex.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's rule for service intents, as Android applies it: an implicit service intent is
 * refused only for an app that targets Lollipop or later, and only logged for an older target such
 * as this app's. Robolectric refuses it for every target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PreLollipopServiceIntents extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // The target comes from the running application's ApplicationInfo, so the decision follows
        // the loaded manifest; below 21 the intent passes without being checked here.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
