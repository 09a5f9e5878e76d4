/*
 * Opens the native door-opening screen on a JavaScript call from the web view. It builds a User
 * from the url, userno and pwd parameters and reads data.status. When status is 0 it also builds a
 * DoorKey from data.akey. It sends the status as an extra and the objects in a bundle. Any failure
 * shows a short toast instead.
 */
package org.zenrinor.moduleopendoor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.seltetec.openDoor.DoorKey;
import com.seltetec.openDoor.OpenDoorActivity;
import com.seltetec.openDoor.User;

import org.json.JSONObject;

public class ModuleOpenDoor extends UZModule {

    public ModuleOpenDoor(UZWebView webView) {
        super(webView);
    }

    // 由js调用：打开开门页面，传入用户信息；status为0时同时传入钥匙信息
    @UzJavascriptMethod
    public void jsmethod_openDoor(UZModuleContext moduleContext) {
        try {
            String url = moduleContext.optString("url");
            String userno = moduleContext.optString("userno");
            String pwd = moduleContext.optString("pwd");
            JSONObject data = moduleContext.optJSONObject("data");
            // getInt throws when status is absent or not numeric, so the call falls into the catch
            // and no screen opens.
            int status = data.getInt("status");
            User user = new User(userno, pwd, url);
            DoorKey doorKey = null;
            if (status == 0) {
                // Each getString throws if its field is missing, so a status-0 call needs all four
                // akey fields.
                JSONObject akey = data.getJSONObject("akey");
                String userId = akey.getString("userId");
                String keyName = akey.getString("keyName");
                String community = akey.getString("community");
                String keyId = akey.getString("keyId");
                doorKey = new DoorKey(userId,keyName,community,keyId);
            }
            Intent intent = new Intent(moduleContext.getContext(),OpenDoorActivity.class);
            intent.putExtra("status",status);
            Bundle bundle = new Bundle();
            bundle.putSerializable("user",user);
            // Only status 0 adds "key"; other statuses send the user alone.
            if (status == 0){
                bundle.putSerializable("key",doorKey);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("test","e");
            // Reached on any exception, such as missing fields.
            Toast.makeText(moduleContext.getContext(),"缺少必要信息,无法打开",Toast.LENGTH_SHORT).show();
        }
    }

}
