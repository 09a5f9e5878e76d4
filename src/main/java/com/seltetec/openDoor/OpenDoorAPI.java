/*
 * Sends door-opening records to an HTTP server and reads them back, using plain GET requests. Each
 * call builds a query from fixed account values plus the userno and pwd taken from User at
 * construction, and appends a hashed token. The first line of the reply is wrapped in a
 * ReturnObject. These calls block on the network, and the door screen runs recordAdd from a
 * background task.
 */
package com.seltetec.openDoor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OpenDoorAPI {

    /**
     * Milliseconds, applied separately to connecting and to reading, so one call can wait about
     * twelve seconds before failing.
     */
    private static int time_out = 6000;
    /**
     * Base address taken from User. Endpoint names are appended to it directly, so it must already
     * end with whatever separator the server expects before "recordAdd" or "selRecord".
     */
    private String url = null;

    private final String account;
    private final String pawd;
    private String pwd;
    private String userno;

    /**
     * Copies url, pwd and userno from the given user once, so later changes to that User are not
     * seen by this instance.
     */
    public OpenDoorAPI(User user) {
        url = user.geturl();
        account= "YOUR_ACCOUNT";
        pawd = "YOUR_PASSWORD";
        pwd = user.getpwd();
        userno =user.getuserno();
    }

    /**
     * Reports one door opening at openDoorTime, given in the seconds the door screen passes.
     * Returns OK with the first response line when the status is HTTP 200 and a first line exists,
     * and IO_ERROR with null otherwise. Failures are returned, never thrown.
     */
    public ReturnObject recordAdd(long openDoorTime) {
        HttpURLConnection connection = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("?account="+account);
            sb.append("&pawd="+pawd);
            sb.append("&userno="+userno);
            sb.append("&pwd="+pwd);
            sb.append("&time="+openDoorTime);
            // The token covers userno, pwd and the time as one concatenated string; e.g. userno
            // "7", pwd "ab" and time 100 hash the text "7ab100".
            sb.append("&token="+MD5Util.getMD5String2(userno +pwd+openDoorTime ));
            URL requestUrl = new URL(url + "recordAdd"+sb.toString());
            // the query carries credentials, so only the endpoint is logged
            Log.e("test",url + "recordAdd");
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setConnectTimeout(time_out);
            connection.setReadTimeout(time_out);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Any status other than 200, redirects included, is reported as IO_ERROR without
            // reading the body.
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String rst = reader.readLine();
                if(rst != null ){
                    return new ReturnObject(ReturnObject.OK, rst);
                }else{
                    return new ReturnObject(ReturnObject.IO_ERROR, null);
                }
            }else{
                return new ReturnObject(ReturnObject.IO_ERROR, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ReturnObject(ReturnObject.IO_ERROR, null);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
    
    /**
     * Fetches the user's door records through the "selRecord" endpoint, with the same result rules
     * as recordAdd.
     */
    public ReturnObject getOpenDoorData() {
        HttpURLConnection connection = null;
        StringBuffer sb = new StringBuffer();
        sb.append("?account="+account);
        sb.append("&pawd="+pawd);
        sb.append("&userno="+userno);
        sb.append("&pwd="+pwd);
        // Unlike recordAdd there is no time parameter, so the token is built from userno and pwd
        // alone.
        sb.append("&token="+MD5Util.getMD5String2(userno +pwd));
        try {
            URL requestUrl = new URL(url + "selRecord"+sb.toString());
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setConnectTimeout(time_out);
            connection.setReadTimeout(time_out);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String rst = reader.readLine();
                if(rst != null ){
                    return new ReturnObject(ReturnObject.OK, rst);
                }else{
                    return new ReturnObject(ReturnObject.IO_ERROR, null);
                }
            }else{
                return new ReturnObject(ReturnObject.IO_ERROR, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ReturnObject(ReturnObject.IO_ERROR, null);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Inner non-static class, so each instance belongs to an OpenDoorAPI instance. In the shown
     * calls, status is OK with the raw reply line as object, or IO_ERROR with null.
     */
    public class ReturnObject {

        public static final int OK = 0;
        public static final int IO_ERROR = -1;

        private int status;
        private Object object;

        public ReturnObject(int status, Object object) {
            this.status = status;
            this.object = object;
        }

        public Object getObject() {
            return object;
        }

        public int getStatus() {
            return status;
        }
    }

}
