/*
 * Runs a full-screen camera screen for the FNPhotograph module: it reads its options (save path,
 * album flag, whether to show the thumbnail) from FNPhotograph.uzContext and reports events back
 * to it through callback. onCreate builds one RelativeLayout holding the centered preview, a
 * focus-box overlay, a footer (shutter, camera switch, thumbnail) and a header (flash menu,
 * cancel). Each capture goes through the preview object. A saved file refreshes the thumbnail, and
 * a returned bitmap opens an overlay whose OK button reports the path. switchCamera stops the old
 * preview and rebuilds the whole layout around a new one. The static mContext lets finishActivity
 * close the live instance until onDestroy clears it.
 */
package com.dorrobex.FNPhotograph;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity {
    public static String DCIM = Environment.getExternalStorageDirectory()+ "/DCIM/Camera/";
    private ViewGroup cameraMainLayout;
    private ResizableCameraPreview cameraView;
    /**
     * Set by the open-failure listener. onCreate reads it straight after constructing the preview,
     * so it only catches a failure reported before that constructor returns.
     */
    private boolean isError = false;
    /**
     * When true, savePath is replaced by the public DCIM/Camera folder, and each saved file is
     * broadcast to the media scanner.
     */
    private boolean album;
    private String savePath;
    /**
     * Disabled when the shutter is pressed and re-enabled by onImageSaved or onBitmap. It is
     * reassigned every time a footer is inflated, including after a camera switch.
     */
    ImageView takePhotoBtn;
    /**
     * Holds the current activity so the static finishActivity and the preview inflation can reach
     * it. It is set in onCreate and nulled in onDestroy.
     */
    private static Context mContext;
    /**
     * Toggled by the switch button between the preview's back and front camera ids.
     */
    private int currentCameraId = 0;
    /**
     * True while the flash menu is slid out. Only animEnterOrQuit flips it, and one flag serves
     * whatever view that method is given.
     */
    private boolean isSettingOpen = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Both window changes are made before any content is set; requestWindowFeature has to come
        // before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resolves the module's "path" option to a real filesystem path.
        savePath = FNPhotograph.uzContext.makeRealPath(FNPhotograph.uzContext.optString("path"));
        album = FNPhotograph.uzContext.optBoolean("album", false);

        if (album) {
            savePath =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()+"/Camera";
        }
        // Registered before the preview is constructed, so a failure to open the camera during
        // construction already reaches this listener. The registration is static and is cleared
        // again in onDestroy.
        ResizableCameraPreview.setOnCameraFailedListener(new OnCameraOpenFailedListener() {

            @Override
            public void openFailed() {
                isError = true;
                // The failure is reported to the module as "cameraError" before the activity
                // finishes.
                callback(FNPhotograph.uzContext, "cameraError", null);
                finish();
            }
        });
        cameraView = new ResizableCameraPreview(this, Camera.CameraInfo.CAMERA_FACING_BACK, CameraPreview.LayoutMode.FitToParent, false,savePath);
        // On failure nothing is built; the flag is reset and the listener has already called
        // finish.
        if (isError) {
            isError = false;
        }else {
            currentCameraId = cameraView.getBackCameraId();
            cameraMainLayout = initMainLayout(cameraView);
            final View footerView = initFooterLayout(cameraMainLayout,cameraView);
            initHeaderLayout(cameraMainLayout);
            // The layout is built now but attached 300 ms later, so the "show" event below is sent
            // before the camera screen is visible.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    setContentView(cameraMainLayout);
                }
            },300);

            // Save and bitmap results from the preview arrive through this listener.
            cameraView.setCameraEventListener(new CameraPreview.CameraEventListener() {
                @Override
                public void onImageSaved(final String retPath) {
                    // Posting to the main looper keeps the thumbnail and button updates on the UI
                    // thread, whatever thread reports the save.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @SuppressLint("SimpleDateFormat")
                        @Override
                        public void run() {
                            int thumbnailImageId = UZResourcesIDFinder.getResIdID("thumbnailImage");
                            ImageView latestShowImage = (ImageView) footerView.findViewById(thumbnailImageId);
                            updateThumbnailIcon(latestShowImage, retPath);
                            takePhotoBtn.setEnabled(true);
                            // The scan broadcast lets the gallery index a photo written into the
                            // public DCIM folder.
                            if (album) {
                                Uri uri = Uri.fromFile(new File(retPath));
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
                                CameraActivity.this.sendBroadcast(intent);
                            }
                        }
                    });
                }

                @Override
                public void onAutoFocus() {
                }

                @Override
                public void onBitmap(Bitmap bmp, String path) {
                    // Opens the confirm overlay for the capture. Its path is reported to the
                    // module only if the user presses OK there.
                    openImagePreView(path, bmp);
                    takePhotoBtn.setEnabled(true);
                }
            });
            // isShowAlbum defaults to true. Setting it false only hides the thumbnail; its click
            // listener stays attached.
            boolean isShowAlbum = FNPhotograph.uzContext.optBoolean("isShowAlbum",true);
            int thumbnailImageId = UZResourcesIDFinder.getResIdID("thumbnailImage");
            ImageView latestShowImage = (ImageView) footerView.findViewById(thumbnailImageId);
            if (!isShowAlbum) {
                latestShowImage.setVisibility(View.GONE);
            }
            // Sent once setup succeeds, with no imagePath field.
            callback(FNPhotograph.uzContext,"show",null);

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (cameraView != null) {
            // Asks the preview to measure again whenever window focus changes.
            cameraView.requestLayout();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void copyImageToFs(String srcPath,String dstPath) {
        FileUtils.copy(srcPath,dstPath);
    }

    /**
     * Builds {"eventType": eventType} and adds "imagePath" only when path is neither null nor
     * empty. For example, ("takePhoto", "/a.jpg") sends
     * {"eventType":"takePhoto","imagePath":"/a.jpg"}. A JSONException is only logged, and whatever
     * was put so far is still sent.
     */
    public void callback(UZModuleContext uzContext,String eventType,String path) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("eventType", eventType);
            if (!TextUtils.isEmpty(path)) {
                ret.put("imagePath",path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uzContext.success(ret, false);
    }

    /**
     * The preview is wrap_content and centered on a black background, so any area it does not fill
     * stays black. The focus overlay is added after it and so draws on top of it.
     */
    private ViewGroup initMainLayout(final CameraPreview cameraView) {
        RelativeLayout cameraLayout = new RelativeLayout(this);
        cameraLayout.setBackgroundColor(Color.BLACK);
        //camera preview
        android.widget.RelativeLayout.LayoutParams cameraViewParams = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        cameraViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cameraView.setLayoutParams(cameraViewParams);
        cameraLayout.addView(cameraView);
        android.widget.RelativeLayout.LayoutParams renderViewParam = new android.widget.RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
                android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
        // Focus
        cameraView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Tapping the preview starts an autofocus pass.
                cameraView.autoFocus();
            }
        });
        FocusBoxParams boxParams = new FocusBoxParams();
        boxParams.color = "#F9F900";
        // The focus box is sized between 50 and 70 dip with a 2 dip stroke, all converted to
        // pixels for the current screen density.
        boxParams.focusBoxMaxSize = UZUtility.dipToPix(70);
        boxParams.focusBoxMinSize = UZUtility.dipToPix(50);
        boxParams.strokeWidth = UZUtility.dipToPix(2);
        FocusRender render = new FocusRender(this, cameraView, boxParams);
        cameraLayout.addView(render, renderViewParam);
        return cameraLayout;
    }
    /**
     * inflate footer layout
     */
    private View initFooterLayout(ViewGroup container,final CameraPreview cameraView) {
        //init footer
        int footerViewId = UZResourcesIDFinder.getResLayoutID("fnphotograph_camera_footer_layout");
        // Inflated without a parent and then pinned to the bottom. It is added after the preview
        // and overlay so it sits above them.
        View footerView = View.inflate(this,footerViewId,null);
        RelativeLayout.LayoutParams footerViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        footerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerView.setLayoutParams(footerViewParams);
        container.addView(footerView);
        int takePhotoBtnId = UZResourcesIDFinder.getResIdID("takePhotoBtn");
        takePhotoBtn = (ImageView)footerView.findViewById(takePhotoBtnId);
        takePhotoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first blocks a second capture until onImageSaved or onBitmap turns the
                // button back on.
                takePhotoBtn.setEnabled(false);
                cameraView.takePhoto();
            }
        });

        final ImageView switchCameraBtn;
        int switchCameraBtnId = UZResourcesIDFinder.getResIdID("switchCameraBtn");
        switchCameraBtn = (ImageView) footerView.findViewById(switchCameraBtnId);

        switchCameraBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any id other than the back camera's, such as the front one, switches back to the
                // rear camera. switchCamera then rebuilds the screen with the new id.
                if (currentCameraId == cameraView.getBackCameraId()) {
                    //switch back to front
                    currentCameraId = cameraView.getFrontCameraId();
                }else {
                    currentCameraId = cameraView.getBackCameraId();
                }
                switchCamera(currentCameraId);
            }
        });
        //if front camera don't exist, disable this button
        if (cameraView.getFrontCameraId() < 0) {
            switchCameraBtn.setEnabled(false);
        }
        int thumbnailImageId = UZResourcesIDFinder.getResIdID("thumbnailImage");
        ImageView latestShowImage = (ImageView) footerView.findViewById(thumbnailImageId);
        // If Storage finds no image, the path stays null and updateThumbnailIcon leaves the
        // thumbnail untouched.
        File latestFile = Storage.getLatestImage();
        String lastFileStr = null;
        if (latestFile!=null) {
            lastFileStr = latestFile.getAbsolutePath();
        }
        updateThumbnailIcon(latestShowImage,lastFileStr);
        latestShowImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openSystemGallery();
            }
        });
        return footerView;
    }

    /**
     * Does nothing for a null path. Otherwise it decodes at reduced size, center-crops to a square
     * thumbnail, and rotates it by the file's recorded orientation. Any exception is logged and
     * the current image is kept.
     */
    public void updateThumbnailIcon(ImageView img,String retPath) {
        //update thumbnail icon
        if (retPath !=null) {
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            // A sample size of 4 decodes every dimension at a quarter. A 4000x3000 photo loads as
            // 1000x750 before it is cropped to 100x100 pixels.
            newOpts.inSampleSize = 4;
            try {
                Bitmap latestBitmap = BitmapFactory.decodeFile(retPath,newOpts);
                int thumbnailSize = 100;
                latestBitmap = ThumbnailUtils.extractThumbnail(latestBitmap, thumbnailSize,
                        thumbnailSize);
                int degree = BitmapToolkit.readPictureDegree(retPath);
                latestBitmap = BitmapToolkit.rotateBitmapByDegree(latestBitmap,degree);
                img.setImageBitmap(latestBitmap);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * inflate header layout
     */
    @SuppressLint("NewApi")
    private void initHeaderLayout(ViewGroup container) {
        int headerViewId = UZResourcesIDFinder.getResLayoutID("fnphotograph_camera_header_layout");
        View headerView = View.inflate(this,headerViewId,null);
        // A clickable header consumes the touches on it, so they don't fall through to the
        // preview's tap-to-focus underneath.
        headerView.setClickable(true);
        RelativeLayout.LayoutParams headerViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        headerViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerView.setLayoutParams(headerViewParams);
        container.addView(headerView);


        int flashModeSettingId = UZResourcesIDFinder.getResIdID("flashLightSetting");
        final View flashModeSetting = headerView.findViewById(flashModeSettingId);
        int flashModeBtnId = UZResourcesIDFinder.getResIdID("flashModeBtn");
        ImageView flashModeBtn = (ImageView) headerView.findViewById(flashModeBtnId);
        flashModeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                animEnterOrQuit(flashModeSetting);
            }
        });
        // Passes the cameraView field, so callers must assign the new preview before building the
        // header; both onCreate and switchCamera do.
        flashModeSet(cameraView,headerView,flashModeSetting,flashModeBtn);

        final ImageView cancelBtn;
        int cancelBtnId = UZResourcesIDFinder.getResIdID("cancelBtn");
        cancelBtn = (ImageView) headerView.findViewById(cancelBtnId);

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
               // The "close" event is still sent after finish, since finish only schedules
               // teardown.
               finish();
                callback(FNPhotograph.uzContext, "close", null);
            }
        });
        int height = getStatusBarHeight();
        RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        // The top margin equals the status bar height, which pushes the header below that strip.
        headerParams.topMargin = height;
        headerView.setLayoutParams(headerParams);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name and returns 0 when the
        // resource is absent.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    @SuppressLint("NewApi")
    public void animEnterOrQuit(final View target) {
        if (isSettingOpen == true) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(target,"translationX",UZUtility.dipToPix(40),0);
            animator.setDuration(300);
            animator.start();
            animator.addListener(new OnAnimationListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    target.setVisibility(View.GONE);
                }
            });
            isSettingOpen = false;
        }else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(target,"translationX",0,UZUtility.dipToPix(40));
            animator.setDuration(300);
            animator.start();
            target.setVisibility(View.VISIBLE);
            isSettingOpen = true;
        }
    }

    /**
     * Each of the three options sets the preview's flash mode, puts the matching icon on the
     * header button, and calls animEnterOrQuit. Because the menu is open when an option is tapped,
     * that call closes it.
     */
    public void flashModeSet(final CameraPreview cameraView,View container,final View settingLayout,final ImageView currentFlashState) {
        int openModeId = UZResourcesIDFinder.getResIdID("flashOpen");
        int closeModeId = UZResourcesIDFinder.getResIdID("flashClose");
        int autoModeId = UZResourcesIDFinder.getResIdID("flashAuto");

        ImageView openMode = (ImageView)container.findViewById(openModeId);
        ImageView closeMode = (ImageView)container.findViewById(closeModeId);
        ImageView autoMode = (ImageView)container.findViewById(autoModeId);

        openMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                currentFlashState.setImageResource(UZResourcesIDFinder.getResDrawableID("fnphotograph_flashmode_open"));
                animEnterOrQuit(settingLayout);
            }
        });
        closeMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                currentFlashState.setImageResource(UZResourcesIDFinder.getResDrawableID("fnphotograph_flashmode_close"));
                animEnterOrQuit(settingLayout);
            }
        });
        autoMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                cameraView.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                currentFlashState.setImageResource(UZResourcesIDFinder.getResDrawableID("fnphotograph_flashmode_auto"));
                animEnterOrQuit(settingLayout);
            }
        });
    }

    /**
     * switch camera
     */
    public void switchCamera(final int cameraId){
        // clean stops the old preview before a new one opens the requested camera. The static
        // failure listener from onCreate stays registered and still covers this new preview.
        clean();
        cameraView = new ResizableCameraPreview(this, cameraId, CameraPreview.LayoutMode.FitToParent, false,savePath);
        cameraMainLayout = initMainLayout(cameraView);
        final View footerView = initFooterLayout(cameraMainLayout,cameraView);
        initHeaderLayout(cameraMainLayout);
        // Unlike onCreate, the new layout replaces the old one at once, with no delay.
        setContentView(cameraMainLayout);
        // The same handling as in onCreate, bound to the footer that was just built so the new
        // thumbnail gets updated.
        cameraView.setCameraEventListener(new CameraPreview.CameraEventListener() {
            @Override
            public void onImageSaved(final String retPath) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int thumbnailImageId = UZResourcesIDFinder.getResIdID("thumbnailImage");
                        ImageView latestShowImage = (ImageView) footerView.findViewById(thumbnailImageId);
                        updateThumbnailIcon(latestShowImage, retPath);
                        takePhotoBtn.setEnabled(true);
                        if (album) {
                            Uri uri = Uri.fromFile(new File(retPath));
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
                            sendBroadcast(intent);
                        }
                    }
                });
            }

            @Override
            public void onAutoFocus() {
            }

            @Override
            public void onBitmap(Bitmap bmp, String path) {
                openImagePreView(path, bmp);
                takePhotoBtn.setEnabled(true);
            }
        });
    }
    /**
     * The confirm overlay most recently shown. Back and the overlay buttons remove it from the
     * content view.
     */
    private ViewGroup imagePreView = null;
    @SuppressLint("NewApi")
    public void openImagePreView(final String path,final Bitmap bmp) {
        // Nothing is shown once onDestroy has cleared mContext, or when there is no path to
        // confirm.
        if (mContext != null && !TextUtils.isEmpty(path)) {
            int imagePreViewId = UZResourcesIDFinder.getResLayoutID("fnphotograph_imagepreview_layout");
            imagePreView =(ViewGroup) View.inflate(mContext, imagePreViewId, null);
            if (imagePreView != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
                imagePreView.setLayoutParams(params);
                int previewImageId = UZResourcesIDFinder.getResIdID("previewImage");
                ImageView previewImage = (ImageView) imagePreView.findViewById(previewImageId);
                // A bitmap handed over by the preview is shown directly. Otherwise
                // LoadBmpAsyncTask loads the file into the ImageView in the background.
                if (bmp != null) {
                    previewImage.setImageBitmap(bmp);
                } else {
                    // executeOnExecutor exists only from API 11, so older versions fall back to
                    // plain execute.
                    if (Build.VERSION.SDK_INT<11) {
                        new LoadBmpAsyncTask(mContext,previewImage).execute(path);
                    }else {
                        new LoadBmpAsyncTask(mContext,previewImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,path);
                    }
                }
                // The overlay is added to the window's content frame on top of the camera layout,
                // so the camera screen underneath is left in place.
                ViewGroup container =(ViewGroup) this.findViewById(android.R.id.content);
                container.addView(imagePreView, params);
                imagePreviewPerformClick(imagePreView, path);
            }
        }
    }
    /**
     * Lookups are scoped to the overlay, so "cancelBtn" finds the overlay's own button and not the
     * header's button of the same name. OK reports "takePhoto" with the path and then removes the
     * overlay; retake and cancel only remove it.
     */
    public void imagePreviewPerformClick(final ViewGroup container,final String imagePath) {
        int okBtnId = UZResourcesIDFinder.getResIdID("okBtn");
        ImageView okBtnImage = (ImageView) container.findViewById(okBtnId);
        int rephotographBtnId = UZResourcesIDFinder.getResIdID("repeatBtn");
        ImageView rephotographBtn = (ImageView) container.findViewById(rephotographBtnId);

        int cancelBtnId = UZResourcesIDFinder.getResIdID("cancelBtn");
        ImageView cancelBtn = (ImageView) container.findViewById(cancelBtnId);

        okBtnImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(imagePath)) {
                    callback(FNPhotograph.uzContext, "takePhoto", imagePath);
                }
                ViewGroup container =(ViewGroup) CameraActivity.this.findViewById(android.R.id.content);
                // Removes the view held in the imagePreView field, not the container passed to
                // this method.
                container.removeView(imagePreView);
            }
        });
        rephotographBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup container =(ViewGroup) CameraActivity.this.findViewById(android.R.id.content);
                container.removeView(imagePreView);
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewGroup container =(ViewGroup) CameraActivity.this.findViewById(android.R.id.content);
                container.removeView(imagePreView);
            }
        });
    }
    private void openSystemGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Opens a picker for any image type with request code 1.
        startActivityForResult(intent, 1);
    }
    /**
     * Runs only when both the layout and the preview are set. It stops the preview and drops both
     * references, so a second call does nothing until switchCamera assigns them again.
     */
    public void clean() {
        if (cameraMainLayout !=null && cameraView !=null) {

            cameraView.stop();
            cameraMainLayout = null;
            cameraView = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static context and listener makes finishActivity a no-op after destroy and
        // keeps neither holding this activity, and the module is marked closed again.
        mContext = null;
        ResizableCameraPreview.setOnCameraFailedListener(null);
        // Stops the preview still running when the activity is destroyed.
        clean();
        FNPhotograph.isOpen = false;
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the preview overlay while it shows; only a second press leaves the
        // activity.
        if (imagePreView !=null && imagePreView.getParent() != null) {
            ViewGroup container =(ViewGroup) this.findViewById(android.R.id.content);
            container.removeView(imagePreView);
            imagePreView = null;
        }else {
            super.onBackPressed();
        }
    }

    public static void finishActivity() {
        // The cast holds because onCreate only ever assigns the activity itself to mContext.
        if (mContext !=null) {
            ((Activity)mContext).finish();
        }
    }
}
