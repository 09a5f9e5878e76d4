// Stand-in for the APICloud engine's JS call context: the parameter object that the page passed,
// and the Context of the page that called.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject params;
    private final Context context;

    public UZModuleContext(JSONObject params, Context context) {
        this.params = params;
        this.context = context;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public Context getContext() {
        return context;
    }
}
