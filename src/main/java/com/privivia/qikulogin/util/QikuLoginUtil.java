package com.privivia.qikulogin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class QikuLoginUtil {
    private static final String TAG = "QikuLoginUtil";

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    /**
     * @return "jp" on a Japanese device, else the device's language code
     */
    public static String getCurrentLanguage() {
        String language = Locale.getDefault().getLanguage();
        return "ja".equals(language) ? "jp" : language;
    }

    public static boolean isEmailFormat(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * An id for this device made from android.os.Build alone, so no permission is needed; the
     * same on every call on one device.
     */
    public static String getUniquePsuedoID() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT;
        String fingerprint = Build.FINGERPRINT + Build.ID + Build.TYPE;
        return new UUID(device.hashCode(), fingerprint.hashCode()).toString();
    }

    /**
     * The template drawable as a mutable bitmap with the guest's UID and recovery code drawn on it.
     */
    public static Bitmap drawTextToBitmap(Context context, int drawableId, String uid, String recoveryCode) {
        Bitmap template = BitmapFactory.decodeResource(context.getResources(), drawableId);
        Bitmap bitmap = template.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(bitmap.getHeight() / 8f);
        float x = bitmap.getWidth() / 10f;
        String uidLine = "UID: " + uid;
        String codeLine = "Recovery code: " + recoveryCode;
        // Scales the text down when the longer line is wider than the room between the margins.
        float widest = Math.max(paint.measureText(uidLine), paint.measureText(codeLine));
        float room = bitmap.getWidth() - 2 * x;
        if (widest > room) {
            paint.setTextSize(paint.getTextSize() * room / widest);
        }
        canvas.drawText(uidLine, x, bitmap.getHeight() * 0.4f, paint);
        canvas.drawText(codeLine, x, bitmap.getHeight() * 0.7f, paint);
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG to the public Pictures folder and hands it to the media scanner.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "qikulogin_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "saveImageToGallery", e);
            return;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
