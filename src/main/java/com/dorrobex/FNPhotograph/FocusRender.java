/*
 * Draws a tap-to-focus box over a camera preview and turns taps into focus requests and click
 * callbacks. A touch down stores the point and redraws. The touch up restarts the FocusBox
 * animation and asks whichever of CameraView or CameraPreview this instance was built with to
 * autofocus. If a listener is set, it also tells single taps from double taps with a 200 ms
 * window. FocusBox shrinks its size from the max to the min over 300 ms with a ValueAnimator,
 * invalidating this view on each frame, then clears isVisible after the autoHide delay so onDraw
 * stops drawing. The box is either a stroked rectangle in a parsed CSS color or a bitmap decoded
 * from a file.
 */
package com.dorrobex.FNPhotograph;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.uzmap.pkg.uzkit.UZUtility;

public class FocusRender extends View {
	private FocusBox mFocusBox;
	/**
	 * Center of the box in view pixels; it stays null until a touch down or firstFocus, so onDraw
	 * draws nothing before the first tap.
	 */
	private Point mPoint;
	private CameraView mCameraView;
	private static final String TAG = "LYH";
	private CameraPreview mPreView;
	public void setAutoHide(int autoHide){
		this.autoHide = autoHide;
	}
	/**
	 * Delay in milliseconds between the end of the shrink and hiding the box; a negative value
	 * keeps it shown, and the default 0 hides it as soon as the shrink ends.
	 */
	private int autoHide;
	/**
	 * 定义焦点框的，“焦点框”是一个view，要显示在surfaceview上。
	 * params 中包含焦点框图片路径、颜色、线宽以及缩放的起止尺寸
	 */
	public FocusRender(Context context, CameraView cameraView,FocusBoxParams params) {
		super(context);
		mCameraView = cameraView;
		if(TextUtils.isEmpty(params.focusPath)){
			int c = UZUtility.parseCssColor(params.color);
			mFocusBox = new FocusBox(this, c, params.focusBoxMaxSize,params.focusBoxMinSize,params.strokeWidth);
		}else{
			Bitmap b = BitmapFactory.decodeFile(params.focusPath);
			mFocusBox = new FocusBox(this, b, params.focusBoxMaxSize, params.focusBoxMinSize);
		}
	}
	/**
	 * Same box setup as the other constructor, but focus requests go to a CameraPreview; each
	 * instance holds just one of the two focus targets.
	 */
	public FocusRender(Context context, CameraPreview preView, FocusBoxParams params) {
		super(context);
		mPreView = preView;
		if(TextUtils.isEmpty(params.focusPath)){
			int c = UZUtility.parseCssColor(params.color);
			mFocusBox = new FocusBox(this, c, params.focusBoxMaxSize,params.focusBoxMinSize,params.strokeWidth);
		}else{
			Bitmap b = BitmapFactory.decodeFile(params.focusPath);
			mFocusBox = new FocusBox(this, b, params.focusBoxMaxSize, params.focusBoxMinSize);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a point is set, and nothing after the auto-hide delay has cleared
		// isVisible.
		if (mFocusBox != null && mPoint != null && mFocusBox.isVisible) {
			mFocusBox.drawBox(canvas, mPoint, mFocusBox.getBoxSize());
		}
	}

	/** 自定义焦点框 */
	public void setFocusBox(FocusBox focusBox) {
		this.mFocusBox = focusBox;
	}

	/**
	 * Places the box and focuses without a touch; no invalidate is needed here because the
	 * animator's update listener posts one on each frame.
	 */
	public void firstFocus(int x,int y){
		mPoint = new Point();
		mPoint.x = x;
		mPoint.y = y;
		if (mFocusBox != null) {
			mFocusBox.startFocusRender(autoHide);
		}
		if (mCameraView != null) {
			mCameraView.autoFocus();
		}
		if(mPreView != null){
			mPreView.autoFocus();
		}
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event keeps this view as the touch target, which it must be to
		// receive ACTION_UP after ACTION_DOWN.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPoint = new Point();
			mPoint.x = (int) event.getX();
			mPoint.y = (int) event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (mFocusBox != null) {
				mFocusBox.startFocusRender(autoHide);
			}
			if (mCameraView != null) {
				mCameraView.autoFocus();
			}
			if(mPreView != null){
				mPreView.autoFocus();
			}
			if(mOnCustomClickListener != null){   
				isDoubleClick = false;
				// A tap within 200 ms of the last tap recorded as single is a double click; since
				// firstClickTime is not updated on this branch, a third tap within 200 ms of that
				// first one is also a double.
				if(!isDoubleClick&&System.currentTimeMillis() - firstClickTime < 200){
					mOnCustomClickListener.onDoubleClick((int)event.getX(), (int)event.getY());
					Log.i(TAG, "== double click ==");
					isDoubleClick = true;
				}else{
					// The single click is reported 200 ms later, and only if no double click set
					// isDoubleClick in the meantime. The event is recycled by then, so its point is
					// read now.
					final int x = (int) event.getX(), y = (int) event.getY();
					FocusRender.this.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if(!isDoubleClick){
								mOnCustomClickListener.onClick(x, y);
								Log.i(TAG, "== click ==");
							}
						}
					}, 200);
					firstClickTime = System.currentTimeMillis();
				}
			}
			break;
		}
		return true;
	}
	
	/**
	 * Starts at -1, so the first tap is never within 200 ms of it.
	 */
	long firstClickTime = -1l;
	boolean isDoubleClick = false;
	
	private OnCustomClickListener mOnCustomClickListener;
	public void setOnCustomClickListener(OnCustomClickListener mListener){
		mOnCustomClickListener = mListener;
	}
	
	/**
	 * 此类是焦点框类
	 */
	public static class FocusBox {

		/** 框线性大小 */
		private Rect boxRect;
		/** 焦点框的尺寸 */
		private int boxMaxSize;
		private int boxMinSize;
		/** 动画缩放，获取缩放的尺寸 */
		private ValueAnimator mAnimator;
		private View mView;
		private Paint mPaint;
		private int currentBoxSize;
		private Bitmap boxRectBitmap;
		public boolean isVisible;
        public int getBoxSize(){
            return currentBoxSize;
        }

		@SuppressLint("NewApi")
		public FocusBox(View view, int color, int boxMaxSize,int boxMinSize,float strokeWidth) {
			boxRect = new Rect();
			this.boxMaxSize = boxMaxSize;
			this.boxMinSize = boxMinSize;
			mView = view;
			mPaint = new Paint();
			mPaint.setColor(color);
			mPaint.setStrokeWidth(strokeWidth);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAntiAlias(true);
			// Int values for the stroked box; the bitmap box animates floats, which
			// onAnimationUpdate reads through Number.
			mAnimator = ValueAnimator.ofInt(this.boxMaxSize, this.boxMinSize);
			mAnimator.setDuration(300);
			currentBoxSize = boxMaxSize;
		}

		/**
		 * 自定义焦点图
		 */
		@SuppressLint({ "DrawAllocation", "NewApi" })
		public FocusBox(View view, Bitmap bmp, int boxMaxSize,int boxMinSize) {
			mView = view;
			this.boxMaxSize = boxMaxSize;
			this.boxMinSize = boxMinSize;
			// Scaled once to the max size; drawBox fits it to the shrinking box around the point.
			// An image that could not be decoded (null) draws no box.
			if (bmp != null) {
				boxRectBitmap = Bitmap.createScaledBitmap(bmp, this.boxMaxSize,
						this.boxMaxSize, false);
			}
			mAnimator = ValueAnimator.ofFloat(this.boxMaxSize, this.boxMinSize);
			mAnimator.setDuration(300);
			currentBoxSize = boxMaxSize;
		}
		
		@SuppressLint("NewApi")
		public void drawBox(Canvas canvas, Point point, int boxSize) {
			if (boxRect != null) {
				boxRect.left = point.x - boxSize / 2;
				boxRect.top = point.y - boxSize / 2;
				boxRect.bottom = point.y + boxSize / 2;
				boxRect.right = point.x + boxSize / 2;
				canvas.drawRect(boxRect, mPaint);
			}
			if (boxRectBitmap != null) {
				canvas.drawBitmap(boxRectBitmap, null, new Rect(point.x - boxSize / 2,
						point.y - boxSize / 2, point.x + boxSize / 2, point.y + boxSize / 2), mPaint);
			}
		}

		/**
		 * Uses autoHide 0, so the box hides as soon as the shrink ends.
		 */
		public void startFocusRender(){
			startFocusRender(0);
		}

		@SuppressLint("NewApi")
		public void startFocusRender(final int autoHide) {
			if (mAnimator != null) {
				isVisible = true;
				// The last tap's listeners go first, so cancelling its shrink posts no hide for the
				// new box and listeners don't pile up. Cancelling makes a new tap restart the shrink
				// from the max size.
				mAnimator.removeAllUpdateListeners();
				mAnimator.removeAllListeners();
				mAnimator.cancel();
				mAnimator.start();
				mAnimator
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

							public void onAnimationUpdate(
									ValueAnimator animValue) {
								// 图片焦点框的动画值为 Float，颜色焦点框为 Integer
								currentBoxSize = ((Number) animValue
										.getAnimatedValue()).intValue();
								if (mView != null) {
									mView.postInvalidate();
								}
							}
						});
				mAnimator.addListener(new OnAnimationListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if(autoHide >= 0){
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									isVisible = false;
									mView.postInvalidate();
								}
							}, autoHide);
						}
					}
				});
			}
		}
	}
}
