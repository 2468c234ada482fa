/*
 * Builds Android layout containers, layout params and image buttons, each with a transparent
 * background. It also takes down a view tree so that detached views and their drawables stop
 * holding listeners, content and callbacks. unbindViewReferences works depth first: it clears each
 * child subtree before emptying the parent, then resets the view's own listeners and drawables,
 * and finishes with type-specific cleanup for image, text and web views.
 */
package com.admixer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ControlUtil {
    /**
     * horizontal selects HORIZONTAL orientation and false selects VERTICAL. The given layout
     * params are attached to the container as they are.
     */
    public static LinearLayout createLinearLayout(Context context, boolean horizontal,
        ViewGroup.LayoutParams layoutParams)
    {
        LinearLayout linearLayout = new LinearLayout(context);
        if(horizontal)
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        else
            linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        return linearLayout;
    }

    public static RelativeLayout createRelativeLayout(Context context,
        ViewGroup.LayoutParams layoutParams)
    {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        return relativeLayout;
    }

    public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height)
    {
        return new LinearLayout.LayoutParams(width, height);
    }

    public static RelativeLayout.LayoutParams createRelativeLayoutParams(int width, int height)
    {
        return new RelativeLayout.LayoutParams(width, height);
    }

    public static LinearLayout.LayoutParams createWrapLinearLayout()
    {
        return new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * FILL_PARENT is the older name for MATCH_PARENT and has the same value, so the view fills its
     * parent in both dimensions.
     */
    public static LinearLayout.LayoutParams createFillLinearLayout()
    {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    /**
     * The LinearLayout WRAP_CONTENT constant is inherited from ViewGroup.LayoutParams, so these
     * params are the same as a plain RelativeLayout wrap-content pair.
     */
    public static RelativeLayout.LayoutParams createWrapRelativeLayout()
    {
        return new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public static RelativeLayout.LayoutParams createFillRelativeLayout()
    {
        return new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    }

    /**
     * The transparent background leaves only the bitmap visible, without the default button frame.
     */
    public static ImageButton createImageButton(Context context, Bitmap imageBitmap,
        ViewGroup.LayoutParams layoutParams)
    {
        ImageButton imageButton = new ImageButton(context);
        imageButton.setLayoutParams(layoutParams);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setImageBitmap(imageBitmap);
        return imageButton;
    }
        
    /**
     * A null view returns at once, so the recursion can pass any child without checking it.
     */
    public static void unbindViewReferences(View view)
    {
        if(view == null)
            return;
        
        if (view instanceof ViewGroup) 
        {
            ViewGroup viewgroup = (ViewGroup) view;

            int nrOfChildren = viewgroup.getChildCount();
            
             // The children must be visited before removeAllViews below, because once they are
             // removed getChildAt can no longer reach them to clear them.
             for (int i = 0; i < nrOfChildren; i++) 
             {
                 View childView = viewgroup.getChildAt(i);
                 unbindViewReferences(childView);
             }

             // AdapterView subclasses throw on removeAllViews and on setOnClickListener. That is
             // why each of these resets is wrapped separately: one failure must not skip the
             // resets after it.
             try {
            	 viewgroup.removeAllViews();
			} catch (Throwable tob) { ; }
        }
        
        try {
        	view.setOnClickListener(null);
		} catch (Throwable tob) { ; }
        try {
        	view.setOnCreateContextMenuListener(null);
		} catch (Throwable tob) { ; }
        try {
        	view.setOnFocusChangeListener(null);
		} catch (Throwable tob) { ; }
        try {
        	view.setOnKeyListener(null);
        } catch (Throwable tob) { ; }
        try {
        	view.setOnLongClickListener(null);
        } catch (Throwable tob) { ; }
        try {
        	view.setOnClickListener(null);
        } catch (Throwable tob) { ; }
        
        // Clearing the drawable's callback stops the drawable from keeping a reference back to
        // this view.
        Drawable d = view.getBackground();
        if (d != null)
        	d.setCallback(null);
        
        if(view instanceof ImageView)
        {
        	ImageView imageView = (ImageView)view;
        	d = imageView.getDrawable();
            if (d != null)
            	d.setCallback(null);
            // Both the image drawable and the background are set to null, after the callback of
            // the old image has been cleared.
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);        	
        }
        
        if(view instanceof TextView)
        {
            TextView textView = (TextView)view;
            textView.setText(null);
        }
        
        // WebView.destroy leaves the WebView unusable, so it is the last step, taken after the
        // view is already out of its parent.
        if(view instanceof WebView)
        {
            WebView webView = (WebView)view;
            webView.destroyDrawingCache();
            webView.destroy();
        }
        
    }
}
