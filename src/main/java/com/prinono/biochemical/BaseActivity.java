/*
 * Routes every screen that extends it through CustomContextWrapper.wrap before anything reads its
 * resources.
 */
package com.prinono.biochemical;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the app's screens. Like the ActivityGroup pages, each screen takes its context, resources
 * included, from CustomContextWrapper.wrap, so it shows the configured language.
 */
public class BaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so views and strings loaded later already come
        // from the wrapped context.
        super.attachBaseContext(CustomContextWrapper.wrap(newBase));
    }
}
