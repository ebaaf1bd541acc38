/*
 * Shows one tracked device's details and four installation photos, lets the user edit and save the
 * details, and replaces any photo by camera or album, crop and upload. onCreate wires the views
 * and starts two server requests: the detail response fills the text views and edit fields and
 * stores the serial number, and the image response stores four URLs that imageHandler then loads.
 * A photo tap records the slot in photoIndex, then the flow runs showPhotoDialog,
 * checkPermissions, openCamera or openAlbum, onActivityResult, cropImage, onActivityResult again,
 * handleCroppedBitmap and uploadPhoto. photoPath and photoName are shared across these steps and
 * rewritten by openCamera and cropImage, so each step reads what the step before it left. Uploads
 * run on a background thread and report back through uploadHandler codes 16 to 19.
 */
package com.yw.acsh.mzzx.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yw.acsh.mzzx.R;
import com.yw.util.ApiRequest;
import com.yw.util.ImageLoadListener;
import com.yw.util.UserSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements OnClickListener{
    
    /**
     * The four image views are numbered 1 to 4 by photoIndex; view N pairs with photoNPath and
     * imageUrlN.
     */
    private ImageView photoView1,photoView2,photoView3,photoView4;
    /**
     * Slot, 1 to 4, chosen by the last photo tap; read again only after the crop result arrives,
     * to pick the view, the path field and the upload index.
     */
    private int photoIndex;
    /**
     * Local file that uploadPhoto sends for each slot; written first by saveSmallBitmap and then
     * by handleCroppedBitmap.
     */
    private String photo1Path,photo2Path,photo3Path,photo4Path;
    private ImageButton saveButton;
    /**
     * False shows the read-only text views; true shows the edit fields, and the next save tap
     * sends the update.
     */
    private boolean editMode;
    /**
     * Serial number from the detail response; uploadPhoto puts it in the upload URL and only
     * reports failure while it is empty.
     */
    private String deviceSn;
    private String imageUrl1,imageUrl2,imageUrl3,imageUrl4;
    /**
     * Directory and file name of the current capture or crop output; written by openCamera and
     * cropImage, saved across recreation in onSaveInstanceState, and read in onActivityResult and
     * handleCroppedBitmap.
     */
    String photoName;
    String photoPath;
    /**
     * Current progress dialog, or null; showProgress replaces it and dismissProgress clears it.
     */
    private Dialog progressDialog;

    /**
     * The image response only stores the URLs and posts an empty message; this handler then starts
     * loading each slot whose URL is not empty and leaves the other views unchanged. The message
     * content is ignored.
     */
    private Handler imageHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            
            if(!TextUtils.isEmpty(imageUrl1)){
                ImageLoader.getInstance().displayImage(imageUrl1, photoView1, new ImageLoadListener());
            }
            if(!TextUtils.isEmpty(imageUrl2)){
                ImageLoader.getInstance().displayImage(imageUrl2, photoView2, new ImageLoadListener());
            }
            if(!TextUtils.isEmpty(imageUrl3)){
                ImageLoader.getInstance().displayImage(imageUrl3, photoView3, new ImageLoadListener());
            }
            if(!TextUtils.isEmpty(imageUrl4)){
                ImageLoader.getInstance().displayImage(imageUrl4, photoView4, new ImageLoadListener());
            }

        }
    };
    
    /**
     * Codes sent by uploadPhoto's thread: 16 shows the progress dialog, 17 the success toast, 18
     * the failure toast, 19 dismisses the dialog. The handler is created with the activity, so
     * dialogs and toasts are handled on that thread, not on the upload thread.
     */
    private Handler uploadHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Exceptions are printed and swallowed, so a failure to show a dialog or toast does
            // not propagate out of the handler.
            try {
                super.handleMessage(msg);
                switch (msg.what) {
                case 16:
                    showProgress(getResources().getString(R.string.picture_updateing));
                    break;
                case 17:
                    Toast.makeText(DeviceInfo.this, getResources().getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                    break;
                case 18:
                    Toast.makeText(DeviceInfo.this, getResources().getString(R.string.update_error_again), Toast.LENGTH_SHORT).show();
                    break;
                case 19:
                    dismissProgress();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the capture location saved by onSaveInstanceState, since the activity can be
        // recreated while the camera or crop app is in front and onActivityResult still needs both
        // values.
        if (savedInstanceState != null) {
            photoName = savedInstanceState.getString("photoName");
            photoPath = savedInstanceState.getString("photoPath");
            Log.i("photoPath", "" + photoPath);
        }

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.deviceinfo);
        photoView1=(ImageView)findViewById(R.id.iv1);
        photoView2=(ImageView)findViewById(R.id.iv2);
        photoView3=(ImageView)findViewById(R.id.iv3);
        photoView4=(ImageView)findViewById(R.id.iv4);
        photoView1.setOnClickListener(this);
        photoView2.setOnClickListener(this);
        photoView3.setOnClickListener(this);
        photoView4.setOnClickListener(this);

        saveButton=(ImageButton)findViewById(R.id.button_save);
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Only user type 1 sees this block; the same type also selects UpdateDevice2 and sends
        // Desc when saving.
        if(UserSettings.getInstance(DeviceInfo.this).getUserType() == 1){
            findViewById(R.id.relativeLayout_i).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.relativeLayout_i).setVisibility(View.GONE);
        }
        
        saveButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // The first tap swaps each read-only text view for its edit field and turns the
                // button into a save icon; nothing is sent.
                if(!editMode){
                    findViewById(R.id.textView_devicecarno).setVisibility(View.GONE);
                    findViewById(R.id.textView_devicename).setVisibility(View.GONE);
                    findViewById(R.id.textView_devicephone).setVisibility(View.GONE);
                    findViewById(R.id.textView_devicecontact).setVisibility(View.GONE);
                    findViewById(R.id.textView_devicecontactphone).setVisibility(View.GONE);
                    findViewById(R.id.textView_desc).setVisibility(View.GONE);
                    
                    findViewById(R.id.editText_devicecarno).setVisibility(View.VISIBLE);
                    findViewById(R.id.editText_devicename).setVisibility(View.VISIBLE);
                    findViewById(R.id.editText_devicephone).setVisibility(View.VISIBLE);
                    findViewById(R.id.editText_devicecontact).setVisibility(View.VISIBLE);
                    findViewById(R.id.editText_devicecontactphone).setVisibility(View.VISIBLE);
                    findViewById(R.id.editText_desc).setVisibility(View.VISIBLE);
                    
                    editMode=true;
                    
                    saveButton.setImageResource(R.drawable.save);
                }else{
                    
                    ApiRequest request;
                    // In edit mode the tap sends the fields; the page stays in edit mode until the
                    // server answers with state 2005.
                    if(UserSettings.getInstance(DeviceInfo.this).getUserType() == 1){
                        request = new ApiRequest(DeviceInfo.this,1,getString(R.string.loading),"UpdateDevice2");
                    }else{
                        request = new ApiRequest(DeviceInfo.this,1,getString(R.string.loading),"UpdateDevice");
                    }
                                        
                    
                    // Values are trimmed; type 1 adds Desc, and other types never send it.
                    HashMap<String, Object> params = new HashMap<String, Object>();

                    params.put("DeviceID", UserSettings.getInstance(DeviceInfo.this).getSelectedDeviceId());
                    params.put("DeviceName", ((EditText)findViewById(R.id.editText_devicename)).getText().toString().trim());
                    params.put("CarNum", ((EditText)findViewById(R.id.editText_devicecarno)).getText().toString().trim());
                    params.put("PhoneNumbe", ((EditText)findViewById(R.id.editText_devicephone)).getText().toString().trim());
                    params.put("CarUserName", ((EditText)findViewById(R.id.editText_devicecontact)).getText().toString().trim());
                    params.put("CellPhone", ((EditText)findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
                    
                    if(UserSettings.getInstance(DeviceInfo.this).getUserType() == 1){
                        params.put("Desc",((EditText)findViewById(R.id.editText_desc)).getText().toString().trim());  
                    }
                 
                    request.setResponseListener(new ApiRequest.ResponseListener() {
                        
                        @Override
                        public void onResponse(String method, int id, String body) {

                            try {
                                JSONObject object = new JSONObject(body);
                                int state = object.getInt("state");
                                // 2003 shows carno_exists and keeps the fields editable; 2005
                                // copies each trimmed edit value into its text view, switches back
                                // to read-only and resets the button; any other state shows
                                // savefailed and stays in edit mode. A body that is not JSON or
                                // lacks state is only printed.
                                if(state == 2003){
                                    Toast.makeText(DeviceInfo.this, R.string.carno_exists, Toast.LENGTH_LONG).show();
                                }else if(state == 2005){
                                    ((TextView)findViewById(R.id.textView_devicecarno)).setText(((EditText)findViewById(R.id.editText_devicecarno)).getText().toString().trim());
                                    ((TextView)findViewById(R.id.textView_devicename)).setText(((EditText)findViewById(R.id.editText_devicename)).getText().toString().trim());
                                    ((TextView)findViewById(R.id.textView_devicephone)).setText(((EditText)findViewById(R.id.editText_devicephone)).getText().toString().trim());
                                    ((TextView)findViewById(R.id.textView_devicecontact)).setText(((EditText)findViewById(R.id.editText_devicecontact)).getText().toString().trim());
                                    ((TextView)findViewById(R.id.textView_devicecontactphone)).setText(((EditText)findViewById(R.id.editText_devicecontactphone)).getText().toString().trim());
                                    ((TextView)findViewById(R.id.textView_desc)).setText(((EditText)findViewById(R.id.editText_desc)).getText().toString().trim());
                                    
                                    
                                    findViewById(R.id.textView_devicecarno).setVisibility(View.VISIBLE);
                                    findViewById(R.id.textView_devicename).setVisibility(View.VISIBLE);
                                    findViewById(R.id.textView_devicephone).setVisibility(View.VISIBLE);
                                    findViewById(R.id.textView_devicecontact).setVisibility(View.VISIBLE);
                                    findViewById(R.id.textView_devicecontactphone).setVisibility(View.VISIBLE);
                                    findViewById(R.id.textView_desc).setVisibility(View.VISIBLE);
                                    
                                    
                                    findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
                                    findViewById(R.id.editText_devicename).setVisibility(View.GONE);
                                    findViewById(R.id.editText_devicephone).setVisibility(View.GONE);
                                    findViewById(R.id.editText_devicecontact).setVisibility(View.GONE);
                                    findViewById(R.id.editText_devicecontactphone).setVisibility(View.GONE);
                                    findViewById(R.id.editText_desc).setVisibility(View.GONE);
                                    
                                    Toast.makeText(DeviceInfo.this, R.string.saveSucess, Toast.LENGTH_LONG).show();
                                    
                                    saveButton.setImageResource(R.drawable.edit);
                                    editMode=false;
                                }else{
                                    Toast.makeText(DeviceInfo.this, R.string.savefailed, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    request.execute(params);
                    
                }
                
            }
        });
        
        // Edit fields start hidden so the page opens read-only, matching editMode false.
        findViewById(R.id.editText_devicecarno).setVisibility(View.GONE);
        findViewById(R.id.editText_devicename).setVisibility(View.GONE);
        findViewById(R.id.editText_devicephone).setVisibility(View.GONE);
        findViewById(R.id.editText_devicecontact).setVisibility(View.GONE);
        findViewById(R.id.editText_devicecontactphone).setVisibility(View.GONE);
        findViewById(R.id.editText_desc).setVisibility(View.GONE);
        
        // Two separate requests: the details, which also set deviceSn, and the photo URLs.
        loadDeviceDetail();
        loadDeviceImages();
        
    }
    
    /**
     * Requests GetDeviceDetail for the selected device and time zone. On state 0 it stores the
     * serial number and fills the text views and their matching edit fields; other states show
     * getdataerror.
     */
    private void loadDeviceDetail(){
        
        ApiRequest request = new ApiRequest(this,0,getString(R.string.loading),"GetDeviceDetail");
        
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
        params.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
        
        request.setResponseListener(new ApiRequest.ResponseListener() {
            
            @Override
            public void onResponse(String method, int id, String body) {
                try {
                    JSONObject object = new JSONObject(body);
                    int state = object.getInt("state");
                    if(state==0){
                        
                        // Uploads cannot succeed until this is set.
                        deviceSn=object.getString("sn");

                        ((TextView)findViewById(R.id.textView_devicename)).setText(object.getString("name"));
                        ((TextView)findViewById(R.id.textView_devicesn)).setText(object.getString("sn"));
                        ((TextView)findViewById(R.id.textView_deviceexpreid)).setText(object.getString("hireExpireTime"));
                        // iccid is optional and is skipped when absent. Every other key is read
                        // with getString, which throws JSONException on a missing key; the catch
                        // then leaves all later fields unset.
                        if(object.has("iccid")){
                            ((TextView)findViewById(R.id.textView_ICCID)).setText(object.getString("iccid"));
                        }
                        
                        ((TextView)findViewById(R.id.textView_devicecarno)).setText(object.getString("carNum"));
                        ((TextView)findViewById(R.id.textView_devicemodel)).setText(object.getString("type"));
                        ((TextView)findViewById(R.id.textView_devicephone)).setText(object.getString("phone"));
                        ((TextView)findViewById(R.id.textView_devicecontact)).setText(object.getString("userName"));
                        ((TextView)findViewById(R.id.textView_devicecontactphone)).setText(object.getString("cellPhone"));
                        
                        
                        ((EditText)findViewById(R.id.editText_devicename)).setText(object.getString("name"));
                        ((EditText)findViewById(R.id.editText_devicecarno)).setText(object.getString("carNum"));
                        ((EditText)findViewById(R.id.editText_devicephone)).setText(object.getString("phone"));
                        ((EditText)findViewById(R.id.editText_devicecontact)).setText(object.getString("userName"));
                        ((EditText)findViewById(R.id.editText_devicecontactphone)).setText(object.getString("cellPhone"));
                        
                        // desc fills both views only when present; when it is absent the edit
                        // field keeps its earlier text, which a later save by a type 1 user sends
                        // as Desc.
                        if(object.has("desc")){
                            ((TextView)findViewById(R.id.textView_desc)).setText(object.getString("desc"));
                            ((EditText)findViewById(R.id.editText_desc)).setText(object.getString("desc"));
                        }
                    }else{
                        Toast.makeText(DeviceInfo.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute(params);
        
    }
    
    /**
     * GetDeviceAnzhuangImg returns one URL per slot as img1 to img4; on state 0 the four fields
     * are stored and imageHandler loads them. No loading text is passed, and other states are
     * ignored without a message.
     */
    private void loadDeviceImages(){
        
        ApiRequest request = new ApiRequest(this,0,null,"GetDeviceAnzhuangImg");
        
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
        
        request.setResponseListener(new ApiRequest.ResponseListener() {
            
            @Override
            public void onResponse(String method, int id, String body) {
                try {
                    JSONObject object = new JSONObject(body);
                    int state = object.getInt("state");
                    if(state==0){
                        imageUrl1=object.getString("img1");
                        imageUrl2=object.getString("img2");
                        imageUrl3=object.getString("img3");
                        imageUrl4=object.getString("img4");
                        
                        // If any of the four keys is missing, getString throws before this message
                        // is sent, so no slot is loaded.
                        imageHandler.sendEmptyMessage(0);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        request.execute(params);
        
    }



    @Override
    public void onClick(View v) {
        // Each thumbnail records its slot before the source dialog opens; other ids are ignored.
        switch (v.getId()) {
        case R.id.iv1:
            photoIndex = 1;
            showPhotoDialog();
            break;
        case R.id.iv2:
            photoIndex = 2;
            showPhotoDialog();
            break;
        case R.id.iv3:
            photoIndex = 3;
            showPhotoDialog();
            break;
        case R.id.iv4:
            photoIndex = 4;
            showPhotoDialog();
            break;
        default:
            break;
        }
    }

    /**
     * The positive button is the camera (permission request code 1), the negative the album (code
     * 0); when permissions are missing the action resumes in onRequestPermissionsResult instead.
     */
    private void showPhotoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.vehicle_photos);
        builder.setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (checkPermissions(1)) {
                    openCamera();
                }
            }
        });
        builder.setNegativeButton(R.string.album, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (checkPermissions(0)) {
                    openAlbum();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Returns true without asking below Android 6.0, where permissions are granted at install.
     * Otherwise true only when camera, read and write storage are all granted; if not, it asks for
     * all three with the given code and returns false, so the caller waits for the result
     * callback.
     */
    private boolean checkPermissions(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, the camera permission, is checked. Code 1 resumes the camera, any
        // other code the album.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                openCamera();
            } else {
                openAlbum();
            }
        }
    }

    /**
     * Lets any app that serves image content pick a picture; the result comes back with request
     * code 2.
     */
    private void openAlbum() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 2);
    }

    /**
     * Creates a timestamped file under the app folder's take directory and asks the camera app to
     * write there with request code 1. The location stays in photoPath and photoName so
     * onActivityResult can find the file.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoPath = Environment.getExternalStorageDirectory() + "/" + UserSettings.appFolder + "/take/";
        // The pattern gives 14 digits plus .jpg, so two captures in the same second get the same
        // name.
        photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        File file = new File(photoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File pictureFile = new File(photoPath, photoName);
        Uri imgUri;
        // From KitKat on, the file is shared through a content URI from the FileProvider whose
        // authority is the package name plus ".fileprovider"; earlier versions pass a plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            imgUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pictureFile);
        } else {
            imgUri = Uri.fromFile(pictureFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Saves the pending capture or crop location so onCreate can restore it if the activity is
     * recreated before the result returns.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("photoName", photoName);
        outState.putString("photoPath", photoPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 camera, 2 album, 3 crop.
        switch (requestCode) {
        case 1: {
            if (resultCode == RESULT_OK) {
                // Rebuilds the URI of the file the camera wrote from the saved path and name, the
                // same way openCamera built it, and hands it to the crop.
                if (photoPath != null && photoName != null) {
                    File file = new File(photoPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File pictureFile = new File(photoPath, photoName);
                    Uri imgUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        imgUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", pictureFile);
                    } else {
                        imgUri = Uri.fromFile(pictureFile);
                    }
                    cropImage(imgUri);
                }
            }
            break;
        }
        case 2: {
            if (resultCode == RESULT_OK) {
                // The album returns the chosen image's URI in the result intent.
                Uri imgUri = data.getData();
                cropImage(imgUri);
            }
            break;
        }
        case 3: {
            // cropImage pointed photoPath and photoName at its output file, so this reads the
            // cropped JPEG from temp and decodes it; decodeStream returns null for unreadable
            // data, which handleCroppedBitmap drops.
            if (photoPath != null && photoName != null) {
                File file = new File(photoPath, photoName);
                Uri imgUri = Uri.fromFile(file);
                try {
                    InputStream in = getContentResolver().openInputStream(imgUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    handleCroppedBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        }
    }

    /**
     * Starts the crop action for a square 800 by 800 result, granting read access on KitKat and
     * later. It then points photoPath and photoName at a new temp file that the crop app writes
     * and that request code 3 reads. After this call the fields no longer hold the captured file's
     * location.
     */
    public void cropImage(Uri imgUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(imgUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 800);
        intent.putExtra("outputY", 800);
        // Set before startActivityForResult so onSaveInstanceState keeps the crop output location
        // if the activity is recreated.
        photoPath = Environment.getExternalStorageDirectory() + "/" + UserSettings.appFolder + "/temp/";
        photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        File file = new File(photoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath, photoName)));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 3);
    }

    /**
     * A null bitmap is dropped with no upload. saveSmallBitmap runs first and records the small
     * copy's path for the slot; the switch then replaces it with the crop output path, so
     * uploadPhoto sends the temp file.
     */
    private void handleCroppedBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            saveSmallBitmap(bitmap);
            switch (photoIndex) {
            case 1:
                photo1Path = photoPath + photoName;
                break;
            case 2:
                photo2Path = photoPath + photoName;
                break;
            case 3:
                photo3Path = photoPath + photoName;
                break;
            case 4:
                photo4Path = photoPath + photoName;
                break;
            }

            uploadPhoto(photoIndex);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to a timestamped file under small, replacing a
     * same-named file, and shows it in the slot's view. Its photoPath and photoName are locals
     * that hide the fields, so the crop location stays intact for handleCroppedBitmap.
     */
    public void saveSmallBitmap(Bitmap bitmap) {
        String photoPath = Environment.getExternalStorageDirectory().toString() + "/" + UserSettings.appFolder + "/small/";
        String photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
        File file = new File(photoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File pictureFile = new File(photoPath, photoName);
        if (pictureFile.exists()) {
            pictureFile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);

            // Write errors are only printed; the view below is still pointed at this path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        switch (photoIndex) {
        case 1:
            photo1Path = photoPath + photoName;
            // The URI is a bare path with no scheme, which ImageView loads as a file path.
            photoView1.setImageURI(Uri.parse(photoPath + photoName));
            break;
        case 2:
            photo2Path = photoPath + photoName;
            photoView2.setImageURI(Uri.parse(photoPath + photoName));
            break;
        case 3:
            photo3Path = photoPath + photoName;
            photoView3.setImageURI(Uri.parse(photoPath + photoName));
            break;
        case 4:
            photo4Path = photoPath + photoName;
            photoView4.setImageURI(Uri.parse(photoPath + photoName));
            break;
        }
    }

    /**
     * Runs on a new thread because Android rejects network calls on the main thread. Reads the
     * slot's path, posts 16, tries uploadFile up to three times, then posts 19 before 17 or 18 so
     * the dialog closes before the toast appears.
     */
    private void uploadPhoto(final int index) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "";
                    switch (index) {
                    case 1:
                        path = photo1Path;
                        break;
                    case 2:
                        path = photo2Path;
                        break;
                    case 3:
                        path = photo3Path;
                        break;
                    case 4:
                        path = photo4Path;
                        break;
                    }
                    if (!TextUtils.isEmpty(deviceSn)) {
                        // The slot index is sent as Img and as the upload file name; slot 2, for
                        // example, sends 2.jpg with Img=2.
                        String url = "http://www.tracker.example/Upload.aspx?ID=" + deviceSn + "&DevicePassDEVICE_PASSWORD&Img=" + index;
                        uploadHandler.sendEmptyMessage(16);
                        
                        boolean isSuccess = false;
                        int tryNum = 3;//尝试上传3次
                        // Example: a failure then a success leaves tryNum at 1 and isSuccess true,
                        // so the failure branch is skipped; three failures leave tryNum at 0.
                        while (isSuccess == false && tryNum > 0) {
                            isSuccess = uploadFile(null, "pic", new File(path), index + ".jpg", url);
                            tryNum--;
                        }
                        if (isSuccess == false && tryNum == 0) {
                            uploadHandler.sendEmptyMessage(19);
                            uploadHandler.sendEmptyMessage(18);
                            return;
                        }
                        
                    } else {
                        // Without the device's serial number nothing can be uploaded.
                        uploadHandler.sendEmptyMessage(18);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uploadHandler.sendEmptyMessage(19);
                uploadHandler.sendEmptyMessage(17);
            }
        }).start();
    }
    
    /**
     * Dismisses any dialog still showing before creating a new one, so progressDialog references
     * at most one.
     */
    private void showProgress(String text) {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = createProgressDialog(this, text);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds a non-cancelable dialog from the progressdialog layout, with its spinner animation
     * already started and the given text; the caller shows it.
     */
    public static Dialog createProgressDialog(Context mContext, String msg) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.progressdialog, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_view);
        ImageView img = (ImageView) view.findViewById(R.id.img);
        TextView mTextView = (TextView) view.findViewById(R.id.tipTextView);
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.progressdialog);
        img.startAnimation(anim);
        mTextView.setText(msg);
        Dialog dialog = new Dialog(mContext, R.style.loading_dialog);
        dialog.setCancelable(false);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        return dialog;
    }

    /**
     * Sends the file as a hand-built multipart/form-data POST: optional text parts from params,
     * one file part under fileParamName typed image/jpeg, then the closing delimiter. Returns true
     * only for HTTP 200; any exception, such as a missing file, returns false, which uploadPhoto
     * counts as a failed attempt.
     */
    public boolean uploadFile(Map<String, String> params, String fileParamName, File file, String fileNameForUpload, String target) {

        try {
            String filename = fileNameForUpload;
            // A blank or null upload name falls back to the file's own name.
            if (filename == null || filename.trim().equals(""))
                filename = file.getName();

            StringBuilder sb = new StringBuilder();
            if (params != null) {
                for (String key : params.keySet()) {
                    // Each part opens with two hyphens plus the boundary declared in the
                    // Content-Type header, which is why these lines have six hyphens and the
                    // header four.
                    sb.append("------WebKitFormBoundaryT1HoybnYeFOGFlBR\r\n");
                    sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                    sb.append("\r\n");
                    sb.append(params.get(key) + "\r\n");
                }
            }
            sb.append("------WebKitFormBoundaryT1HoybnYeFOGFlBR\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + fileParamName + "\"; filename=\"" + filename + "\"\r\n");
            sb.append("Content-Type: image/jpeg\r\n");
            sb.append("\r\n");

            byte[] headBinary = sb.toString().getBytes("UTF-8");
            // The leading CRLF ends the file bytes; the boundary followed by two hyphens marks the
            // last part.
            byte[] endBinary = "\r\n------WebKitFormBoundaryT1HoybnYeFOGFlBR--\r\n".getBytes("UTF-8");
            long lenBinary = file.length();

            URL url = new URL(target);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryT1HoybnYeFOGFlBR");
            // The length is computed up front from the three pieces; a 200-byte head, a
            // 50,000-byte file and the 46-byte tail give 50,246. The file is streamed afterwards,
            // so its size must not change while it is sent.
            con.setRequestProperty("Content-Length", String.valueOf(headBinary.length + lenBinary + endBinary.length));
            con.setDoOutput(true);

            OutputStream out = con.getOutputStream();
            FileInputStream ff = new FileInputStream(file);

            out.write(headBinary);
            int len;
            byte[] temp = new byte[1024];
            // Copies in 1024-byte chunks so the whole image is never held in memory.
            while ((len = ff.read(temp)) != -1) {
                out.write(temp, 0, len);
            }
            out.write(endBinary);

            // 关闭流
            ff.close();
            out.close();

            // Reading the response code completes the request and waits for the server's reply.
            int statusCode = con.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                return true;
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
