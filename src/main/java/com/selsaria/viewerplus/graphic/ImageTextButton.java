/*
 * Button with fixed padding and vertical centering that places a drawable resource on one chosen
 * side of its text.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A version of a specific Button by adding support for setting an icon to the left, right, top or bottom of its text.
 */
public class ImageTextButton extends TypefacedButton {

   public enum Position {
      LEFT,
      RIGHT,
      TOP,
      BOTTOM
   }
   
   public ImageTextButton (Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
   }

   public ImageTextButton (Context context) {
      super(context);
      init(context);
   }
   
   private void init (Context context) {
      // Keeps 3 pixels between the icon and the text.
      setCompoundDrawablePadding(3);
      setGravity(Gravity.CENTER_VERTICAL);
      setPadding(10, 10, 10, 10);
   }
   
   /**
    * Each call sets all four compound drawables, passing 0 for the three other sides, so any icon
    * set earlier on another side is removed.
    */
   public void setIcon(int image, Position position) {
      switch(position) {
      case LEFT:
         setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
         break;
      case RIGHT:
         setCompoundDrawablesWithIntrinsicBounds(0, 0, image, 0);
         break;
      case TOP:
         setCompoundDrawablesWithIntrinsicBounds(0, image, 0, 0);
         break;
      case BOTTOM:
         setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, image);
         break;
      }
   }

}
