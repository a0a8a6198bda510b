/*
 * Button whose width follows the aspect ratio of its current background bitmap while keeping the
 * height the layout gives it. onMeasure measures once normally to learn the height, then measures
 * again with exact specs for both dimensions.
 */
package de.milarel.ProSkat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class MyAspectedWidthButton extends Button {
  public MyAspectedWidthButton(Context context) {
      super(context);
  }

  public MyAspectedWidthButton(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
  }

  public MyAspectedWidthButton(Context context, AttributeSet attributeSet, int defStyle) {
      super(context, attributeSet, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Get the background drawable from this button's StateListDrawable
      StateListDrawable background = (StateListDrawable) getBackground();
      // Requires the background to be a StateListDrawable whose current state draws a
      // BitmapDrawable; any other drawable throws ClassCastException here.
      BitmapDrawable drawable = (BitmapDrawable) background.getCurrent();

      // Get the aspect ratio of the background drawable
      float drawableAspectRatio =
              (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();

      // Create specs for measuring this button
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int height = getMeasuredHeight();
      int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
      // Example: a 200 by 100 bitmap and a measured height of 48 give a ratio of 2.0 and an exact
      // width of 96.
      int widthSpec = MeasureSpec.makeMeasureSpec(Math.round(height * drawableAspectRatio), MeasureSpec.EXACTLY);

      // Measure this button according to its original height, but proportional width
      super.onMeasure(widthSpec, heightSpec);
  }
}
