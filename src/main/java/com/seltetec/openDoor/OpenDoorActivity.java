/*
 * Screen that opens a door over Bluetooth and then records the opening on the server. onCreate
 * rejects blocked states from the "status" extra and a missing key, then registers this activity
 * with the SDK agent as its action listener. A tap on the fingerprint area starts the scan
 * animation, vibration and the SDK's openDoor, and the SDK answers through onError or onComplete.
 * onComplete starts an AsyncTask that calls OpenDoorAPI.recordAdd. Its result comes back through
 * upDate, which shows the success dialog or routes to onError.
 */
package com.seltetec.openDoor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apicloud.A6984077859186.R;
import com.hzblzx.miaodou.sdk.MiaodouKeyAgent;
import com.hzblzx.miaodou.sdk.core.bluetooth.MDActionListener;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class OpenDoorActivity extends Activity implements MDActionListener, OnOpenDoorDataUpdate {
    private LinearLayout ll_fingerprint;
    private SimpleDateFormat simpleDateFormat;

    private DoorKey doorKey;
    private View v_scanner;
    private Vibrator vibrator;
    private Dialog successDialog;
    private Dialog failDialog;
    private User user;
    /**
     * Access state from the launching Intent. 1, 2 and 3 each close the screen with a message, -1
     * means the extra was missing, and any other value proceeds.
     */
    private int status = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = this.getIntent().getIntExtra("status", -1);
        Log.e("status", status + "");
        if(status == 1){
            Toast.makeText(this, "帐号已被锁定,请联系HR", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        } else if(status == 2){
            Toast.makeText(this, "企业尚未开通门禁功能", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        } else if(status == 3){
            Toast.makeText(this, "门禁功能已被锁定,请联系示例科技工作人员", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        // Reached only for status values other than 1, 2 and 3. The key must be present and status
        // must have been supplied, or the screen closes before any SDK setup.
        Bundle bundle = this.getIntent().getExtras();
        doorKey = (DoorKey) bundle.getSerializable("key");
        if(doorKey == null || status == -1){
            Toast.makeText(this, "钥匙信息不正确", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        // The user is not null-checked here; it is later handed to the record screen and to the
        // upload task.
        user = (User) bundle.getSerializable("user");
        initOpenDoorSdk();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        initView();
        simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
    }

    @Override
    protected void onDestroy() {
        // vibrator is null when onCreate returned early, hence the check; the agent is
        // unregistered either way.
        super.onDestroy();
        MiaodouKeyAgent.unregisterMiaodouAgent();
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Initialisation comes first, and setting this activity as listener is what routes onError and
     * onComplete here.
     */
    private void initOpenDoorSdk() {
        MiaodouKeyAgent.init(this);
        MiaodouKeyAgent.registerBluetooth(this);
        MiaodouKeyAgent.setMDActionListener(this);
    }

    private void initView() {
        setContentView(R.layout.layout_opendoor);
        Button back = (Button) findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Opens the record list, passing the same User under "user".
        Button btn_list = (Button) findViewById(R.id.btn_list);
        btn_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OpenDoorActivity.this, OpenDoorRecordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        ll_fingerprint = (LinearLayout) findViewById(R.id.ll_fingerprint);
        v_scanner = findViewById(R.id.v_scanner);
        ll_fingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored while an attempt is running. The flag is cleared only by
                // stopMove, which runs on error, on success, or when startMove throws.
                if (isStartOpenDoor == false) {
                    try{
                        startMove();
                    } catch (Exception e) {
                        stopMove();
                        Toast.makeText(OpenDoorActivity.this, "钥匙信息有误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Built once here and reused for every failure reported through onError.
        failDialog = getFailDialog();
    }

    /**
     * True from startMove until stopMove; guards against starting a second open attempt.
     */
    private boolean isStartOpenDoor = false;

    private void startMove() {
        isStartOpenDoor = true;

        v_scanner.clearAnimation();
        // Pattern {200, 200} with repeat index 1: after a 200 ms pause, vibration repeats from the
        // second entry. It keeps going until cancel() runs in stopMove or onDestroy.
        vibrator.vibrate(new long[]{200, 200}, 1);
        // Slides the scanner bar from the top of the fingerprint area to its bottom edge and back.
        // E.g. a 300 px area and a 20 px bar give 280 px of travel, one second each way, repeating
        // without end.
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, ll_fingerprint.getHeight() - v_scanner.getHeight());
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        v_scanner.startAnimation(animation);
        // The result arrives asynchronously through onError or onComplete.
        MiaodouKeyAgent.openDoor(this, doorKey.getUserId(), doorKey.getKeyName(), doorKey.getCommunity(), doorKey.getKeyId());
    }

    private void stopMove() {
        isStartOpenDoor = false;
        v_scanner.clearAnimation();
        vibrator.cancel();
    }

    /**
     * No action is taken on key discovery or on scanning progress.
     */
    @Override
    public void findAvaliableKey(MDVirtualKey mdVirtualKey) {

    }

    @Override
    public void scaningDevices() {

    }

    /**
     * Also reached from onComplete and upDate with code and detail set to 0; both values are
     * ignored here.
     */
    @Override
    public void onError(int code, int detail) {
        Log.e("test","onError");
        stopMove();
        failDialog.show();
    }

    @Override
    public void onComplete(int code, MDVirtualKey mdVirtualKey) {
        Log.e("test","onComplete");
        try {
            // Seconds from the device clock, not from the SDK result. E.g. 12345678 ms becomes
            // 12345 s, and upDate multiplies back to 12345000 ms, so the dialog shows whole
            // seconds.
            long openDoorTime = System.currentTimeMillis() / 1000;
            // Passing this as listener makes upDate receive the upload result on the main thread.
            new UploadOpendoorTimeAsyncTask(user, openDoorTime,this).execute();
        } catch (Exception e1) {
            // If the task cannot be started, the attempt is treated as a failed opening.
            onError(0, 0);
        }        
     }

    /**
     * 开门记录上传完成
     * @param isUpdate 上传是否成功
     * @param openDoorTime 本次开门时间戳
     */
    @Override
    public void upDate(boolean isUpdate, long openDoorTime) {
        // Success clears the scanning state and builds a fresh dialog each time, showing the
        // opening time formatted as yyyy.MM.dd HH:mm:ss.
        if (isUpdate) {
            stopMove();
            successDialog = getOkDialog(simpleDateFormat.format(new Date(openDoorTime * 1000)));
            successDialog.show();
        } else {
            // A failed upload is shown as a failed opening plus a server-connection toast, even
            // though the Bluetooth step completed.
            onError(0, 0);
            Toast.makeText(this, "无法连接到服务器", Toast.LENGTH_SHORT).show();
        }
    }

    //开门失败提示Dialog
    private Dialog getFailDialog() {
        final Dialog dialog = new Dialog(this, R.style.my_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_failed, null);
        dialog.setContentView(view);
        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Touches outside the dialog don't close it; its button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    //开门成功显示Dialog
    private Dialog getOkDialog(String nowTime) {
        final Dialog dialog = new Dialog(this, R.style.my_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_success, null);
        TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
        tv_time.setText(nowTime);
        dialog.setContentView(view);
        Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Same dismissal rules as the failure dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * 用于上传开门记录的异步线程
     */
    private class UploadOpendoorTimeAsyncTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Seconds value passed unchanged to recordAdd and back to the listener.
         */
        private long openDoorTime;
        private OnOpenDoorDataUpdate listener;
        private User user;

        /**
         * @param user 用户信息
         * @param openDoorTime 本次开门时间戳
         * @param listener 上传结果回调
         */
        public UploadOpendoorTimeAsyncTask(User user, long openDoorTime, OnOpenDoorDataUpdate listener) {
            this.user = user;
            this.openDoorTime = openDoorTime;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // When the task is cancelled before starting, no request is made and null is returned.
            if (!isCancelled()) {
                OpenDoorAPI openDoorAPI = new OpenDoorAPI(user);
                OpenDoorAPI.ReturnObject ro = openDoorAPI.recordAdd(openDoorTime);
                int networkStatus = ro.getStatus();
                int responseStatus = -1;
                // Returns 0 only for an HTTP 200 whose first line is JSON with an integer "error"
                // equal to 0. E.g. {"error":0} gives 0 and {"error":5} gives -1, and unparsable
                // text or a missing field also gives -1.
                if (networkStatus == OpenDoorAPI.ReturnObject.OK) {
                    String data = (String) ro.getObject();
                    try {
                        JSONObject json = new JSONObject(data);
                        responseStatus = json.getInt("error");
                        if(responseStatus==0){
                            return 0;
                        }else{
                            return -1;
                        }
                    } catch (Exception e) {
                       return -1;
                    }
                } else if (networkStatus == OpenDoorAPI.ReturnObject.IO_ERROR) {
                    return -1;
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // Maps the code to a boolean: only 0 counts as uploaded.
            listener.upDate((status==0), openDoorTime);
        }

    }
}
