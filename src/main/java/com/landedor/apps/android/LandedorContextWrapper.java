/*
 * Wraps a context so its resources use a font scale of 1.0 whatever the user's text-size setting;
 * a new configuration context is made only when the scale differs.
 */
package com.landedor.apps.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

public class LandedorContextWrapper extends ContextWrapper {

    private LandedorContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        Configuration overrideConfiguration = context.getResources().getConfiguration();
        if(overrideConfiguration.fontScale != 1.0f) {
            overrideConfiguration.fontScale = 1.0f;
            context = context.createConfigurationContext(overrideConfiguration);
        }
        return new LandedorContextWrapper(context);
    }

}
