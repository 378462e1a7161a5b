/*
 * Rescales views and text designed for a 1080×1920 reference screen to the current device.
 * initLayoutSetParams must run first: it stores the context and display size and derives the
 * static scale factors that every other method reads. Before that call the factors are zero, so
 * every scaled size comes out as 0. resetAllChildViewParam walks a view tree and sends each fixed
 * size, margin, padding, text size, max size and grid spacing through
 * calculateActualControlerSize. All state is static and shared by every caller.
 */
package com.selroto.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroto.handosce.tools.Tools;

/**
 * 用于支持不同屏幕密度下自适应
 * 采用的基准标准是1080p
 *
 */
@SuppressLint("NewApi")
public class SupportDisplay  {

    private static final float BASIC_SCREEN_WIDTH = 1080f;
    private static final float BASIC_SCREEN_HEIGHT = 1920f;

    /**
     * Public and writable, but only initLayoutSetParams assigns it here.
     */
    public static int mDisplayHeight;
    private static int mDisplayWidth;
    /**
     * Width ratio against the 1080 reference; a 720-pixel-wide display gives 0.6667.
     */
    public static float mLayoutScale;
    private static float mVerticalScale;
    /**
     * Kept statically for the tablet check in resetContrlerTextSize. Whatever context is passed
     * stays referenced until the next call.
     */
    private static Context context1;


    public static void initLayoutSetParams(Context context) {
        // A null context leaves every factor at its previous value, which is zero if no earlier
        // call succeeded.
        if (null != context) {
            context1 = context;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Point point = new Point();
            getSize(disp, point);
            mDisplayWidth = point.x;
            mDisplayHeight = point.y;
            mLayoutScale = mDisplayWidth / BASIC_SCREEN_WIDTH;
            mVerticalScale = mDisplayWidth / BASIC_SCREEN_HEIGHT;
            float density = context.getResources().getDisplayMetrics().density;
            // Density ratio against a reference density of 2.0: density 3.0 gives 0.6667, and
            // density 2.0 gives 1.
            mDensityScale = (BASIC_DENSITY / density);
        }
    }

    public static float getLayoutScale() {
        return mLayoutScale;
    }

    public static float getVerticalScale() {
        return mVerticalScale;
    }
    
    @SuppressLint("NewApi")
	public static void getSize(Display display, Point outSize) {
        // Display.getSize exists only from API 13. Older releases read width and height
        // separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(outSize);
        } else {
            outSize.x = display.getWidth();
            outSize.y = display.getHeight();
        }
    }
    
    private static final float BASIC_DENSITY = 2.0f;
    public static float mDensityScale;

    /****
     * 根据不同的版本的控件尺寸的大小
     * @param controlerSize
     * @param flag true表示横屏（按纵向比例计算），false按布局比例计算
     * @return 计算得到的实际下的控件大小
     */
    public static int calculateActualControlerSize(float controlerSize, boolean flag) {
        // Adding 0.5 before the int cast rounds positive results half up. For example, 100 at
        // scale 0.6667 becomes 66.67 + 0.5 = 67.17, which truncates to 67. Negative inputs
        // truncate toward zero, so -1 becomes 0.
        int actualSize = 0;
        if (flag) {
            actualSize = (int) (controlerSize * mVerticalScale + COMPLEMENT_VALUE);
        } else {
            actualSize = (int)(controlerSize * mLayoutScale + COMPLEMENT_VALUE);
        }

        return actualSize;
    }

    /**重新设定控件的文字大小值****/
    public static void resetContrlerTextSize(TextView textView, float textSize) {
    	
    	// Needs context1 from initLayoutSetParams. The size is set in raw pixels, so nothing
    	// scales it again. Example: 48 px on a 720-wide, density-2 phone gives 48 × 0.6667 × 1 ×
    	// 0.85 = 27.2 px; a tablet uses 0.75 instead of 0.85.
    	if (Tools.isTabletDevice(context1)) {
    		   textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textSize * mLayoutScale * mDensityScale*0.75)); 
           
		}else {
			 textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textSize * mLayoutScale * mDensityScale*0.85));
		}
    }
    
    public static void resetContrlerTextSizeY(TextView textView, float textSize) {
   	 // Uses the vertical factor and applies no tablet or phone reduction.
   	 textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * mVerticalScale * mDensityScale); 
        
   }
    
    /**重新设定控件的文字大小值****/
    public static void resetContrlerTextSize(Button textView, float textSize) {
    	 // Button is a TextView, so this just picks the TextView overload.
    	 resetContrlerTextSize((TextView)textView, textSize);
    }

    public static int getmDisplayWidth() {
        return mDisplayWidth;
    }

    public static int getmDisplayHeight() {
        return mDisplayHeight;
    }
    
    private static final float COMPLEMENT_VALUE = 0.5f;
	  
	  
	    /****
		  * 将布局中所有的参数重新设定，设定为适合当前设备的大小
		  *
		  * @param rootView
		  * @param flag true表示横屏（按纵向比例计算），false按布局比例计算
		  */
		public static void resetAllChildViewParam(ViewGroup rootView, boolean flag) {
			 //首先重新设定父布局的padding
			 setParentViewParam(rootView, flag);
			 //逐个重新设定子控件
			 int childCoutn = rootView.getChildCount();
			 // The root itself only has its padding rescaled; its size and margins stay unchanged.
			 // Child groups recurse, and leaf views are handled directly.
			 for (int i = 0; i < childCoutn; i++) {
				 View childView = rootView.getChildAt(i);
				 if(childView instanceof ViewGroup){
					 ViewGroup childViewGroup = (ViewGroup)childView;
					 setChildViewParam(childViewGroup, flag);
				 }else{
					 setViewParam(childView, flag);
				 }
				 
			 }
		 }

		 /*****
		  * 递归设定子布局及其子控件的尺寸
		  *
		  * @param parentView
		  * @param flag true表示横屏（按纵向比例计算），false按布局比例计算
		  */
		private static void setChildViewParam(ViewGroup parentView,
				boolean flag) {
			if (null != parentView) {
				// A group rescales its own parameters before its children, so each view in the
				// tree is visited exactly once per call.
				setViewParam(parentView, flag);
				
				int subCount = parentView.getChildCount();
				if (0 != subCount) {
					for (int j = 0; j < subCount; j++) {
						View subView = parentView.getChildAt(j);
						if(subView instanceof ViewGroup){
							 ViewGroup childViewGroup = (ViewGroup)subView;
							 setChildViewParam(childViewGroup, flag);
						 }else{
							 setViewParam(subView, flag);
						 }
					}
				}
			}
			
		}
		
		/**
		  * 设定布局的padding的大小
		  *
		  * @param flag
		  *            true表示横屏（按纵向比例计算），false按布局比例计算
		  */
		 private static void setParentViewParam(View view, boolean flag) {
			 int left;
			 int right;
			 int top;
			 int bottom;
			 int paddingLeft = view.getPaddingLeft();
			 // A padding of -1 is kept as it is. Every other value, zero included, goes through
			 // scaling, which leaves 0 at 0.
			 if(paddingLeft!=-1){
				 left = calculateActualControlerSize(paddingLeft, flag);
			 }else{
				 left = paddingLeft;
			 }
			 int paddingRight = view.getPaddingRight();
			 if(paddingRight!=-1){
				 right = calculateActualControlerSize(paddingRight, flag);
			 } else{
				 right = paddingRight;
			 }
			int paddingTop = view.getPaddingTop();
			 if(paddingTop!=-1){
				 top = calculateActualControlerSize(paddingTop, flag);
			 }else{
				 top = paddingTop;
			 }
			 int paddingBottom = view.getPaddingBottom();
			 if(paddingBottom!=-1){
				 bottom = calculateActualControlerSize(paddingBottom, flag);
			 }else{
				 bottom = paddingBottom;
			 }
			 view.setPadding(left, top, right, bottom);
		}
		 
		  /**
		  * 设定view的宽高、margin、padding及文字大小
		  *
		  * @param flag
		  *            true表示横屏（按纵向比例计算），false按布局比例计算
		  */
		 
		private static void setViewParam(View view,	boolean flag) {
			 //首先设定控件本身尺寸的大小
			 ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			 // The view must already have layout params, as it does once added to a parent, or
			 // this dereference throws.
			 int viewlayoutHeight = layoutParams.height;
			 // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are kept, so only explicit pixel sizes are
			 // scaled.
			 if(viewlayoutHeight!=ViewGroup.LayoutParams.MATCH_PARENT&&viewlayoutHeight!=ViewGroup.LayoutParams.WRAP_CONTENT)
				 layoutParams.height = calculateActualControlerSize(viewlayoutHeight, flag);
			 int viewLayoutWidth = layoutParams.width;
			 if(viewLayoutWidth!=ViewGroup.LayoutParams.MATCH_PARENT&&viewLayoutWidth!=ViewGroup.LayoutParams.WRAP_CONTENT)
				layoutParams.width = calculateActualControlerSize(viewLayoutWidth, flag);
			 
			 
			 // Everything below (margins, padding, text and grid spacing) applies only to these
			 // three params types. A view with any other params type gets only its width and
			 // height scaled.
			 if (layoutParams instanceof RelativeLayout.LayoutParams
					|| layoutParams instanceof LinearLayout.LayoutParams
					 || layoutParams instanceof FrameLayout.LayoutParams) {
                //进行设定margin的大小
                
                int left;
      			int right;
      			int top;
      			int bottom;
                
                if(layoutParams instanceof RelativeLayout.LayoutParams){
                	// view.getLayoutParams() returns the same object tested above, so these margin
                	// writes change the view's own params in place.
                	RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)view.getLayoutParams();
     			 int leftMargin = layoutParams2.leftMargin;
     			 if(leftMargin!=-1){
     				 layoutParams2.leftMargin = calculateActualControlerSize(leftMargin, flag);
     			 }
     			 int rightMargin = layoutParams2.rightMargin;
     			 if(rightMargin!=-1){
     				layoutParams2.rightMargin = calculateActualControlerSize(rightMargin, flag);
     			 } 
     			int topMargin = layoutParams2.topMargin;
     			 if(topMargin!=-1){
     				layoutParams2.topMargin = calculateActualControlerSize(topMargin, flag);
     			 }
     			 int bottomMargin = layoutParams2.bottomMargin;
     			 if(bottomMargin!=-1){
     				layoutParams2.bottomMargin = calculateActualControlerSize(bottomMargin, flag);
     			 }
			 }else if(layoutParams instanceof LinearLayout.LayoutParams){
				 LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)view.getLayoutParams();
      			 int leftMargin = layoutParams2.leftMargin;
      			 if(leftMargin!=-1){
      				 layoutParams2.leftMargin = calculateActualControlerSize(leftMargin, flag);
      			 }
      			 int rightMargin = layoutParams2.rightMargin;
      			 if(rightMargin!=-1){
      				layoutParams2.rightMargin = calculateActualControlerSize(rightMargin, flag);
      			 } 
      			int topMargin = layoutParams2.topMargin;
      			 if(topMargin!=-1){
      				layoutParams2.topMargin = calculateActualControlerSize(topMargin, flag);
      			 }
      			 int bottomMargin = layoutParams2.bottomMargin;
      			 if(bottomMargin!=-1){
      				layoutParams2.bottomMargin = calculateActualControlerSize(bottomMargin, flag);
      			 }
			 }else if(layoutParams instanceof FrameLayout.LayoutParams){
				 FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams)view.getLayoutParams();
      			 int leftMargin = layoutParams2.leftMargin;
      			 if(leftMargin!=-1){
      				 layoutParams2.leftMargin = calculateActualControlerSize(leftMargin, flag);
      			 }
      			 int rightMargin = layoutParams2.rightMargin;
      			 if(rightMargin!=-1){
      				layoutParams2.rightMargin = calculateActualControlerSize(rightMargin, flag);
      			 } 
      			int topMargin = layoutParams2.topMargin;
      			 if(topMargin!=-1){
      				layoutParams2.topMargin = calculateActualControlerSize(topMargin, flag);
      			 }
      			 int bottomMargin = layoutParams2.bottomMargin;
      			 if(bottomMargin!=-1){
      				layoutParams2.bottomMargin = calculateActualControlerSize(bottomMargin, flag);
      			 }
			 }
                 
      			 // Applies the same -1 rule to the view's own padding.
      			 int paddingLeft = view.getPaddingLeft();
      			 if(paddingLeft!=-1){
      				 left = calculateActualControlerSize(paddingLeft, flag);
      			 }else{
      				 left = paddingLeft;
      			 }
      			 int paddingRight = view.getPaddingRight();
      			 if(paddingRight!=-1){
      				 right = calculateActualControlerSize(paddingRight, flag);
      			 } else{
      				 right = paddingRight;
      			 }
     			int paddingTop = view.getPaddingTop();
      			 if(paddingTop!=-1){
      				 top = calculateActualControlerSize(paddingTop, flag);
      			 }else{
      				 top = paddingTop;
      			 }
      			 int paddingBottom = view.getPaddingBottom();
      			 if(paddingBottom!=-1){
      				 bottom = calculateActualControlerSize(paddingBottom, flag);
      			 }else{
      				 bottom = paddingBottom;
      			 }
     			 view.setPadding(left, top, right, bottom);
                
				// EditText and Button are both TextViews, so the TextView test covers all three.
				if (view instanceof EditText || view instanceof TextView) {
					TextView editText = (TextView) view;
					// getTextSize returns the current pixel size. Running the reset twice on the
					// same tree therefore applies the factors twice; the same is true of every
					// value scaled here.
					float textSize = editText.getTextSize();
					resetContrlerTextSize(editText, textSize);
					int maxHeight = editText.getMaxHeight();
					// -1 means the limit is set in lines rather than pixels, so it is left alone.
					if (maxHeight != -1) {
						editText.setMaxHeight(calculateActualControlerSize(maxHeight, flag));
					}
					int maxWidth = editText.getMaxWidth();
					if (maxWidth != -1) {
						editText.setMaxWidth(calculateActualControlerSize(maxWidth, flag));
					}
					
				}
				// On releases before JELLY_BEAN_MR1, GridView spacing stays unscaled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (view instanceof GridView) {
						GridView gridView = (GridView) view;
						int horizontalSpacing = gridView.getHorizontalSpacing();
						int verticalSpacing = gridView.getVerticalSpacing();
						gridView.setHorizontalSpacing(calculateActualControlerSize(horizontalSpacing, flag));
						gridView.setVerticalSpacing(calculateActualControlerSize(verticalSpacing, flag));
					}
				}
				
			 }
			
		}

}
