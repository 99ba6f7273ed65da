/*
 * Shows a live camera preview, takes a photo, keeps it in private app storage as producto.jpg, and
 * uploads it with a product description. The camera is opened in onCreate or onResume and released
 * in surfaceDestroyed, and the surface callbacks restart the preview on the current holder. The
 * JPEG callback rotates the picture, shows it in the ImageView and writes the file that the save
 * button later reads by path. Capturing disables the capture button, and only the reset button or
 * an upload answered with "success" enables it again. The static vista_previa flag records whether
 * a preview was started.
 */
package com.gallarel.cacedesarrollo.fotosproductos;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback{

    Camera camara;
    /**
     * Static, so its value outlives this activity instance and is shared by every instance;
     * onCreate opens the camera only while it is false, and when it is still true the new
     * instance's null camara is opened by onResume instead.
     */
    public static boolean vista_previa =false;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult never checks it and only calls
     * super.
     */
    public final static  int MY_CAMERA_REQUEST_CODE=100;
    Bitmap fotoAEnviar;
    protected EditText inDescripcion;
    protected ImageView preview;
    protected Button btnGuardar, btnCapturar,btnReinicia;

    String descripcion,rutaImagen;
    SurfaceHolder holder;
    ProgressDialog progressDialog;
    SurfaceView surfaceView;

    Context context;
    SharedPreferences datoEstatico;
    SharedPreferences.Editor editor;

    Uri pathImage;

    /**
     * Required because the Activity methods checkSelfPermission and requestPermissions used below
     * exist from API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        inDescripcion = findViewById(R.id.txtDescripcion);
        btnGuardar = findViewById(R.id.btnSave);
        btnCapturar= findViewById(R.id.btnCaptura);
        btnReinicia=findViewById(R.id.btnReinicia);
        preview=findViewById(R.id.imgCaptura);

        context = this;

        btnGuardar.setOnClickListener(this);
        btnCapturar.setOnClickListener(this);
        btnReinicia.setOnClickListener(this);

        Display pantalla = getWindowManager().getDefaultDisplay();
        Point tamanio= new Point();
        pantalla.getSize(tamanio);

        getWindow().setFormat(PixelFormat.UNKNOWN);
        surfaceView = findViewById(R.id.surfaceCamara);

        // The preview takes the full screen width and 70% of its height, truncated to int; for
        // example, a 1080x1920 screen gives a 1080x1344 surface.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tamanio.x,(int)(tamanio.y*0.7));
        surfaceView.setLayoutParams(params);

        holder=surfaceView.getHolder();
        // Gives the surface buffer the same size as the view so the preview is not scaled to
        // another buffer size.
        holder.setFixedSize(tamanio.x, (int)(tamanio.y*(0.7)));
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        if(!vista_previa) {
            // Without the permission the camera is not opened here; after the user answers the
            // dialog, onResume runs with camara still null and opens it if access was granted.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        MY_CAMERA_REQUEST_CODE);
            }else {
                camara = Camera.open();
                if (camara!=null) {
                    // Rotates only the on-screen preview; the saved JPEG is rotated separately in
                    // myPictureCallback_JPG.
                    camara.setDisplayOrientation(90);
                    try {
                        camara.setPreviewDisplay(holder);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Camera.Parameters parameters= camara.getParameters();
                    List<Camera.Size> listaResoluciones=  parameters.getSupportedPictureSizes();

                    // Se usa la última resolución de la lista
                    Camera.Size resolucionImagen=null;
                    // Keeps whatever size the driver lists last, whether largest or smallest; for
                    // a list of 4000x3000 then 640x480 the picture size becomes 640x480.
                    for(Camera.Size resolucion: listaResoluciones){
                        resolucionImagen=resolucion;
                    }
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // This second call replaces the auto mode set on the line before, so
                    // continuous picture focus is what setParameters applies.
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    parameters.setPictureSize(resolucionImagen.width, resolucionImagen.height);
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    camara.setParameters(parameters);

                    // The flag set after this makes a later onCreate skip opening the camera and
                    // lets surfaceChanged restart this preview.
                    camara.startPreview();
                    vista_previa=true;
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Opens the camera on resume when permission is granted and onCreate or an earlier
            // resume has not opened it; surfaceDestroyed releases it.
            if (camara == null && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                camara = Camera.open();
                if (camara != null) {
                    camara.setDisplayOrientation(90);
                    camara.setPreviewDisplay(holder);
                    Camera.Parameters parameters= camara.getParameters();
                    List<Camera.Size> listaResoluciones=  parameters.getSupportedPictureSizes();

                    // Se usa la última resolución de la lista
                    Camera.Size resolucionImagen=null;
                    for(Camera.Size resolucion: listaResoluciones){
                        resolucionImagen=resolucion;
                    }

                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    parameters.setPictureSize(resolucionImagen.width, resolucionImagen.height);
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    camara.setParameters(parameters);
                    camara.startPreview();
                    vista_previa=true;
                }
            }

        }catch (IOException e){
            e.printStackTrace();
        }

    }



    /**
     * Does nothing; it and the raw callback are passed to takePicture only to fill its arguments,
     * and all the work happens in myPictureCallback_JPG.
     */
    Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback()  {

        @Override
        public void onShutter() {

        }
    };

    Camera.PictureCallback myPictureCallback_RAW = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }
    };

    /**
     * Receives the compressed capture, rotates it to match the 90-degree preview, shows it, and
     * overwrites producto.jpg, the file the save button uploads.
     */
    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(90);

            Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0,
                    data.length);

            // Rotating by 90 swaps the sides, so a 4000x3000 capture becomes a 3000x4000 bitmap;
            // the true flag filters while transforming.
            Bitmap correctBmp = Bitmap.createBitmap(bitmapPicture, 0, 0,
                    bitmapPicture.getWidth(), bitmapPicture.getHeight(),
                    rotationMatrix, true);

            preview.setImageBitmap(correctBmp);

            //Empezamos a trabajar con el array de bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The rotated bitmap is encoded again at quality 100, so the stored file is this new
            // JPEG, not the camera's bytes.
            correctBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteImagen = baos.toByteArray();
            try {
                // MODE_PRIVATE replaces any earlier producto.jpg in the app's files directory, the
                // same path the save button builds from getFilesDir().
                FileOutputStream fos =getApplicationContext().openFileOutput("producto.jpg", Context.MODE_PRIVATE);
                fos.write(byteImagen);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Removing a partly written file leaves a length of zero, so the save button
                // reports that no photo has been taken yet.
                getApplicationContext().deleteFile("producto.jpg");
            } catch (IOException e) {
                e.printStackTrace();
                getApplicationContext().deleteFile("producto.jpg");
            }
        }
    };




    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.btnCaptura:
                if(camara!=null) {
                    // takePicture stops the preview, and a second call before it finishes would
                    // fail, so capture stays disabled until reset or a successful upload.
                    btnCapturar.setEnabled(false);
                    camara.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
                }

                break;

            case R.id.btnReinicia:
                if(camara!=null) {
                    // Restarts the preview that takePicture stopped; producto.jpg is not deleted
                    // here, so save can still upload the last photo taken.
                    camara.startPreview();
                }
                preview.setImageDrawable(getResources().getDrawable(R.drawable.photo));
                btnCapturar.setEnabled(true);
                break;


                case R.id.btnSave:

                Toast.makeText(this,"La fotografía se está subiendo... por favor espere",Toast.LENGTH_LONG).show();
                    // File.length() returns 0 for a missing file, so one check covers both a
                    // missing file and an empty file.
                    File fotoCapturada=new File(context.getFilesDir().getPath()+"/producto.jpg");
                    long tamanio=0;
                    if(fotoCapturada.length()>0) {
                        // Integer division twice gives whole megabytes, rounded down; 3,500,000
                        // bytes gives 3417, then 3. The value is only printed.
                        tamanio = fotoCapturada.length()/1024;
                        tamanio=tamanio/1024;
                        System.out.println("Tamanio foto "+tamanio);

                        // A description of at least one character is required; whitespace alone
                        // passes this check.
                        if(inDescripcion.getText().toString().length()>0) {
                            progressDialog = new ProgressDialog(MainActivity.this);
                            progressDialog.setMax(100);
                            progressDialog.setMessage("La imagen se está subiendo, por favor espere un momento.");
                            progressDialog.setTitle("Cargando...");
                            RotateAnimation rotate = new RotateAnimation(0, 360.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            rotate.setDuration(2000);
                            rotate.setRepeatCount(Animation.INFINITE);

                            progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.load));

                            progressDialog.show();

                            BitmapFactory.decodeFile(fotoCapturada.getAbsolutePath());
                            RequestParams imageToUpload = new RequestParams();
                            try {
                                // Adds the file as a multipart part; if it cannot be found, the
                                // stack trace is printed and the request is still sent without the
                                // image.
                                imageToUpload.put("imagen", fotoCapturada);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // The server receives the description upper-cased; for example,
                            // "tornillo m6" is sent as "TORNILLO M6".
                            imageToUpload.put("descripcion", inDescripcion.getText().toString().toUpperCase());
                            imageToUpload.put("tipo", "fotoNombrada");

                            // In android-async-http the two ports are the defaults for URLs that
                            // name no port; this URL names its own.
                            AsyncHttpClient clientUpFile = new AsyncHttpClient(false, 8181, 8383);

                            clientUpFile.post("http://uploads.example:9898/accesorios/guardarImagen.php", imageToUpload, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                    System.out.println("statusCode " + statusCode);
                                    progressDialog.dismiss();
                                    try {
                                        // The whole body must equal "success" exactly, so a body
                                        // with a trailing newline or other whitespace takes the
                                        // failure branch.
                                        String ress = new String(responseBody, "UTF-8");
                                        // The description and preview image are cleared for every
                                        // successful HTTP reply, even when the server does not
                                        // answer "success".
                                        inDescripcion.setText("");

                                        preview.setImageDrawable(getResources().getDrawable(R.drawable.photo));
                                        // Only a body of exactly "success" deletes the sent photo,
                                        // re-enables capture and restarts the preview. Any other
                                        // answer leaves both stopped until the user presses reset.
                                        if (ress.equals("success")) {
                                            Toast.makeText(context, "La fotografía ha sigo guardada correctamente", Toast.LENGTH_LONG).show();
                                            fotoCapturada.delete();
                                            btnCapturar.setEnabled(true);
                                            if (camara != null) {
                                                camara.startPreview();
                                            }
                                        } else {
                                            Toast.makeText(context, "La fotografía no se pudo guardar", Toast.LENGTH_LONG).show();
                                        }
                                        System.out.println(ress + " respuesta");


                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // Only the dialog is closed; the description, the photo file
                                    // and the disabled capture button are kept, so pressing save
                                    // again resends the same photo.
                                    progressDialog.dismiss();
                                }
                            });

                        }else{
                            AlertDialog.Builder buildeDialog = new AlertDialog.Builder(this);
                            buildeDialog.setMessage("Debes de ingresar el nombre del producto.").setTitle
                                    ("Falta nombre")
                                    .setPositiveButton("Aceptar",null);

                            AlertDialog dialog = buildeDialog.create();
                            dialog.show();
                        }
                    }else{
                        Toast.makeText(this,"Debes tomar una foto a un artículo primero",Toast.LENGTH_LONG).show();
                    }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates an empty, uniquely named .jpg in the app's external Pictures directory and stores
     * its absolute path in rutaImagen before returning it.
     */
    private File creaArchivoDeImagen()throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        String nombreImagen = "IMG"+timeStamp+"_";
        File directorio=getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds generated characters between the "IMG<yyyyMMdd_HHmmss>_" prefix and
        // ".jpg", so two calls within the same second still get different files; it throws
        // IOException if the file cannot be created.
        File imagen=File.createTempFile(nombreImagen, ".jpg", directorio);
        rutaImagen=imagen.getAbsolutePath();
        return imagen;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {



    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            // When the flag shows a running preview, the preview is started and the flag cleared
            // before the block below binds the new holder and sets it again.
            if (vista_previa) {
                camara.startPreview();
                vista_previa=false;
            }


        if (camara!=null) {
                try {
                    // The preview is rebound to the current holder on every surface change,
                    // because the holder the camera was given may belong to a surface that has
                    // changed.
                    camara.setPreviewDisplay(holder);
                    camara.startPreview();
                    vista_previa=true;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    if (camara!=null) {
        camara.stopPreview();
        camara.release();
    }
    // Clearing both lets onResume reopen the camera, since it checks for a null camara, and lets a
    // later onCreate open it, since it checks the flag.
    camara=null;
    vista_previa = false;
    }
}
