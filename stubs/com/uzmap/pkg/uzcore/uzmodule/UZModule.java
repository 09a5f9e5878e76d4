// Stand-in for the APICloud engine's module base class: a module lives on a page's UZWebView and
// starts activities from that page's Context.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public void startActivity(Intent intent) {
        webView.getContext().startActivity(intent);
    }
}
