/*
 * Robolectric tests drive MainActivity through its lifecycle with and without camera permission,
 * then through capture, reset and save. Each test builds the activity with arranca, which can
 * grant CAMERA first, and captura adds a click on the capture button. Saves go to a local
 * HttpServer started by sirve, whose handler stores the raw request body in recibido. guarda and
 * esperaRespuesta click save and pump the main looper until the progress dialog closes. reinicia
 * runs before each test and detieneServidor after, so the fixed port is free for the next test.
 */
package com.gallarel.cacedesarrollo.fotosproductos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer servidor;
    /**
     * Last request body, decoded as ISO-8859-1 so every byte maps to one char and the binary JPEG
     * part cannot break the string; null means no request reached the server.
     */
    private String recibido;

    @Before
    public void reinicia() {
        // The field is static on MainActivity, so without this reset its value would carry over
        // from one test to the next.
        MainActivity.vista_previa = false;
    }

    @After
    public void detieneServidor() {
        // Null when the test never called sirve; stop(0) closes at once without waiting for
        // exchanges.
        if (servidor != null) servidor.stop(0);
    }

    /**
     * The permission is granted on the application before the activity is built, and the
     * controller is returned uncreated so each test picks which lifecycle steps to run.
     */
    private ActivityController<MainActivity> arranca(boolean conPermiso) {
        if (conPermiso) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        return Robolectric.buildActivity(MainActivity.class);
    }

    @Test
    public void conPermisoMuestraLaVistaPreviaYLaRecuperaTrasPerderLaSuperficie() {
        ActivityController<MainActivity> controller = arranca(true).create();
        // Read right after create, before start and resume, so the assertSame below can prove that
        // resume kept this same camera.
        Camera camara = controller.get().camara;
        controller.start().postCreate(null).resume().visible();
        MainActivity activity = controller.get();
        // onResume no abre otra vez la cámara que abrió onCreate.
        assertSame(camara, activity.camara);
        Camera.Parameters parametros = camara.getParameters();
        assertEquals(90, shadowOf(camara).getDisplayOrientation());
        assertEquals(800, parametros.getPictureSize().width);
        assertEquals(600, parametros.getPictureSize().height);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parametros.getFocusMode());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, parametros.getFlashMode());
        assertTrue(shadowOf(camara).isPreviewing());
        SurfaceView superficie = activity.findViewById(R.id.surfaceCamara);
        int alto = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, superficie.getLayoutParams().width);
        // The surface takes the full width and 70% of the height, truncated by the cast: a height
        // of 800 px gives 560.
        assertEquals((int) (alto * 0.7), superficie.getLayoutParams().height);

        SurfaceHolder holder = superficie.getHolder();
        // Calls every registered callback as the system does when the surface is lost; the
        // activity must then release the camera and null its field.
        for (SurfaceHolder.Callback callback : shadowOf(superficie).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(camara).isReleased());
        assertNull(activity.camara);

        // A new Camera instance is opened here, so the preview check reads activity.camara again
        // rather than the old local.
        controller.pause().resume();
        assertTrue(shadowOf(activity.camara).isPreviewing());
    }

    @Test
    public void sinPermisoPideLaCamara() {
        // setup runs the whole lifecycle; without the grant no camera is opened and CAMERA is
        // requested instead.
        MainActivity activity = arranca(false).setup().get();
        assertNull(activity.camara);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * The assertions after this helper rely on the capture being finished by the time performClick
     * returns.
     */
    private MainActivity captura() {
        MainActivity activity = arranca(true).setup().get();
        activity.findViewById(R.id.btnCaptura).performClick();
        return activity;
    }

    @Test
    public void capturarGuardaYMuestraLaFoto() {
        MainActivity activity = captura();
        File foto = new File(activity.getFilesDir(), "producto.jpg");
        assertTrue(foto.length() > 0);
        ImageView imagen = activity.findViewById(R.id.imgCaptura);
        assertEquals(100, ((BitmapDrawable) imagen.getDrawable()).getBitmap().getWidth());
        // Capture stays disabled until a reset or a successful save.
        assertFalse(activity.findViewById(R.id.btnCaptura).isEnabled());
    }

    @Test
    public void reiniciarVuelveALaVistaPrevia() {
        MainActivity activity = captura();
        // Una cámara real detiene la vista previa al tomar la foto.
        activity.camara.stopPreview();
        activity.findViewById(R.id.btnReinicia).performClick();
        assertTrue(shadowOf(activity.camara).isPreviewing());
        ImageView imagen = activity.findViewById(R.id.imgCaptura);
        assertEquals(R.drawable.photo, shadowOf(imagen.getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.btnCaptura).isEnabled());

        // Sin cámara, reiniciar no falla.
        activity.surfaceDestroyed(null);
        // surfaceDestroyed left camara null, so this click must not throw.
        activity.findViewById(R.id.btnReinicia).performClick();
    }

    private void sirve(int estado, String respuesta) throws Exception {
        // Backlog 0 uses the system default; create throws if the port is still bound, which is
        // why detieneServidor stops it.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 9898), 0);
        servidor.createContext("/accesorios/guardarImagen.php", intercambio -> {
            recibido = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
            // The length is the exact byte count of the UTF-8 body.
            intercambio.sendResponseHeaders(estado, cuerpo.length);
            intercambio.getResponseBody().write(cuerpo);
            intercambio.close();
        });
        servidor.start();
    }

    /** Pulsa Guardar y espera a que la respuesta del servidor se atienda en el hilo principal. */
    private void guarda(MainActivity activity, String nombre) throws Exception {
        ((EditText) activity.findViewById(R.id.txtDescripcion)).setText(nombre);
        activity.findViewById(R.id.btnSave).performClick();
        esperaRespuesta(activity);
    }

    private void esperaRespuesta(MainActivity activity) throws Exception {
        // At most 500 rounds of 10 ms, about 5 s. The upload answers on another thread and posts
        // its result to the main looper, which idle() runs; the loop ends once progressDialog is
        // null or hidden, and on timeout it simply returns.
        for (int i = 0; i < 500 && activity.progressDialog != null && activity.progressDialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void guardarSubeLaFotoConSuNombre() throws Exception {
        sirve(200, "success");
        MainActivity activity = captura();
        guarda(activity, "Taza roja");
        assertTrue(recibido.contains("name=\"descripcion\""));
        // "Taza roja" arrives as "TAZA ROJA", so the description is uppercased before it is sent;
        // the value follows the blank line of its multipart part.
        assertTrue(recibido.contains("\r\n\r\nTAZA ROJA\r\n"));
        assertTrue(recibido.contains("name=\"tipo\""));
        assertTrue(recibido.contains("\r\n\r\nfotoNombrada\r\n"));
        assertTrue(recibido.contains("name=\"imagen\"; filename=\"producto.jpg\""));
        // JFIF is a marker inside JPEG data, showing the file bytes were sent.
        assertTrue(recibido.contains("JFIF"));
        // After success the form resets: text cleared, placeholder image, capture enabled, preview
        // running.
        assertEquals("", ((EditText) activity.findViewById(R.id.txtDescripcion)).getText().toString());
        ImageView imagen = activity.findViewById(R.id.imgCaptura);
        assertEquals(R.drawable.photo, shadowOf(imagen.getDrawable()).getCreatedFromResId());
        assertTrue(activity.findViewById(R.id.btnCaptura).isEnabled());
        assertTrue(shadowOf(activity.camara).isPreviewing());
        assertEquals("La fotografía ha sigo guardada correctamente", ShadowToast.getTextOfLatestToast());

        // La foto ya subida no se envía otra vez con otro nombre.
        recibido = null;
        // The photo was consumed by the first save, so this save must send nothing.
        guarda(activity, "Taza azul");
        assertNull(recibido);
        assertEquals("Debes tomar una foto a un artículo primero", ShadowToast.getTextOfLatestToast());

        // La superficie se destruye mientras la foto se sube.
        activity.findViewById(R.id.btnCaptura).performClick();
        ((EditText) activity.findViewById(R.id.txtDescripcion)).setText("Taza verde");
        activity.findViewById(R.id.btnSave).performClick();
        // The surface is destroyed while the upload is pending; the success toast still appears,
        // so handling the response must not need the camera.
        activity.surfaceDestroyed(null);
        esperaRespuesta(activity);
        assertEquals("La fotografía ha sigo guardada correctamente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otraRespuestaOUnErrorNoGuardan() throws Exception {
        sirve(200, "error");
        MainActivity activity = captura();
        guarda(activity, "Taza roja");
        // A 200 whose body is not "success" still clears the text but leaves capture disabled and
        // shows the failure toast.
        assertEquals("", ((EditText) activity.findViewById(R.id.txtDescripcion)).getText().toString());
        assertFalse(activity.findViewById(R.id.btnCaptura).isEnabled());
        assertEquals("La fotografía no se pudo guardar", ShadowToast.getTextOfLatestToast());

        servidor.stop(0);
        // A 500 status hides the dialog but keeps the typed name.
        sirve(500, "fallo");
        guarda(activity, "Taza azul");
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("Taza azul", ((EditText) activity.findViewById(R.id.txtDescripcion)).getText().toString());
    }

    @Test
    public void sinFotoOSinNombreNoSeEnvia() throws Exception {
        sirve(200, "success");
        MainActivity activity = arranca(true).setup().get();
        // No photo has been taken yet, so only the toast appears.
        guarda(activity, "Taza roja");
        assertEquals("Debes tomar una foto a un artículo primero", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnCaptura).performClick();
        // An empty name brings up an AlertDialog; recibido staying null shows neither case sent a
        // request.
        guarda(activity, "");
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(recibido);
    }
}
