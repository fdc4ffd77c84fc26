/*
 * Replaces the stock alert dialog body with an inflated layout and routes the title, message,
 * submessage, content and button setters to views inside it. Each text setter shows its view only
 * when the text is non-empty and hides it with GONE otherwise, and the content container is shown
 * only while it has children. init runs in the constructor before any setter, which matters
 * because every setter uses the views it looks up. Button clicks are forwarded to the caller's
 * DialogInterface listener with this dialog and the button constant; the click handlers here call
 * no dismiss.
 */
package com.selsaria.viewerplus.graphic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class TypefacedAlertDialog extends AlertDialog {

   TextView    mTitle;
   View        mTitleDivider;
   TextView    mMessage;
   TextView    mSubmessage;
   ViewGroup   mContent;
   View        mButtons;
   Button         mBtnNegative;
   Button      mBtnNeutral;
   Button         mBtnPositive;

   public TypefacedAlertDialog (Context context) {
      // Uses AlertDialog's holo light theme constant.
      super(context, THEME_HOLO_LIGHT);
      init();
   }
   
   private void init() {
      // Inflated with no parent, so the layout is placed through setView rather than attached to a
      // container here.
      View alertLayout = getLayoutInflater().inflate(R.layout.typefaced_alert_dialog, null);
      mTitle = (TextView)alertLayout.findViewById(R.id.typefaced_alert_dialog_title);
      mTitleDivider = alertLayout.findViewById(R.id.typefaced_alert_dialog_title_divider);
      mMessage = (TextView)alertLayout.findViewById(R.id.typefaced_alert_dialog_message);
      mSubmessage = (TextView)alertLayout.findViewById(R.id.typefaced_alert_dialog_submessage);
      mContent = (ViewGroup)alertLayout.findViewById(R.id.typefaced_alert_dialog_content);
      mButtons = alertLayout.findViewById(R.id.typefaced_alert_dialog_buttons);
      mBtnNegative = (Button)alertLayout.findViewById(R.id.typefaced_alert_dialog_button_negative);
      mBtnNeutral = (Button)alertLayout.findViewById(R.id.typefaced_alert_dialog_button_neutral);
      mBtnPositive = (Button)alertLayout.findViewById(R.id.typefaced_alert_dialog_button_positive);
      setView(alertLayout);
   }

   /**
    * The title and its divider are shown or hidden together, so an empty title leaves no stray
    * divider line.
    */
   @Override
   public void setTitle (CharSequence title) {
      mTitle.setText(title);
      if(makeVisible(mTitle)){
         mTitle.setVisibility(View.VISIBLE);
         mTitleDivider.setVisibility(View.VISIBLE);
      }
      else{
         mTitle.setVisibility(View.GONE);
         mTitleDivider.setVisibility(View.GONE);
      }
   }
   
   @Override
   public void setTitle (int titleId) {
      mTitle.setText(titleId);
      if(makeVisible(mTitle)){
         mTitle.setVisibility(View.VISIBLE);
         mTitleDivider.setVisibility(View.VISIBLE);
      }
      else{
         mTitle.setVisibility(View.GONE);
         mTitleDivider.setVisibility(View.GONE);
      }
   }

   @Override
   public void setMessage(CharSequence message) {
      mMessage.setText(message);
      if(makeVisible(mMessage)){
         mMessage.setVisibility(View.VISIBLE);
      }
      else{
         mMessage.setVisibility(View.GONE);
      }
   }

   /**
    * Works like setMessage but on a second text line below it.
    */
   public void setSubmessage(CharSequence submessage) {
      mSubmessage.setText(submessage);
      if(makeVisible(mSubmessage)){
         mSubmessage.setVisibility(View.VISIBLE);
      }
      else{
         mSubmessage.setVisibility(View.GONE);
      }
   }
   
   /**
    * Null is ignored; after adding, the container is rechecked so it becomes visible once it has a
    * child.
    */
   public void addContent(View content){
      if(content != null){
         mContent.addView(content);
         makeVisible(mContent);
      }
   }

   
   /**
    * Removing the last child hides the container again through makeVisible.
    */
   public void removeContent(View content){
      if(content != null){
         mContent.removeView(content);
         makeVisible(mContent);
      }
   }
   
   public void clearContent(){
      mContent.removeAllViews();
      makeVisible(mContent);
   }
   
   @Override
   public void setContentView(View view) {
      clearContent();
      addContent(view);
   }

   @Override
   public void setContentView(int layoutResID) {
      // The inflated view passes through setContentView(View) and replaces any earlier content.
      setContentView(getLayoutInflater().inflate(layoutResID, null));
   }
   
   @Override
   public void setContentView(View view, ViewGroup.LayoutParams params) {
      // A null view just empties the container and leaves it hidden.
      if(view == null){
         clearContent();
         return;
      }
      if(params != null)
         view.setLayoutParams(params);
      setContentView(view);
   }

   @Override
   public void setButton(final int whichButton, CharSequence text, final DialogInterface.OnClickListener listener) {
      switch(whichButton){
         case BUTTON_POSITIVE:
            mBtnPositive.setText(text);
            mBtnPositive.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if(listener != null)
                     listener.onClick(TypefacedAlertDialog.this, whichButton);
               }});
            if(makeVisible(mBtnPositive)){
               mBtnPositive.setVisibility(View.VISIBLE);
               // Asks the button bar to lay out again so the newly shown button gets space.
               mButtons.requestLayout();
            }
            else{
               mBtnPositive.setVisibility(View.GONE);
            }
            break;
         case BUTTON_NEGATIVE:
            mBtnNegative.setText(text);
            mBtnNegative.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if(listener != null)
                     listener.onClick(TypefacedAlertDialog.this, whichButton);
               }});
            if(makeVisible(mBtnNegative)){
               mBtnNegative.setVisibility(View.VISIBLE);
               mButtons.requestLayout();
            }
            else{
               mBtnNegative.setVisibility(View.GONE);
            }
            break;
         case BUTTON_NEUTRAL:
            mBtnNeutral.setText(text);
            mBtnNeutral.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  if(listener != null)
                     listener.onClick(TypefacedAlertDialog.this, whichButton);
               }});
            if(makeVisible(mBtnNeutral)){
               mBtnNeutral.setVisibility(View.VISIBLE);
               mButtons.requestLayout();
            }
            else{
               mBtnNeutral.setVisibility(View.GONE);
            }
            break;
      }

   }
      
   /**
    * The ViewGroup overload sets visibility itself from the child count; the TextView overload
    * below only reports, and its callers set visibility.
    */
   private void makeVisible(ViewGroup vg){
      if(vg == null)
         return;
      if(vg.getChildCount() > 0){
         vg.setVisibility(View.VISIBLE);
      }
      else{
         vg.setVisibility(View.GONE);
      }
   }
   
   /**
    * Chosen for Button arguments too, since Button is a TextView; returns false for null or empty
    * text.
    */
   private boolean makeVisible(TextView tv){
      boolean ret = true;
      CharSequence text = tv.getText();
      if(text == null || text.length() <= 0){
         ret = false;
      }
      return ret;
   }
   
}
