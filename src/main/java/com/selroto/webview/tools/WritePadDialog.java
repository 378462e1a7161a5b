/*
 * Captures a handwritten signature in a full-screen dialog and hands the drawn bitmap to a
 * DialogListener; an existing image can be passed in as the starting picture. onCreate builds the
 * window, sizes the stroke-width slider and wires the clear, checkbox, submit and cancel controls.
 * PaintView keeps an offscreen cache bitmap into which each finished stroke is drawn. The shared
 * PublicPara.bflag flag becomes true on any touch of the pad and false on clear, cancel or the
 * back key. Submit goes ahead only when that flag or settingClear is set; it saves the checkbox
 * state per user id, passes the cache bitmap to refreshActivity, dismisses and sends message 10 to
 * the handler.
 */
package com.selroto.webview.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handscore.model.PublicPara;
import com.selroto.handosce.R;
import com.selroto.handosce.RegistForPadActivity;
import com.selroto.handosce.tools.Tools;
import com.selroto.utils.SupportDisplay;
import com.selroto.webview.GlobalSetting;
import com.selroto.webview.RegisterPhoneActivity;

/**
 * Dialog holding the signature pad; the paint field is created by PaintView.init, so the slider
 * listener and clear rely on mView having been constructed first.
 */
public class WritePadDialog extends Dialog {
	private Rect mSrcRect, mDestRect;
	private Paint paint;
	static final int BRUSH_COLOR = Color.BLACK ;
	static final int BACKGROUND_COLOR = Color.WHITE;
	FrameLayout frameLayout;
	PaintView mView;
	Context context;
	DialogListener dialogListener;
	int mColorIndex;
	byte[] img;
	/**
	 * Set only by clear when a starting image was supplied, so a wiped pre-filled signature can
	 * still be submitted without a new stroke.
	 */
	private boolean settingClear=false;
	TextView Text_tablet_view;
	String name;
	String num;
	String score;
	WindowManager.LayoutParams layoutParams;
	/**
	 * Static, so every instance shares these values and the latest onCreate overwrites them.
	 */
	private static float mDensityScale,mLayoutScale;
	private static final float BASIC_DENSITY=2;
	private static final float BASIC_SCREEN_WIDTH=1080;
	private static final float BASIC_SCREEN_HEIGHT=1920;
	private static int mDisplayWidth;
	private static int mDisplayHeight;
	private float mVerticalScale;
	private static final int MIN_DELAY_TIME= 2000;
	/**
	 * Static, so the two-second submit debounce spans all dialog instances.
	 */
	private static long lastClickTime;
	TextView StudentName;
	TextView kaohao;
	TextView scoreText;
    TextView defen;
    Handler handler;
	public WritePadDialog(Context context, DialogListener dialogListener) {
		super(context, R.style.dialog);
		this.context = context;
		this.dialogListener = dialogListener;
		mVerticalScale = SupportDisplay.getVerticalScale();
		this.name="";
		this.num="";
		this.score="";
	}
	public WritePadDialog(Context context, DialogListener dialogListener,Handler handler) {
		super(context, R.style.dialog);
		this.context = context;
		this.dialogListener = dialogListener;
		mVerticalScale = SupportDisplay.getVerticalScale();
		this.name="";
		this.num="";
		this.score="";
        this.handler = handler;
	}
	/**
	 * Only this constructor fills the header texts; the first two use empty strings.
	 */
	public WritePadDialog(Context context, DialogListener dialogListener,Handler handler,String name,String num,String score) {
		super(context, R.style.dialog);
		this.context = context;
		this.dialogListener = dialogListener;
        this.handler = handler;
		mVerticalScale = SupportDisplay.getVerticalScale();
		this.name=name;
		this.num=num;
		this.score=score;
	}
	/**
	 * Leaves name, num and score null, so onCreate swaps the defen label text and shows no score;
	 * the image bytes are decoded later in PaintView.init.
	 */
	public WritePadDialog(Context context, DialogListener dialogListener, Handler handler, byte[] img) {
		super(context, R.style.dialog);
		this.context = context;
		this.handler = handler;
		this.dialogListener = dialogListener;
		this.img = img;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.write_pad);

       final SeekBar seekBar =(SeekBar) findViewById(R.id.seekBar);
		StudentName=(TextView)findViewById(R.id.StudentName);
		kaohao=(TextView)findViewById(R.id.kaohao);
        scoreText=(TextView)findViewById(R.id.score);
        defen=(TextView)findViewById(R.id.defen);
        StudentName.setText(name);
		// The exam number is shown in brackets only when it holds more than whitespace.
		if(num!=null&&!num.trim().equals("")){
			kaohao.setText("("+num+")");
		}
        if(score==null){
        	defen.setText("修改签名");
        }
		scoreText.setText(score);
		float mDensity = getContext().getResources()
				.getDisplayMetrics().density;
		// Ratio to a density-2 baseline, e.g. a density of 3 gives 2/3 ≈ 0.667.
		mDensityScale=BASIC_DENSITY/mDensity;
		WindowManager wm=(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp=wm.getDefaultDisplay();
		Point point=new Point();
		SupportDisplay.getSize(disp, point);
		mDisplayWidth=point. x;
		mDisplayHeight = point.y;
		mLayoutScale = mDisplayWidth/BASIC_SCREEN_WIDTH;
		// Divides the width by the baseline height. For a 1080-pixel-wide display this gives
		// 1080/1920 = 0.5625, which sizes the slider thumb and padding below.
		mVerticalScale = mDisplayWidth/BASIC_SCREEN_HEIGHT;
		mDensity = getContext().getResources().getDisplayMetrics().density;
		mDensityScale = BASIC_DENSITY / mDensity;
		mLayoutScale = mDisplayWidth / BASIC_SCREEN_WIDTH;
		boolean tabletDevice = Tools.isTabletDevice(getContext());
		// With scale 0.5625 the tablet thumb is (int)(120*0.5625+0.5) = 68 px and the padding
		// (int)(60*0.5625+0.5) = 34 px.
		if (tabletDevice){
			//平板
			int mBallWidth = (int) (120 * mVerticalScale + 0.5);
			int mBallHeight = (int) (120 * mVerticalScale + 0.5);
			BitmapDrawable drawable = getNewDrawable(context,R.drawable.circle,mBallWidth, mBallHeight);
			seekBar.setThumb(drawable);
			int mSeekBarPadding= (int) (60 * mVerticalScale + 0.5);
			seekBar.setPadding(mSeekBarPadding, 0 ,mSeekBarPadding, 0);
		} else {
			// 手机
			int mBallWidth = (int) (250 * mVerticalScale + 0.5);
			int mBallHeight = (int) (250 * mVerticalScale + 0.5);
			BitmapDrawable drawable = getNewDrawable(context ,R.drawable.circle, mBallWidth, mBallHeight);
			seekBar.setThumb(drawable);
			int mSeekBarPadding = (int) (50 * mVerticalScale + 0.5);
			seekBar.setPadding(mSeekBarPadding, 0, mSeekBarPadding, 0);
		}
		// Stroke width is progress plus textSize; with textSize at 15 the range runs from 15 to
		// 35.
		seekBar.setMax(20);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				paint.setStrokeWidth(progress + textSize);
			}

		});
        LinearLayout background = (LinearLayout) findViewById(R.id.ll_write_pad_background);
		SupportDisplay.resetAllChildViewParam(background,true);

        // The window is stretched to MATCH_PARENT in both directions and set fullscreen, so the
        // pad covers the whole display.
        layoutParams=getWindow().getAttributes();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(layoutParams);

        frameLayout = (FrameLayout) findViewById(R.id.tablet_view);

        // Constructing the view runs init, which creates the shared paint, so this must come
        // before any slider change or clear.
        mView = new PaintView(context);
        frameLayout.addView(mView);
		mView.requestFocus();
       
		Text_tablet_view=(TextView)findViewById(R.id.Text_tablet_view);

        final ImageView checkbox = (ImageView) findViewById(R.id.checkbox);
        LinearLayout checkboxMain = (LinearLayout) findViewById(R.id.checkboxMain);
        checkboxMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the remember flag that submit stores in preferences; check starts true.
                if (check){
                    checkbox.setBackgroundResource(R.drawable.unchecked);
                    check=false;
                }else {
                    checkbox.setBackgroundResource(R.drawable.checked);
                    check=true;
                }
            }
        });

		LinearLayout btn_clear = (LinearLayout) findViewById(R.id.tablet_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the hint text again, resets the stroke width to the 15-px base and wipes
                // the cache.
                Text_tablet_view.setVisibility(View.VISIBLE);
                seekBar.setProgress(0);
                textSize = 15f;
                mView.clear();
            }
        });
        Button btn_ok = (Button) findViewById(R.id.tablet_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks less than two seconds after the previous one are ignored.
				if (!isFastClick()){
					try {
						// No stroke since the last clear and no wiped starting image: a prompt is
						// shown and nothing is submitted.
						if (!PublicPara.bflag&&!settingClear) {
							new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT)
								.setTitle("提示")
								.setMessage("请先签名再点击提交")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
						} else if (PublicPara.bflag||settingClear) {
							SharedPreferences shp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
							GlobalSetting myApp = (GlobalSetting) context.getApplicationContext();
							myApp.setCheck(false);
							// A user id of "-1" skips the preference write and returns the bitmap
							// directly.
							if(myApp.getU_ID().equals("-1")) {
								dialogListener.refreshActivity(mView.getCachebBitmap());
								dismiss();
								Message msg=handler.obtainMessage();
								msg.what=10;
								handler.sendMessage(msg);
							} else {
								// Stores "1" or "0" under the user id in the private "user_info"
								// preferences and mirrors it in the application object; commit
								// writes synchronously.
								if (check) {
									shp.edit().putString(myApp.getU_ID(), "1").commit();
									myApp.setCheck(true);
								} else {
									shp.edit().putString(myApp.getU_ID(), "0").commit();
									myApp.setCheck(false);
								}
								// After a wiped starting image the stored value follows whether
								// the pad was drawn on again, overriding the checkbox result just
								// written.
								if (settingClear && !PublicPara.bflag) {
									shp.edit().putString(myApp.getU_ID(), "0").commit();
									myApp.setCheck(false);
								} else if (settingClear && PublicPara.bflag) {
									shp.edit().putString(myApp.getU_ID(), "1").commit();
									myApp.setCheck(true);
								}
								// Passes the cache bitmap itself, so the listener sees everything
								// committed to the pad, at the view's current cache size.
								dialogListener.refreshActivity(mView.getCachebBitmap());
								dismiss();
								Message msg=handler.obtainMessage();
								msg.what=10;
								handler.sendMessage(msg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
        LinearLayout btn_cancel = (LinearLayout) findViewById(R.id.tablet_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Cancelling forgets that a stroke was drawn, so the next dialog starts requiring
            	// a new signature.
            	PublicPara.bflag=false;
            	cancel();
            }
        });

    }

    /**
     * Decodes the resource, scales it to exactly dstWidth by dstHeight with filtering, and when
     * the bitmap carries no density sets the display's metrics as target density so the drawable
     * is not rescaled again.
     */
    public BitmapDrawable getNewDrawable(Context context, int restId ,int dstWidth, int dstHeight) {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), restId);
		bmp = Bitmap.createScaledBitmap(bmp,dstWidth,dstHeight,true);
		BitmapDrawable drawable = new BitmapDrawable(bmp);
		Bitmap bitmap = drawable.getBitmap() ;
		int density = bitmap.getDensity() ;
		if(density == Bitmap.DENSITY_NONE) {
			drawable.setTargetDensity(context.getResources().getDisplayMetrics());
		}
		return drawable;
	}
	/**
	 * Prompts the user to register: the positive button opens RegistForPadActivity on tablets, or
	 * RegisterPhoneActivity with extra "reg" = 1 on phones.
	 */
	public void dialog(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(str);

		builder.setTitle("提示");

		builder.setPositiveButton("注册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent =null;
				boolean tabletDevice = Tools.isTabletDevice(context);
				if(tabletDevice){
					intent = new Intent(context, RegistForPadActivity.class);
				}else{
					intent = new Intent(context, RegisterPhoneActivity.class);
					intent.putExtra("reg",1);
				}
				context.startActivity(intent);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}


	/**
	 * Base stroke width that the slider progress is added to.
	 */
	float textSize = 15f;
	boolean check = true;

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// Any key press clears the drawn flag before normal handling, such as back closing the
		// dialog.
		PublicPara.bflag=false;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drawing surface: finished strokes live in cachebBitmap, while path holds the stroke still in
	 * progress.
	 */
	class PaintView extends AppCompatImageView {
		private Path path;
		private Canvas cacheCanvas;
		private Bitmap cachebBitmap;
		private float cur_x, cur_y;


		public Bitmap getCachebBitmap() {
			return cachebBitmap;
		}

		public PaintView(Context context) {
			super(context);
			init();
		}


		private void init() {
            try{
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(textSize);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(BRUSH_COLOR);
                path = new Path();
				// With a starting image, the cache must match the frame's measured size, which is
				// known only after layout.
				if(img!=null){
					float verticalScale = SupportDisplay.getVerticalScale();
					int width1 = (int)(960*verticalScale+0.5);
					int height1 = (int)(1280*verticalScale+0.5);
					ViewTreeObserver vto=frameLayout.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int mWidth = frameLayout.getMeasuredWidth();
							int mHeight = frameLayout.getMeasuredHeight();
							cachebBitmap = Bitmap.createBitmap(mWidth,mHeight,
									Bitmap.Config.ARGB_8888);
							cacheCanvas = new Canvas(cachebBitmap);
							paint.setAntiAlias(true);
							cacheCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG)); //抗锯齿
							Bitmap header = BitmapFactory.decodeByteArray(img, 0,
									img.length,null);
							RectF rectF = new RectF(0,0,mWidth,mHeight);
							cacheCanvas.drawBitmap(header, null, rectF, null);
							// The listener removes itself after the first layout so the image is
							// drawn once; at or below JELLY_BEAN the older method name is used.
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
								frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						}
					});
				}else{
					float verticalScale = SupportDisplay.getVerticalScale();
					int width1 = (int)(960*verticalScale+0.5);
					int height1 = (int)(1280*verticalScale+0.5);
					// Runs from the constructor, before the view has been measured, so the zero
					// size throws here; onSizeChanged makes the white cache once real dimensions
					// arrive.
					cachebBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
							Bitmap.Config.ARGB_8888);
					cacheCanvas = new Canvas(cachebBitmap);
					cacheCanvas.drawColor(BACKGROUND_COLOR);
				}
            }catch (Exception e){
                e.printStackTrace();
            }
        }

		/**
		 * Fills the cache with the background colour, swapping the paint colour temporarily and
		 * restoring the brush colour, then repaints.
		 */
		public void clear() {
			if(img!=null){
				settingClear=true;
			}
			PublicPara.bflag=false;
            // The cache can still be null before the first size change, so there is nothing to
            // wipe.
            if (cacheCanvas != null) {
                paint.setColor(BACKGROUND_COLOR);
                cacheCanvas.drawPaint(paint);
                paint.setColor(BRUSH_COLOR);
                cacheCanvas.drawColor(BACKGROUND_COLOR);
                invalidate();
            }
		}

		/**
		 * The cache only grows, never shrinks: e.g. 800x600 cached and a new size of 1000x500
		 * gives 1000x600, with the old content at the top-left and the rest white.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw , int oldh){
            int curW =cachebBitmap != null ? cachebBitmap.getWidth():0 ;
            int curH =cachebBitmap != null ? cachebBitmap.getHeight():0 ;
            if(curW>=w&&curH>=h){
                return;
            }
            if(curW<w){
                curW=w;
            }
            if(curH<h){
                curH=h;
            }
            Bitmap newBitmap = Bitmap.createBitmap(curW,curH, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas();
            newCanvas.setBitmap(newBitmap);
            newCanvas.drawColor(BACKGROUND_COLOR);
            if(cachebBitmap !=null){
                newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
            }
            cachebBitmap= newBitmap;
            cacheCanvas = newCanvas ;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Draws the committed strokes first, then the live path on top, so the stroke in
			// progress is visible before it is committed.
			canvas.drawBitmap(cachebBitmap, 0, 0, null);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			// Any touch, even a tap without movement, marks the pad as signed.
			PublicPara.bflag=true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Text_tablet_view.setVisibility(View.GONE);
				cur_x = x;
				cur_y = y;
				path.moveTo(cur_x, cur_y);
				break;

			case MotionEvent.ACTION_MOVE:
				// Uses the previous point as control point and the new point as end, joining
				// samples into a smoothed line.
				path.quadTo(cur_x, cur_y, x, y);
				cur_x = x;
				cur_y = y;
				break;

			case MotionEvent.ACTION_UP:
				// On lift the stroke is drawn permanently into the cache and the live path is
				// emptied.
				cacheCanvas.drawPath(path, paint);
				path.reset();
				break;
			}
			invalidate();
			// Returning true keeps the following move and up events coming to this view.
			return true;
		}
	}

	/**
	 * Scales to a fixed 568x300 without keeping the aspect ratio, e.g. 1136x900 uses factors 0.5
	 * and 0.333.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int newW = 568;
		int newH = 300;
		float scaleW = ((float) newW) / w;
		float scaleH = ((float) newH) / h;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleW, scaleH);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,
				true);
		Log.i("resizedBitmap.width", resizedBitmap.getWidth() + "");
		Log.i("resizedBitmap.height", resizedBitmap.getHeight() + "");
		return resizedBitmap;
	}
	/**
	 * Returns true when less than two seconds have passed since the previous call. lastClickTime
	 * is updated even for ignored clicks, so clicks at 1000 and 2500 ms count as fast, and 3500 ms
	 * is still fast.
	 */
	public static boolean isFastClick() {
		boolean flag = true;
		long currentClickTime = System.currentTimeMillis();
		if ((currentClickTime - lastClickTime) >= MIN_DELAY_TIME) {
			flag = false;
		}
		lastClickTime = currentClickTime;
		return flag;
	}
}
