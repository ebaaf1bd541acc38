/*
 * Runs one server call as an AsyncTask. onPreExecute may show a progress dialog. doInBackground
 * form-encodes the first parameter map, posts it and reads the whole reply as UTF-8 text.
 * onPostExecute closes the dialog and passes the text to the listener together with the caller's
 * id. A listener must be set before execute, because the reply is only delivered if one is present
 * when the task finishes.
 */
package com.yw.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.yw.acsh.mzzx.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call of a server method: the params are posted as an HTML form (UTF-8) to
 * serviceUrl + "/" + method, and the reply body, as text, goes to the listener on the main thread
 * with the id given here. A request that cannot connect only dismisses its dialog.
 */
public class ApiRequest extends AsyncTask<HashMap<String, Object>, Void, String> {

    /**
     * Receives the method name and the caller's id with the reply, so one listener can tell
     * several requests apart.
     */
    public interface ResponseListener {
        void onResponse(String method, int id, String result);
    }

    private Context context;
    private String serviceUrl;
    private int id;
    private String progressText;
    private String method;
    private boolean cancelable;
    private ProgressDialog progressDialog;
    private ResponseListener listener;

    public ApiRequest(Context context, int id, boolean showProgress, String method) {
        // Uses the shared service URL and a dialog that Back cannot cancel.
        this(context, id, showProgress, method, false);
    }

    /**
     * cancelable lets Back cancel the progress dialog.
     */
    public ApiRequest(Context context, int id, boolean showProgress, String method, boolean cancelable) {
        this(context, AppConfig.SERVICE_URL, id, showProgress, method);
        // Assigned after the chained constructors return, but still before execute, so
        // onPreExecute sees it when it builds the dialog.
        this.cancelable = cancelable;
    }

    /**
     * progressText null shows no dialog.
     */
    public ApiRequest(Context context, int id, String progressText, String method) {
        this.context = context;
        this.serviceUrl = AppConfig.SERVICE_URL;
        this.id = id;
        this.progressText = progressText;
        this.method = method;
    }

    public ApiRequest(Context context, String serviceUrl, int id, boolean showProgress, String method) {
        // showProgress true maps to the loading text; false maps to null, which means no dialog.
        this(context, id, showProgress ? context.getString(R.string.loading) : null, method);
        this.serviceUrl = serviceUrl;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Leaves progressDialog null, and onPostExecute checks for that before dismissing.
        if (progressText == null) return;
        // If creating or showing the dialog throws, the exception is only printed and the request
        // goes on without a dialog.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(progressText);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(HashMap<String, Object>... params) {
        try {
            StringBuilder form = new StringBuilder();
            // Only params[0] is read, in HashMap order. Values go through String.valueOf, so a
            // null value is sent as the text "null". For example, {a=1, b="x y"} becomes
            // "a=1&b=x+y".
            for (Map.Entry<String, Object> entry : params[0].entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");
            HttpURLConnection con = (HttpURLConnection) new URL(serviceUrl + "/" + method).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = con.getOutputStream();
            out.write(body);
            out.close();
            // A status of 400 or more reads the error stream, so an error body reaches the
            // listener as an ordinary result. The error stream can be null, and the loop checks
            // for that.
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while (in != null && (len = in.read(buffer)) != -1) {
                reply.write(buffer, 0, len);
            }
            con.disconnect();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (progressDialog != null) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null && listener != null) {
            listener.onResponse(method, id, result);
        }
    }
}
