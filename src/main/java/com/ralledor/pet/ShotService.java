/*
 * Captures one frame of the screen through a MediaProjection and saves it as a PNG in the gallery,
 * reporting the outcome by Toast. onCreate starts a private handler thread and makes the service
 * foreground. onStartCommand then turns the caller's consent result into a projection, arms a
 * five-second timeout and calls shoot, which mirrors the display into an ImageReader. The first
 * frame handled sets done, is passed to save, and then stopSelf is posted; onDestroy releases the
 * reader, virtual display, projection and thread. The image listener, the timeout and every toast
 * run on that one handler thread, so done is only read and written there.
 */
package com.ralledor.pet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 噜噜截图的后台服务：用 MediaProjection 抓一帧屏幕 → 压成 PNG 存进相册「噜噜桌宠」→ 用 Toast 告知结果。
 */
public class ShotService extends Service {
    private static final String CHANNEL_ID = "nova_pet_shot";
    private static final int NOTI_ID = 9922;

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader reader;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Becomes true once a frame has been taken or has failed. Later frame callbacks return at
     * once, and the timeout uses it to decide whether to show the timeout toast.
     */
    private boolean done = false;

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This looper thread receives the image callbacks, the timeout and the toasts, so pixel
        // copying and PNG encoding stay off the main thread.
        thread = new HandlerThread("lulu-shot");
        thread.start();
        handler = new Handler(thread.getLooper());
        startFg();
    }

    private void startFg() {
        // Below API 26 no channel is created and startForeground is never called, so the service
        // runs as a plain started service.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "噜噜截图", NotificationManager.IMPORTANCE_LOW);
            // Low importance with no sound keeps the notification quiet while the shot is taken.
            ch.setSound(null, null);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
            Notification n = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("噜噜截图")
                    .setContentText("正在拍一张…")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();
            // From API 29 the media projection foreground type is passed; newer Android versions
            // require it before getMediaProjection succeeds.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else
                startForeground(NOTI_ID, n);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing consent data cannot produce a projection, so the service stops
        // at once, and START_NOT_STICKY keeps it from being restarted without them.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // "code" and "data" carry the result code and Intent from the screen-capture consent; code
        // defaults to 0 when absent.
        int resultCode = intent.getIntExtra("code", 0);
        Intent data = intent.getParcelableExtra("data");
        if (data == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = mpm.getMediaProjection(resultCode, data);
        } catch (Exception e) {
            toast("截图失败：" + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }
        if (projection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 兜底超时：5 秒后收工，没拍到就提示一句
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!done) toast("截图超时了，再试一次？");
                stopSelf();
            }
        }, 5000);
        try {
            shoot();
        } catch (Exception e) {
            toast("截图失败：" + e.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void shoot() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        // Real metrics include the system bars, so the capture covers the whole physical screen.
        final int w = dm.widthPixels, h = dm.heightPixels, dpi = dm.densityDpi;
        // RGBA_8888 has the same byte order that copyPixelsFromBuffer expects for an ARGB_8888
        // bitmap; the reader can hold up to 3 images.
        reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 3);
        // Recent Android versions refuse createVirtualDisplay on a projection that has no
        // registered callback, so an empty one is registered first.
        projection.registerCallback(new MediaProjection.Callback() {}, handler);
        virtualDisplay = projection.createVirtualDisplay("lulu-shot", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader r) {
                if (done) return;
                Image img = null;
                try {
                    // Returns only the newest queued frame and drops older ones, or null when none
                    // is ready.
                    img = r.acquireLatestImage();
                    if (img == null) return;
                    Image.Plane[] planes = img.getPlanes();
                    if (planes.length == 0) return;
                    Image.Plane p = planes[0];
                    ByteBuffer buf = p.getBuffer();
                    int pixelStride = p.getPixelStride();
                    int rowStride = p.getRowStride();
                    // This is the padded row width in pixels, not the padding. Example: w = 1080,
                    // pixelStride 4, rowStride 4352 gives 1088, so the bitmap is built 1088 wide
                    // and cropped to 1080 below.
                    int rowPadding = rowStride / pixelStride;
                    // 先用带 padding 的宽度建一张 bitmap，宽度不一致时再裁到屏幕宽度
                    Bitmap raw = Bitmap.createBitmap(rowPadding, h, Bitmap.Config.ARGB_8888);
                    // The buffer includes the padding bytes of each row, so the bitmap width must
                    // match the stride for the rows to line up.
                    raw.copyPixelsFromBuffer(buf);
                    Bitmap bmp = (rowPadding == w) ? raw : Bitmap.createBitmap(raw, 0, 0, w, h);
                    // Set before save, so any later frame is ignored whether or not the save
                    // succeeds.
                    done = true;
                    save(bmp);
                } catch (Exception e) {
                    done = true;
                    toast("截图失败：" + e.getMessage());
                } finally {
                    // Closing the Image returns its buffer to the reader; otherwise the reader's
                    // three slots would fill up.
                    if (img != null) try { img.close(); } catch (Exception ignored) {}
                    // Posting places stopSelf behind any toast already queued by save or the catch
                    // block, so the message is shown first.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    });
                }
            }
        }, handler);
    }

    private void save(Bitmap bmp) {
        try {
            String name = "噜噜截图_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png";
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/噜噜桌宠");
                // IS_PENDING = 1 keeps the new entry hidden from other apps until the bytes are
                // written; it is cleared after the stream closes.
                cv.put(MediaStore.Images.Media.IS_PENDING, 1);
                ContentResolver cr = getContentResolver();
                Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("无法创建文件");
                try {
                    OutputStream os = cr.openOutputStream(uri);
                    try {
                        if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new Exception("图片没写进去");
                    } finally {
                        os.close();
                    }
                } catch (Exception e) {
                    // If writing fails, the pending row is deleted so no empty entry stays in the
                    // gallery, and the exception is rethrown so the outer catch shows the failure
                    // toast.
                    cr.delete(uri, null, null);
                    throw e;
                }
                cv.clear();
                cv.put(MediaStore.Images.Media.IS_PENDING, 0);
                cr.update(uri, cv, null, null);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "噜噜桌宠");
                if (!dir.exists()) {
                    if (!dir.mkdirs()) throw new Exception("无法创建目录");
                }
                File f = new File(dir, name);
                FileOutputStream fos = new FileOutputStream(f);
                try { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); } finally { fos.close(); }
                Uri uri = Uri.fromFile(f);
                // Before API 29 the file goes straight into the public Pictures folder, and this
                // broadcast asks the media scanner to index it so the gallery lists it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }
            toast("截图已存到相册「噜噜桌宠」📷");
        } catch (Exception e) {
            toast("保存失败：" + e.getMessage());
        }
    }

    private void toast(final String s) {
        // Posting to the handler thread gives the Toast a looper, so toast can be called from any
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShotService.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Each release is wrapped separately so one failure doesn't skip the rest. quitSafely
        // still runs messages that are already due, such as queued toasts, but drops the pending
        // delayed timeout.
        super.onDestroy();
        try {
            if (reader != null) reader.close();
        } catch (Exception ignored) {}
        try {
            if (virtualDisplay != null) virtualDisplay.release();
        } catch (Exception ignored) {}
        try {
            if (projection != null) projection.stop();
        } catch (Exception ignored) {}
        try {
            if (thread != null) thread.quitSafely();
        } catch (Exception ignored) {}
    }
}
