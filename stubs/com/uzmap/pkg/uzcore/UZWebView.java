// Stand-in for the APICloud engine's page view (the host program, not rebuilt): it only holds
// the Context of the activity that shows the page.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
