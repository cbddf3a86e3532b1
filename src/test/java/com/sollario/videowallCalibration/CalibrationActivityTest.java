/*
 * Robolectric tests for CalibrationActivity that start it with different intent extras, pretend to
 * be the surface host, and check what it draws on the canvas. The draw helper gives the activity a
 * SurfaceHolder proxy whose lockCanvas returns a new 1920x1080 bitmap canvas and keeps it in
 * mCanvas. Tests then read that canvas's ShadowCanvas record: the black fill, the bitmap's
 * position and size, the source crop, the veil rect and the index text. Redraws caused by a new
 * intent or by typing reuse the stored holder, so they always land on the newest mCanvas.
 */
package com.sollario.videowallCalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class CalibrationActivityTest {
    /**
     * Expected tail of a bitmap draw from the bundled asset, whose whole 16x9 source is used when
     * the layout has the same aspect.
     */
    private static final String ASSET = "taken from Rect(0, 0 - 16, 9)";
    /** The canvas of the last lockCanvas, as a device's surface hands it out. */
    private Canvas mCanvas;

    private static Intent mainIntent() {
        return new Intent(Intent.ACTION_MAIN);
    }

    /**
     * setup() runs create, start, resume and the first layout, so the activity's views and window
     * exist before a test checks them.
     */
    private ActivityController<CalibrationActivity> launch(Intent intent) {
        return Robolectric.buildActivity(CalibrationActivity.class, intent).setup();
    }

    /** Does the host's part: the surface is ready, so the activity draws on a canvas over a bitmap. */
    private ShadowCanvas draw(CalibrationActivity activity) {
        // Every call other than lockCanvas gets null from the proxy, so the canvas is the only
        // thing the activity receives from the holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("lockCanvas") ? (mCanvas = new Canvas(
                                Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888))) : null);
        // This is the only call that starts a draw here; without it mCanvas stays null and
        // shadowOf fails.
        activity.surfaceChanged(holder, 0, 1920, 1080);
        return shadowOf(mCanvas);
    }

    /**
     * Uses the last line of the description, which these tests expect to be the bitmap draw after
     * the black fill.
     */
    private String drawnBitmap(Intent intent) {
        String[] lines = draw(launch(intent).get()).getDescription().split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void launcherStartDrawsAssetOverDefaultLayoutOnBlack() {
        CalibrationActivity activity = launch(mainIntent().addCategory(Intent.CATEGORY_LAUNCHER)).get();
        RelativeLayout root = activity.findViewById(R.id.root);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof SurfaceView);

        ShadowCanvas canvas = draw(activity);
        // -16777216 is Color.BLACK as a signed int. With no extras the layout is 3840x2160 at the
        // origin, so the 1080-high canvas shows only its top-left part.
        assertTrue(canvas.getDescription().endsWith("draw color -16777216\n"
                + "Bitmap at (0,0) with height=2160 and width=3840 " + ASSET));
        assertEquals(0, canvas.getTextHistoryCount());
    }

    @Test
    public void extrasPlaceLayoutAndShowIndexOverWhiteVeil() {
        ShadowCanvas canvas = draw(launch(mainIntent().putExtra("origin", "100,50")
                .putExtra("root_layout", "960,540").putExtra("display_id", 3)).get());
        assertTrue(canvas.getDescription().endsWith("draw color -16777216\n"
                + "Bitmap at (100,50) with height=540 and width=960 " + ASSET));
        // The veil is a single rect over the whole canvas, drawn only when a display id is given.
        assertEquals(1, canvas.getRectPaintHistoryCount());
        assertEquals(new RectF(0, 0, 1920, 1080), canvas.getDrawnRect(0).rect);
        // The alpha bits are OR-ed in because the veil's alpha is 200 and is checked on its own in
        // the next assert.
        assertEquals(Color.WHITE, canvas.getDrawnRect(0).paint.getColor() | 0xFF000000);
        assertEquals(200, canvas.getDrawnRect(0).paint.getAlpha());
        // The index is drawn twice, black and then white, both with the text of the display id.
        assertEquals(2, canvas.getTextHistoryCount());
        assertEquals("3", canvas.getDrawnTextEvent(0).text);
        assertEquals(Color.BLACK, canvas.getDrawnTextEvent(0).paint.getColor());
        assertEquals(Color.WHITE, canvas.getDrawnTextEvent(1).paint.getColor());
    }

    @Test
    public void decodeRectCropsAssetToLayoutAspect() {
        // The crop keeps the layout's aspect. For 3840x1080, 16 wide needs 4.5 rows, and the
        // centred band becomes rows 2 to 6. For 960x1080, 9 high needs 8 columns, centred at 4 to
        // 12.
        assertTrue(drawnBitmap(mainIntent().putExtra("root_layout", "16,9"))
                .endsWith("height=9 and width=16 taken from Rect(0, 0 - 16, 9)"));
        assertTrue(drawnBitmap(mainIntent().putExtra("root_layout", "3840,1080"))
                .endsWith("taken from Rect(0, 2 - 16, 6)"));
        assertTrue(drawnBitmap(mainIntent().putExtra("root_layout", "960,1080"))
                .endsWith("taken from Rect(4, 0 - 12, 9)"));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void autoFitCentersLayoutInRealScreen() {
        Intent intent = mainIntent().putExtra("root_layout", "3840,1080");
        // Without auto_fit the layout keeps its size even though it is wider than the 1920x1080
        // screen.
        assertTrue(drawnBitmap(intent).startsWith("Bitmap at (0,0) with height=1080 and width=3840"));
        // auto_fit scales by min(1920/3840, 1080/1080) = 0.5 to 1920x540 and centres it, so its
        // top is (1080-540)/2 = 270.
        assertTrue(drawnBitmap(intent.putExtra("auto_fit", true))
                .startsWith("Bitmap at (0,270) with height=540 and width=1920"));
    }

    @Test
    public void negativeDisplayIdHidesIndexAndDisabledFinishes() {
        // Display id 0 still shows an index; only a negative id hides it.
        CalibrationActivity shown = launch(mainIntent().putExtra("display_id", 0)).get();
        assertEquals("0", draw(shown).getDrawnTextEvent(0).text);
        assertEquals(0, draw(launch(mainIntent().putExtra("display_id", -1)).get()).getTextHistoryCount());

        // enabled=false makes the activity finish during launch, and true leaves it running.
        assertTrue(launch(mainIntent().putExtra("enabled", false)).get().isFinishing());
        assertFalse(launch(mainIntent().putExtra("enabled", true)).get().isFinishing());
    }

    @Test
    public void patternIsReadFromUploadFolderOnly() throws Exception {
        File folder = new File(CalibrationActivity.STR_UPLOAD_VIDEOWALL_CALIBRATION);
        File inside = new File(folder, "test-pattern.png");
        File outside = new File(folder.getParentFile(), "test-outside.png");
        // The test writes into the real upload folder and deletes only its two files afterwards,
        // so the folder may remain.
        folder.mkdirs();
        try {
            ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", inside);
            ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", outside);
            // A 32x18 image has the 16:9 default aspect, so the whole image is the source.
            assertTrue(drawnBitmap(mainIntent().putExtra("pattern", "test-pattern.png"))
                    .endsWith("taken from Rect(0, 0 - 32, 18)"));
            // A name that climbs out of the folder falls back to the bundled asset, the same as a
            // file that does not exist.
            assertTrue(drawnBitmap(mainIntent().putExtra("pattern", "../test-outside.png")).endsWith(ASSET));
            assertTrue(drawnBitmap(mainIntent().putExtra("pattern", "test-missing.png")).endsWith(ASSET));
        } finally {
            inside.delete();
            outside.delete();
        }
    }

    @Test
    public void badExtrasAreSkippedAsTheCodeSays() {
        // Empty or miscounted values are only logged; the keys after them still apply.
        assertTrue(drawnBitmap(mainIntent().putExtra("origin", "").putExtra("root_layout", "960,540"))
                .startsWith("Bitmap at (0,0) with height=540 and width=960"));
        // Three values for origin are logged and skipped, and root_layout still applies.
        assertTrue(drawnBitmap(mainIntent().putExtra("origin", "1,2,3").putExtra("root_layout", "960,540"))
                .startsWith("Bitmap at (0,0) with height=540 and width=960"));
        assertTrue(drawnBitmap(mainIntent().putExtra("root_layout", "").putExtra("display_id", 2))
                .startsWith("Bitmap at (0,0) with height=2160 and width=3840"));
        // A value that is no number stops every key after it, the values before it stay.
        CalibrationActivity activity = launch(mainIntent().putExtra("origin", "5,y")
                .putExtra("root_layout", "960,540").putExtra("display_id", 2)).get();
        ShadowCanvas canvas = draw(activity);
        // The x of 5 is kept, while y, the layout and the display id are not applied, so there is
        // no index text.
        assertTrue(canvas.getDescription().contains("Bitmap at (5,0) with height=2160 and width=3840"));
        assertEquals(0, canvas.getTextHistoryCount());
    }

    @Test
    public void newIntentAppliesItsExtrasAndRedrawsAtOnce() throws Exception {
        ActivityController<CalibrationActivity> controller = launch(mainIntent());
        // The launch mode is what hands a second start to this instance instead of a new one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, controller.get().getPackageManager()
                .getActivityInfo(controller.get().getComponentName(), 0).launchMode);
        draw(controller.get());
        // No second draw call is needed: the new origin shows up on a fresh canvas locked from the
        // stored holder.
        controller.newIntent(mainIntent().putExtra("origin", "200,100"));
        assertTrue(shadowOf(mCanvas).getDescription().contains("Bitmap at (200,100)"));

        // The enabled extra is read on newIntent as well, so a later start can close a running
        // instance.
        controller.newIntent(mainIntent().putExtra("enabled", false));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void typedOriginRedrawsOnlyWhenItChanged() {
        CalibrationActivity activity = launch(mainIntent()).get();
        draw(activity);
        EditText x = activity.findViewById(R.id.edit_x);
        EditText y = activity.findViewById(R.id.edit_y);
        // Focus is on y, so the done action on y applies both fields at once.
        shadowOf(activity).setCurrentFocus(y);
        x.setText("40");
        y.setText("30");
        y.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(shadowOf(mCanvas).getDescription().contains("Bitmap at (40,30)"));

        // Clearing mCanvas detects any new lockCanvas, since only the proxy sets it again.
        mCanvas = null;
        // The values are the same as before, so the done action must not redraw and mCanvas stays
        // null.
        x.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(mCanvas);
    }

    @Test
    public void navigationBarFlagIsAddedOnlyWhereFirmwareHasIt() {
        int plain = Robolectric.buildActivity(Activity.class).setup().get()
                .getWindow().getAttributes().privateFlags;
        // Under Robolectric the firmware has no such flag, so the activity's window flags must
        // equal those of a plain activity.
        assertEquals(plain, launch(mainIntent()).get().getWindow().getAttributes().privateFlags);
    }

    @Test
    public void configurationChangeKeepsInstanceAndOrigin() {
        ActivityController<CalibrationActivity> controller = launch(mainIntent().putExtra("origin", "10,20"));
        CalibrationActivity activity = controller.get();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance after the landscape switch shows the activity is not recreated, and
        // the draw proves the origin extra is still applied.
        assertSame(activity, controller.get());
        assertTrue(draw(activity).getDescription().contains("Bitmap at (10,20)"));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void publicCallsGiveScreenAndAutoFitRect() {
        CalibrationActivity activity = launch(mainIntent().putExtra("auto_fit", true)).get();
        assertEquals(new Point(1920, 1080), activity.getScreenSize());
        // Screen 1920x1080 with layout 3840x1080 gives scale 0.5, a 1920x540 rect and top 270. A
        // layout of 1920x2160 gives 960x1080 with left (1920-960)/2 = 480.
        assertEquals(new Rect(0, 270, 1920, 810), activity.getAutoFitDisplayRect(new Rect(0, 0, 3840, 1080)));
        assertEquals(new Rect(480, 0, 1440, 1080), activity.getAutoFitDisplayRect(new Rect(0, 0, 1920, 2160)));
    }
}
