/*
 * Checks the thumbnail work MainActivity does at start by building real image, video and
 * placeholder files under Config's folders, starting the activity, and polling with idleUntil
 * until every expected thumbnail file exists and every stale one is gone. The Images provider
 * answers the app's media query from the static images array, which the test fills before
 * registering the provider. It then sets HomeFragment's static flags, opens FileDownloadActivity,
 * and uses icon() to walk the view tree until the photo.png row shows its scaled bitmap.
 */
package com.eltetia.dynaConnect.files;

import static org.junit.Assert.*;
import static com.eltetia.dynaConnect.link.LinkedPhone.idleUntil;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.FileDownloadActivity;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.ftp.FileManager;
import com.eltetia.dynaConnect.link.LinkedPhone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import javax.imageio.ImageIO;

/** The thumbnail upkeep that MainActivity's start threads do, and the grid that shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailTest {
    @Rule
    public final TestReset reset = new TestReset();

    /**
     * Shared between the test and the Images provider, which reads it on every query; an empty
     * array makes the provider return no rows.
     */
    static File[] images = new File[0];

    /** The phone's image table: the _data of each file in images. */
    public static class Images extends LinkedPhone.QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // date_modified is stored in seconds, so lastModified's milliseconds are divided by
            // 1000 when each row is added.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "date_modified"});
            for (File f : images) {
                cursor.addRow(new Object[]{f.getPath(), f.lastModified() / 1000});
            }
            return cursor;
        }
    }

    @Test
    public void startWritesThumbnailsAndGridShowsThem() throws Exception {
        // Puts external storage under Config.directory, so the DCIM folder below and Config's
        // thumbnail and download paths all resolve inside the test's tree.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Config.directory));
        File camera = new File(Config.directory, "DCIM");
        // big.png is noisy and 400x300, so it stays above FileManager's 100 kB line and should get
        // a thumbnail; small.png is flat and 40x30, so it compresses below that line.
        images = new File[]{image(camera, "big.png", 400, 300, true), image(camera, "small.png", 40, 30, false)};
        Robolectric.setupContentProvider(Images.class, "media");
        // gone.png.dyna has no source in images, so start must delete it; small.png.dyna has a
        // source, so it must survive even though small.png gets no new thumbnail.
        File orphan = write(new File(Config.THUMBNAIL, "gone.png.dyna"));
        File smallKept = write(new File(Config.THUMBNAIL, "small.png.dyna"));
        image(new File(Config.DOWNLOAD_PATH), "photo.png", 600, 400, false);
        File stale = write(new File(Config.THUMBNAIL_DOWNLOAD, "old.jpg"));
        File clip = write(new File(Config.DOWNLOAD_PATH, "trip/clip.mp4"));
        // Registers a 64x48 frame at time 1 for the clip's path, so the metadata retriever can
        // return a frame and clip.jpg can be written.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        File dyna = new File(Config.THUMBNAIL, "big.png.dyna");
        File photo = new File(Config.THUMBNAIL_DOWNLOAD, "photo.jpg");
        File clipThumb = new File(Config.THUMBNAIL_DOWNLOAD, "clip.jpg");

        ShadowEnvironment.addExternalDir("sdcard");
        // Loading spinners repeat forever: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The checks are combined because the start threads run in the background; idleUntil gives
        // up after 10 s and returns false.
        assertTrue(idleUntil(() -> dyna.exists() && !orphan.exists() && photo.exists() && !stale.exists() && clipThumb.exists()));
        assertTrue(smallKept.exists());
        // The .dyna file holds Base64 text, not raw JPEG bytes, so it is decoded to bytes before
        // BitmapFactory reads it.
        byte[] jpeg = Base64.decode(new String(Files.readAllBytes(dyna.toPath())), Base64.DEFAULT);
        Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 400x300 becomes 380x285, which is a factor of 0.95 on both sides, so the aspect ratio is
        // kept.
        assertEquals(380, scaled.getWidth());
        assertEquals(285, scaled.getHeight());
        assertTrue(FileManager.mapName.contains("photo.jpg"));

        // These static flags are set before the screen is built, so they are already in place when
        // FileDownloadActivity sets up its list.
        HomeFragment.isTable = 1;
        HomeFragment.listThumbnailState = 1;
        HomeFragment.isDownFile = true;
        FileDownloadActivity screen = Robolectric.buildActivity(FileDownloadActivity.class).setup().get();
        assertTrue(idleUntil(() -> icon(screen.getWindow().getDecorView(), "photo.png") != null));
        Bitmap shown = ((BitmapDrawable) icon(screen.getWindow().getDecorView(), "photo.png").getDrawable()).getBitmap();
        // The 600x400 download is shown at 300x200, which is half size with the same 3:2 ratio.
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }

    /** An image file; noisy ones do not compress, so they stay above FileManager's 100 kB line. */
    private static File image(File dir, String name, int w, int h, boolean noise) throws Exception {
        dir.mkdirs();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // A fixed seed gives the same pixels, and so about the same PNG size, on every run.
        Random random = new Random(1);
        // The loop runs only when noise is set; otherwise the image stays all black and compresses
        // well.
        for (int i = 0; noise && i < w * h; i++) {
            image.setRGB(i % w, i / w, random.nextInt());
        }
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // The content is one placeholder byte, because the test only checks whether these files
        // exist.
        Files.write(file.toPath(), "x".getBytes());
        return file;
    }

    /** The icon of the row named name, or null while there is none. */
    private static ImageView icon(View v, String name) {
        // Each row is matched by item_layout; a row with another label returns null right away, so
        // the search does not descend into it.
        if (v.getId() == R.id.item_layout) {
            TextView label = v.findViewById(R.id.file_name_tv);
            return name.equals(label.getText().toString()) ? v.findViewById(R.id.file_status_iv) : null;
        }
        // For leaf views the instanceof test fails on the first pass, so they return null without
        // looping.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = icon(((ViewGroup) v).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
