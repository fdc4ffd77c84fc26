/*
 * Measures itself to the largest size that keeps the drawable's aspect ratio, filling either the
 * available width or the available height. With no drawable, or a zero available height or
 * intrinsic height, it falls back to ImageView's normal measuring. Layout only logs the final
 * bounds.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

/**
 * Sizes its bounds to show the whole drawable contained within.
 */
public class ImageViewFullySizable extends ImageView {

   private static final Logger log = LoggerFactory.getLogger(ImageViewFullySizable.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
   
   
   public ImageViewFullySizable (Context context) {
      super(context);
   }

   public ImageViewFullySizable (Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ImageViewFullySizable (Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }
   
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      Drawable drawable = getDrawable();
      if(drawable != null){
         int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
         int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
         int imageWidth = drawable.getIntrinsicWidth();
         int imageHeight = drawable.getIntrinsicHeight();
         // Both values are divisors below; a zero falls through to super.onMeasure.
         if(availableHeight != 0 && imageHeight != 0){
            float availableSizeAspectRatio = (float)availableWidth/(float)availableHeight;
            float imageSizeAspectRatio = (float)imageWidth/(float)imageHeight;
            log.debug("onMeasure available space " + availableWidth + ", " + availableHeight + " ratio: " + availableSizeAspectRatio);
            log.debug("onMeasure image size " + imageWidth + ", " + imageHeight + " ratio: " + imageSizeAspectRatio);
            int w,h;
            // A wider available box than the image means height is the limit. Example: available
            // 400x400 (ratio 1.0) and image 100x200 (ratio 0.5) give h=400, w=ceil(400*0.5)=200.
            // Available 400x300 and image 200x100 (ratio 2.0) give w=400, h=ceil(400/2.0)=200.
            if(availableSizeAspectRatio > imageSizeAspectRatio){
               log.debug("availableSizeAspectRatio > imageSizeAspectRatio");
               h = availableHeight; 
               w = (int)Math.ceil(h * imageSizeAspectRatio);
            }
            else{
               log.debug("availableSizeAspectRatio <= imageAspectRatio");
               w = availableWidth;
               h = (int)Math.ceil(w / imageSizeAspectRatio);
            }
            log.debug("onMeasure: setMeasuredDimension" + w + ", " + h);
            // Sets the size directly and returns so super.onMeasure cannot overwrite it.
            setMeasuredDimension(w,h);
            return;
         }
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      log.debug("onLayout: " + left + ", " + top + ", " + right + ", " + bottom);
   }

}
