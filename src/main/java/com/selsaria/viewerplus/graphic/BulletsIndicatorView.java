/*
 * Draws a horizontal row of small filled circles, one per bullet, centered across the width
 * recorded during measurement, with one circle painted in the selected color and the rest in the
 * theme color. onMeasure stores the width that drawBullets centers against, and setBulletNumber
 * and setSelectedBullet decide what is drawn. Only setSelectedBullet requests a redraw, so a
 * change made through setBulletNumber, setPosition or a color setter shows at the next draw.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selsaria.viewerplus.R;

public class BulletsIndicatorView extends View{

   /**
    * Index of the highlighted circle; a value outside 0..bulletNumber-1 leaves every circle in the
    * theme color.
    */
   private int currentBulletSelected = 0;
   private int bulletNumber = 0;
   private Paint paint;
   private int selectedColor = getResources().getColor(R.color.caption_view_bullet_selected);
   private int	themeColor = getResources().getColor(R.color.caption_view_bullet_unselected);
   /**
    * Y coordinate of every circle center, in pixels from the top of the view.
    */
   private int bulletsTopMargin = 20;
   /**
    * Width taken from the last measure spec; it stays 0 until onMeasure has run.
    */
   private int parentWidth;

   public BulletsIndicatorView (Context context) {
      super(context);
      init();
   }

   public BulletsIndicatorView (Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public BulletsIndicatorView (Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   private void init() {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      
   }
   
   @Override
   protected void onDraw (Canvas canvas) {
      super.onDraw(canvas);
      drawBullets(canvas);
   }

   private void drawBullets (Canvas canvas) {
      // Starts at the left edge of a row bulletNumber*25 wide, centered in the view, plus half a
      // spacing to reach the first center. Example: width 300 and 4 bullets give (300-100)/2+12 =
      // 112, so centers fall at 112, 137, 162 and 187.
      int centerX  =   (parentWidth - (bulletNumber*25))/2+12; // 25 = distance between bullet centers
      int centerY  =   bulletsTopMargin;
      int radius   =   5;
      for(int i=0;i<bulletNumber;i++ ){
         if(i==currentBulletSelected){
            paint.setColor(getSelectedColor());
         }
         else{
            paint.setColor(getThemeColor());
         }
         canvas.drawCircle(centerX,centerY,radius,paint);
         centerX = centerX+25;
      }
   }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   // Uses the spec size whatever its mode; super.onMeasure has already set the measured
	   // dimensions.
	   int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
	   this.parentWidth=parentWidth;
   }

   public int getBulletNumber () {
      return bulletNumber;
   }

   public void setBulletNumber (int bulletNumber) {
      this.bulletNumber = bulletNumber;
   }

	public void setBulletsTopMargin (int bulletsTopMargin)
	{
		this.bulletsTopMargin = bulletsTopMargin;
	}
   
   public int getPosition(){
      return currentBulletSelected;
   }
   
   public int getSelectedColor () {
      return selectedColor;
   }

   public void setSelectedColor (int themeColor) {
      this.selectedColor = themeColor;
   }

   public int getThemeColor () {
      return themeColor;
   }

   public void setThemeColor (int themeColor) {
      this.themeColor = themeColor;
   }

   public void setPosition (int currentBulletSelected) {
      this.currentBulletSelected = currentBulletSelected;
   }

   /**
    * Unlike setPosition, this also invalidates so the new highlight is drawn at once.
    */
   public void setSelectedBullet (int position) {
      setPosition(position);
      invalidate();
   }
}
