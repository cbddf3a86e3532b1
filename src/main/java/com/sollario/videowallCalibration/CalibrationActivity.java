/*
 * Shows a calibration pattern full-screen on a SurfaceView, placed and scaled from intent extras
 * and from two edit fields that move its origin. onCreate builds the surface and reads the extras.
 * surfaceChanged, onNewIntent and the editor listener each call drawImage. drawImage loads the
 * image from the upload folder or from app assets, gets a destination rectangle from
 * getAutoFitDisplayRect and a centred source crop from getDecodeRect, then may draw the display
 * index on top. Origin, size, auto-fit, index and image path are shared fields that
 * handleBundleData and the listener write and every redraw reads.
 */
package com.sollario.videowallCalibration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class CalibrationActivity extends Activity
        implements SurfaceHolder.Callback {

    /**
     * Folder for uploaded patterns; drawImage picks file or asset loading by this prefix, and
     * handleBundleData accepts only patterns that resolve inside it.
     */
    public final static String STR_UPLOAD_VIDEOWALL_CALIBRATION = File.separator+"data"+File.separator+"jarvis"+File.separator+"videowall"+File.separator+"calibration/";
    SurfaceView mSurfaceView=null;
    SurfaceHolder mHolder=null;
    Button      mBtnIndex=null;
    EditText    mEDIT_X;
    EditText    mEDIT_Y;
    /**
     * Default layout size, replaced by the root_layout extra; getAutoFitDisplayRect uses it as the
     * rectangle to place or fit.
     */
    int         mWidth=3840;
    int         mHeight=2160;
    /**
     * The origin offsets the drawn rectangle; mIndexNum is drawn as large text only while
     * mIndexShow is true.
     */
    int mOriginX=0,mOriginY=0,mIndexNum=1;
    /**
     * Scale chosen by the last getDecodeRect call, from target size over picture size.
     */
    double       mFitRate = 1;
    /**
     * Holds either an asset name or an absolute path under the upload folder.
     */
    String mImg = "";
    boolean mIndexShow = false;
    boolean mAutoFit = false;
    private RelativeLayout mRootView = null;
    /**
     * Removes any earlier surface first, so the root holds only one, and registers this activity
     * so that surfaceChanged triggers the first draw.
     */
    private void createView() {
        if (mSurfaceView != null) {
            releaseView();
        }
        mSurfaceView = new SurfaceView(this);
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        mRootView.addView(mSurfaceView);
    }
    private void releaseView() {
        mRootView.removeView(mSurfaceView);
        mSurfaceView = null;
        mHolder = null;
    }

    // Hides the navigation bar through hidden Window/LayoutParams APIs, when available.
    private void setToFullscreen() {
        Window w = getWindow();

        // These stay at their defaults when reflection fails; the flag is applied only if both the
        // method and the field were found.
        int private_flag_force_hide_nav_bar = 0;
        Method addPrivateFlags = null;

        try {
            addPrivateFlags = Window.class.getMethod("addPrivateFlags", int.class);

            private_flag_force_hide_nav_bar = WindowManager.LayoutParams.class
                    .getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR").getInt(null);
        } catch (Exception e) {
            addPrivateFlags = null;
        }

        if (addPrivateFlags != null) {
            try {
                Log.d("videowallCalibration","Set PRIVATE_FLAG_FORCE_HIDE_NAV_BAR");
                // Failure here is ignored and the activity runs without the flag.
                addPrivateFlags.invoke(w, private_flag_force_hide_nav_bar);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        Log.d("videowallCalibration","onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("videowallCalibration","onCreate");
        setContentView(R.layout.activity_main);
        // The root must be found before createView adds the surface to it.
        mRootView = this.findViewById(R.id.root);
        mEDIT_X = this.findViewById(R.id.edit_x);
        mEDIT_Y = this.findViewById(R.id.edit_y);
        mEDIT_X.setOnEditorActionListener(mListener);
        mEDIT_Y.setOnEditorActionListener(mListener);
        mImg = "01.png";
        setToFullscreen();
        createView();
        // May call finish() when the extras set enabled to false.
        handleBundleData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleBundleData(intent);
        // The surface already exists, so surfaceChanged will not fire; redraw directly. If the
        // surface is not ready, lockCanvas returns null and nothing is drawn.
        drawImage();
    }

    private void handleBundleData(Intent intent) {
        Bundle data = intent.getExtras();
        if(data == null) {
            Log.d("videowallCalibration","no extra data");
        } else {
            try {
                Log.d("videowallCalibration",data.toString());
                if (data.containsKey("enabled")) {
                    boolean enabled = data.getBoolean("enabled");
                    // A false value finishes the activity and skips every later key.
                    if (!enabled) {
                        finish();
                        return;
                    }
                }
                // Format is "x,y" with optional spaces, e.g. "100, 50" sets origin 100,50. A
                // non-numeric part throws NumberFormatException, caught below, so later keys in
                // this call are skipped while earlier ones stay applied.
                if(data.containsKey("origin")) {
                    String val = data.getString("origin");
                    if(!val.isEmpty()) {
                        String[] ary = val.split(",");
                        if (ary.length == 2) {
                            mOriginX = Integer.valueOf(ary[0].trim());
                            mOriginY = Integer.valueOf(ary[1].trim());
                        } else {
                            Log.d("videowallCalibration","origin format is incorrect");
                        }
                    } else {
                        Log.d("videowallCalibration","origin is empty");
                    }
                }
                if(data.containsKey("auto_fit")) {
                    mAutoFit = data.getBoolean("auto_fit");
                }
                // Same "w,h" format, e.g. "1920,1080" sets the layout size.
                if(data.containsKey("root_layout")) {
                    String val = data.getString("root_layout");
                    if(!val.isEmpty()) {
                        String[] ary = val.split(",");
                        if (ary.length == 2) {
                            mWidth = Integer.valueOf(ary[0].trim());
                            mHeight = Integer.valueOf(ary[1].trim());
                        } else {
                            Log.d("videowallCalibration","root_layout format is incorrect");
                        }
                    } else {
                        Log.d("videowallCalibration","root_layout is empty");
                    }
                }
                if(data.containsKey("display_id")) {
                    mIndexNum = data.getInt("display_id");
                    // Zero or positive shows the index overlay; a negative id such as -1 hides it.
                    if(mIndexNum>=0) {
                        mIndexShow = true;
                    } else {
                        mIndexShow = false;
                    }
                }
                // Reset on every call, so an intent without a pattern goes back to the bundled
                // default.
                mImg = "01.png";
                if(data.containsKey("pattern")) {
                    File tmp = new File(STR_UPLOAD_VIDEOWALL_CALIBRATION);
                    Log.d("videowallCalibration","path="+STR_UPLOAD_VIDEOWALL_CALIBRATION+", exist="+tmp.exists()+", dir="+tmp.isDirectory());


                    String filePath = STR_UPLOAD_VIDEOWALL_CALIBRATION+data.getString("pattern");
                    File f = new File(filePath);
                    Log.d("videowallCalibration","path="+filePath+", exist="+f.exists()+", reabable="+f.canRead());
                    // The canonical-path check rejects names that resolve outside the folder, e.g.
                    // ones with ".." segments; only a readable file inside it replaces the
                    // default.
                    if(isInsideFolder(tmp, f) && f.exists() && f.canRead()) {
                        mImg = filePath;
                    } else {
                        Log.d("videowallCalibration","File didn't exist");
                    }
                }
            } catch (NumberFormatException ne) {
                Log.d("videowallCalibration", "parse int error: "+ ne.toString());
            } catch (Exception e) {
                Log.d("videowallCalibration", e.toString());
            }
        }
    }
    /**
     * The canonical base gets a trailing separator, so a sibling such as ".../calibrationX/a.png"
     * does not match ".../calibration/". An IOException from canonicalization reaches the generic
     * catch in handleBundleData.
     */
    private static boolean isInsideFolder(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }
    /**
     * Crops the source, centred, to the target's aspect ratio. Example: src 1920x1080, root
     * 1920x1200 gives fitX 1 and fitY 1.111, so the else branch runs: width 1920/1.111 = 1728,
     * height 1080, x 960-864 = 96, giving rect (96,0,1824,1080), aspect 1.6 like the root.
     */
    private Rect getDecodeRect(Rect src,Rect root) {
        double pic_width = src.width();
        double pic_height = src.height();
        int dec_width,dec_height,dec_x,dec_y;
        double target_width = root.width();
        double target_height= root.height();
        Log.d("videowallCalibration","getDecodeRect: src="+src.toShortString()+", root="+root.toShortString());
        double fitrateX = target_width/pic_width;
        double fitrateY = target_height/pic_height;
        // Equal but non-unit scales fall to the else branch, which also yields the whole picture.
        if(fitrateX == 1 && fitrateY == 1) {
            mFitRate = 1;
            dec_width = (int) pic_width;
            dec_height = (int) pic_height;
            dec_x = 0;
            dec_y = 0;
        } else if(fitrateX>fitrateY) {
            mFitRate = fitrateX;
            dec_width = (int) pic_width;
            dec_height = (int) (target_height / mFitRate);
            dec_x = 0;
            dec_y = (int)(pic_height / 2  - dec_height/2);
        } else {
            mFitRate = fitrateY;
            dec_width = (int) (target_width / mFitRate);
            dec_height = (int) pic_height;
            dec_x = (int)(pic_width / 2 - dec_width/2);
            dec_y = 0;
        }
        Rect decRect = new Rect(dec_x,dec_y,dec_x + dec_width, dec_y+dec_height);
        Log.d("videowallCalibration","decRect = "+ decRect.toShortString());
        return decRect;
    }
    /**
     * Locks the canvas, clears it to black, decodes, draws and posts. Each handled exit posts the
     * locked canvas again so the surface is released.
     */
    private void drawImage() {
        InputStream istr=null;
        Canvas cv = mHolder.lockCanvas();
        if (cv==null) return;
        cv.drawColor(Color.BLACK);
        try {
            Bitmap bmp=null;
            if(mImg.startsWith(STR_UPLOAD_VIDEOWALL_CALIBRATION)) {
                istr = new FileInputStream(mImg);
            } else {
                AssetManager assetManager = getAssets();
                istr = assetManager.open(mImg);
            }
            bmp = BitmapFactory.decodeStream(istr);
            // An undecodable image still posts the black frame.
            if (bmp == null) {
                mHolder.unlockCanvasAndPost(cv);
                return;
            }

            Rect srcRect = new Rect(0,0,bmp.getWidth(),bmp.getHeight());
            Rect destlayout = getAutoFitDisplayRect(new Rect(0,0,mWidth,mHeight));
            Rect decRect = getDecodeRect(srcRect,destlayout);
            // Shifts the target by the origin. Example: origin 100,50 with layout (0,0,3840,2160)
            // gives (100,50,3940,2210); the canvas clips whatever falls off the surface.
            Rect dst = new Rect(mOriginX+destlayout.left, mOriginY+destlayout.top, mOriginX+destlayout.right, mOriginY+destlayout.bottom);
            cv.drawBitmap(bmp,decRect,dst, new Paint());
            // Whitens the whole canvas at alpha 200, then draws the index twice at the same spot:
            // a black stroke outline, then a white fill over it.
            if(mIndexShow) {
                Paint bgPaint = new Paint();
                bgPaint.setColor(Color.WHITE);
                bgPaint.setAlpha(200);
                Rect screen = new Rect(0,0,cv.getWidth(),cv.getHeight());
                cv.drawRect(screen,bgPaint);
                Paint strokePaint = new Paint();
                strokePaint.setColor(Color.BLACK);
                strokePaint.setTextSize(800);
                strokePaint.setTextAlign(Paint.Align.CENTER);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(10);
                Paint idxPaint = new Paint();
                idxPaint.setColor(Color.WHITE);
                idxPaint.setTextSize(800);
                idxPaint.setTextAlign(Paint.Align.CENTER);
                int xPos = (cv.getWidth() / 2);
                // Ascent is negative, so subtracting half of descent+ascent lowers the baseline
                // and centres the glyphs vertically.
                int yPos = (int) ((cv.getHeight() / 2) - ((idxPaint.descent() + idxPaint.ascent()) / 2)) ;
                cv.drawText(String.valueOf(mIndexNum),xPos,yPos,strokePaint);
                cv.drawText(String.valueOf(mIndexNum),xPos,yPos,idxPaint);
            }
            mHolder.unlockCanvasAndPost(cv);
            // Recycled only after posting, when the canvas no longer needs the bitmap.
            if (bmp != null) { bmp.recycle(); }
        } catch (IOException e) {
            mHolder.unlockCanvasAndPost(cv);
            return;
        } finally {
            if ( istr != null ) {
                try {
                    istr.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("videowallCalibration", "surfaceChanged:" + holder+" width="+width+". height="+height);
        mHolder = holder;
        drawImage();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v("videowallCalibration", "surfaceCreated: "+ holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("videowallCalibration", "surfaceDestroyed: "+holder);
    }
    public Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Real size includes system decoration areas, unlike the app area size.
        display.getRealSize(size);
        return size;
    }
    /**
     * Without auto-fit, returns the layout size at 0,0. With auto-fit, scales it to fit the
     * screen, keeps its aspect and centres it. Example: screen 1920x1200, layout 3840x2160 gives X
     * 0.5 and Y 0.556; the else branch sets width 1920, height 1080 and startY 60, giving
     * (0,60,1920,1140).
     */
    public Rect getAutoFitDisplayRect(Rect org) {
        int lp_w,lp_h,startX = 0, startY = 0;
        Rect dest = new Rect(0,0,getScreenSize().x,getScreenSize().y);
        if(!mAutoFit) {
            lp_w = org.width();
            lp_h = org.height();
        } else {
            double autofitX = (float) dest.width() / (float) org.width();
            double autofitY = (float) dest.height() / (float) org.height();
            if (autofitX > autofitY) {
                lp_w = (int) (org.width() * autofitY);
                lp_h = dest.height();
                startX = Math.abs((dest.width() - lp_w) / 2);
            } else {
                lp_w = dest.width();
                lp_h = (int) (org.height() * autofitX);
                startY = Math.abs((dest.height() - lp_h) / 2);

            }
        }
        Rect ret = new Rect(startX, startY, startX + lp_w, startY + lp_h);
        Log.v("videowallCalibration", "getDisplayRect Rect=" + ret.toShortString());

        return ret;
    }
    /**
     * Runs on an editor action in either field. It hides the keyboard and reads both fields, which
     * must hold integers for parseInt.
     */
    TextView.OnEditorActionListener mListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            int x = Integer.parseInt(mEDIT_X.getText().toString());
            int y = Integer.parseInt(mEDIT_Y.getText().toString());
            // Redraws only when the origin actually changed.
            if(x != mOriginX || y != mOriginY) {
                mOriginX = x;
                mOriginY = y;
                drawImage();
            }
            return true;
        }
    };
}
