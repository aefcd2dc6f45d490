/*
 * Saves images to the device gallery. pokerSaveToGallery decodes a local file and
 * pokerDownLoadAndSaveImage downloads and decodes a URL. Both hand the bitmap to pokerInsertImage,
 * which writes it into a folder on external storage and registers that path with MediaStore. Both
 * public savers first require read and write storage permissions; if either is missing, they
 * request them and return false, so the caller must try again once they are granted.
 */
package com.melsaro.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melsaro.PokerAppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class PokerImageSaver {

    private static String folderName = "New Spark Game";

    /**
     * Returns true only when both permissions are granted. Otherwise it requests both under
     * request code 1 and returns false without waiting; the answer goes to the activity's
     * onRequestPermissionsResult.
     */
    private static boolean pokerIsReadAndWriteStoragePermissionGranted(PokerAppActivity activity) {
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED | writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        return true;
    }
    public static boolean pokerSaveToGallery(PokerAppActivity activity, String path) {
        if (!pokerIsReadAndWriteStoragePermissionGranted(activity)) return false;
        try {
            FileInputStream fileStream = new FileInputStream(new File(path));
            Bitmap bitmap = BitmapFactory.decodeStream(fileStream);
            fileStream.close();
            // The title is the current milliseconds with no extension, so the file is written and
            // registered as JPEG. The method returns true when MediaStore returns a URI.
            return pokerInsertImage(activity.getContentResolver(), bitmap, Long.toString(System.currentTimeMillis()), "spark poker") != null;
        } catch (FileNotFoundException e) {
            Log.w("Texas Holdem", "file not found: " + path);
        } catch (Exception e) {
            Log.w("Texas Holdem", e.toString());
        }
        return false;
    }

    public static boolean pokerDownLoadAndSaveImage(PokerAppActivity activity, String url) {
        if (!pokerIsReadAndWriteStoragePermissionGranted(activity)) return false;
        try {
            // A null or empty URL skips straight to returning false.
            if (!TextUtils.isEmpty( url )) {
                URL theURL = new URL(url);
                InputStream resStream = theURL.openStream();
                Bitmap bitmap = BitmapFactory.decodeStream(resStream);
                resStream.close();
                String name = Long.toString(System.currentTimeMillis());
                // Keeps the extension from the URL path. A path ending in "/img/card.png" gives
                // the name "<millis>.png", which selects PNG encoding and MIME type. A path with
                // no dot keeps the bare timestamp and gets JPEG.
                String fileName = new File(theURL.getPath()).getName();
                if (fileName.indexOf(".") != -1) {
                    name = name + fileName.substring(fileName.lastIndexOf("."), fileName.length());
                }
                return pokerInsertImage(activity.getContentResolver(), bitmap, name, "newsparkgame") != null;
            }
        } catch (FileNotFoundException e) {
            Log.w("Texas Holdem", "file not found: " + url);
        } catch (Exception e) {
            Log.w("Texas Holdem", e.toString());
        }
        return false;
    }

    /**
     * Writes the bitmap to a file named title, then inserts a MediaStore row that points at that
     * file through DATA. It returns the new row's URI as text, or null when the file could not be
     * written. Only a lowercase ".png" ending selects PNG; every other name is treated as JPEG.
     */
    public static final String pokerInsertImage(ContentResolver cr, Bitmap source, String title, String description) {
        //save image to local and then use this path for file
        String filePath = pokerCreateDirectoryAndSaveFile(source, title);
        if (filePath != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
            values.put(MediaStore.Images.Media.DESCRIPTION, description);
            if (title.endsWith(".png")) {
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            } else {
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            }
            // Add the date meta data
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, which is why only
            // the first is divided by 1000.
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

            values.put(MediaStore.Images.Media.DATA, filePath);
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
        }
        return null;
    }

    // Saves the bitmap into the game folder on external storage and returns its path, or null when writing fails
    private static String pokerCreateDirectoryAndSaveFile(Bitmap imageToSave, String fileName) {
        File direct = new File(Environment.getExternalStorageDirectory() + File.separator + folderName);
        if (!direct.exists()) {
            // The mkdirs result is not checked. If the folder cannot be created, the
            // FileOutputStream below throws and the method returns null.
            direct.mkdirs();
        }
        File file = new File(direct, fileName);
        if (file.exists()) {
            // Any file with the same name is removed first. Names come from the millisecond clock,
            // so a clash needs two saves within the same millisecond.
            file.delete();
        }
        try (FileOutputStream outStream = new FileOutputStream(file)) {
            if (fileName.endsWith(".png")) {
                // PNG is lossless, so the quality value matters only for the JPEG branch.
                imageToSave.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } else {
                imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            }

            outStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
