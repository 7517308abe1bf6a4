// Stand-in for the Album 1.x image picker (com.yanzhenjie:album): its builders start the system
// picker and camera, or the preview (GalleryActivity), for a result, and parseResult turns a result
// into local file paths.
package com.yanzhenjie.album;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class Album {
    /** Result (and preview) extra: ArrayList<String> of image file paths. */
    public static final String KEY_PATHS = "album_paths";

    /** Where picked content and camera shots are copied to as files. */
    private static Context appContext;

    private Album() {
    }

    public static RadioBuilder albumRadio(Activity activity) {
        return new RadioBuilder(activity);
    }

    public static CameraBuilder camera(Activity activity) {
        return new CameraBuilder(activity);
    }

    public static GalleryBuilder gallery(Activity activity) {
        return new GalleryBuilder(activity);
    }

    /**
     * The chosen images as file paths: the KEY_PATHS extra, then intent.getData() (a file: uri as its
     * path, other uris copied into the cache folder), then a camera thumbnail (extra "data") saved there.
     */
    public static ArrayList<String> parseResult(Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        if (data == null) return paths;
        ArrayList<String> listed = data.getStringArrayListExtra(KEY_PATHS);
        if (listed != null) paths.addAll(listed);
        Uri uri = data.getData();
        if (uri != null) {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                paths.add(uri.getPath());
            } else {
                String copied = copyToCache(uri);
                if (copied != null) paths.add(copied);
            }
        }
        Object shot = data.getExtras() == null ? null : data.getExtras().get("data");
        if (shot instanceof Bitmap && appContext != null) {
            File file = newCacheFile();
            try (OutputStream out = new FileOutputStream(file)) {
                ((Bitmap) shot).compress(Bitmap.CompressFormat.JPEG, 95, out);
                paths.add(file.getPath());
            } catch (IOException e) {
                Log.e("Album", "cannot save photo", e);
            }
        }
        return paths;
    }

    private static File newCacheFile() {
        return new File(appContext.getCacheDir(), "album_" + System.nanoTime() + ".jpg");
    }

    private static String copyToCache(Uri uri) {
        if (appContext == null) return null;
        File file = newCacheFile();
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return file.getPath();
        } catch (IOException | SecurityException e) {
            Log.e("Album", "cannot read " + uri, e);
            return null;
        }
    }

    private abstract static class Builder {
        final Activity activity;

        Builder(Activity activity) {
            this.activity = activity;
            appContext = activity.getApplicationContext();
        }
    }

    /** Pick one image with the system picker. */
    public static final class RadioBuilder extends Builder {
        private String title;
        private boolean camera;

        RadioBuilder(Activity activity) {
            super(activity);
        }

        public RadioBuilder title(String title) {
            this.title = title;
            return this;
        }

        /** The system picker lays out its own grid, so the column count is not passed on. */
        public RadioBuilder columnCount(int count) {
            return this;
        }

        /** Whether taking a photo is offered next to picking one. */
        public RadioBuilder camera(boolean camera) {
            this.camera = camera;
            return this;
        }

        public void start(int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            if (title != null) intent.putExtra(Intent.EXTRA_TITLE, title);
            if (camera) {
                intent = Intent.createChooser(intent, title);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Take a photo with the system camera (its result carries the thumbnail as extra "data"). */
    public static final class CameraBuilder extends Builder {
        CameraBuilder(Activity activity) {
            super(activity);
        }

        public void start(int requestCode) {
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
        }
    }

    /** Preview chosen images in GalleryActivity, which answers with the checked list as KEY_PATHS. */
    public static final class GalleryBuilder extends Builder {
        private ArrayList<String> checked = new ArrayList<>();
        private int position;

        GalleryBuilder(Activity activity) {
            super(activity);
        }

        public GalleryBuilder checkedList(ArrayList<String> paths) {
            checked = paths;
            return this;
        }

        public GalleryBuilder currentPosition(int position) {
            this.position = position;
            return this;
        }

        /** The preview has no check buttons, so this switch is not passed on. */
        public GalleryBuilder checkFunction(boolean checkFunction) {
            return this;
        }

        public void start(int requestCode) {
            activity.startActivityForResult(new Intent(activity, GalleryActivity.class)
                    .putStringArrayListExtra(KEY_PATHS, checked).putExtra(GalleryActivity.KEY_POSITION, position), requestCode);
        }
    }
}
