/*
 * Builds a non-cancelable Dialog that shows a centred message, a horizontal progress bar, and two
 * labels under the bar: a percentage and a "progress/max" count. Each setter stores its value in a
 * field and posts a message code to mHandler. handleMessage then reads the fields and updates the
 * views on the handler's thread. A code is not posted again while one with the same code is still
 * queued, so a burst of updates collapses into one redraw that shows the latest stored values.
 */
package com.torrolio.framework;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;

public class ModalProgressDialog
{
  private static final int FONT_MESSAGE_HEIGHT_DIP  = 24;              // font height for the message portion of the dialog
  private static final int FONT_PROGRESS_HEIGHT_DIP = 20;              // font height for the progress portion of the dialog
  /**
   * In integer math 24 * 5 / 2 gives 60. This dip height is used for the message and for both
   * progress labels.
   */
  private static final int TEXT_HEIGHT_DIP          = FONT_MESSAGE_HEIGHT_DIP * 5 / 2;  // text height of the message portion of dialog
  private static final String LOG_TAG = "ModalProgressDialog";
  
  public static final int STYLE_HORIZONTAL = 0;
  
  private static final int MESSAGE_UPDATE_MESSAGE       = 0;
  private static final int MESSAGE_UPDATE_MAXIMUM       = 1;
  private static final int MESSAGE_UPDATE_PROGRESS      = 2;
  private static final int MESSAGE_UPDATE_INDETERMINATE = 3;
  private static final int MESSAGE_UPDATE_DETERMINATE   = 4;
  
  private long lMax;
  private long lProgress;
  private String sMessage;
  private String sProgressNumberFormat = "%1d/%2d";
  
  private Dialog      mDialog;
  private ProgressBar mProgressBar;
  private TextView    mMessageView;
  private TextView    mProgressNumber;
  private TextView    mProgressPercent;
  private NumberFormat mProgressPercentFormat;
  
  /**
   * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
   * creates this object, and all view updates happen there.
   */
  public Handler mHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);
      switch (msg.what)
      {
        case MESSAGE_UPDATE_MESSAGE:
          if (mMessageView != null)
          {
            mMessageView.setText(sMessage);
          }
          break;
          
        case MESSAGE_UPDATE_MAXIMUM:
          if (mProgressBar != null)
          {
            // ProgressBar takes int values, so the long maximum is cast down here, and the
            // progress value is cast the same way below.
            mProgressBar.setMax((int)lMax);
          }
          break;

        case MESSAGE_UPDATE_PROGRESS:
          if (mProgressBar != null)
          {
            mProgressBar.setProgress((int)lProgress);
          } 
          if (mProgressPercent != null)
          {
            // This is a fraction, not a percent; the percent NumberFormat multiplies it by 100.
            // For example, progress 25 of max 200 gives 0.125, which shows as 12.50% in an English
            // locale.
            float fPercentage = ((float)lProgress/(float)lMax);
            mProgressPercent.setText(mProgressPercentFormat.format(fPercentage));
          }
          if (mProgressNumber != null)
          {
            // sProgressNumberFormat must accept two long arguments (progress, max); it shows
            // "progress/max" until a caller sets another.
            String text = String.format(sProgressNumberFormat, lProgress, lMax);
            mProgressNumber.setText(text);
          } 
          break;
          
        case MESSAGE_UPDATE_INDETERMINATE:
        case MESSAGE_UPDATE_DETERMINATE:
          if (mProgressBar != null)
          {
            // Both codes share this branch, and msg.what alone decides between indeterminate and
            // determinate.
            mProgressBar.setIndeterminate((msg.what==MESSAGE_UPDATE_INDETERMINATE));
          }
          break;
          
        default:
          break;
      }
    }
  };

  public ModalProgressDialog (Context aContext)
  {
    mDialog = new Dialog(aContext);
    mDialog.setCancelable(false);
    
    // Create a relative layout to hold our UI
    RelativeLayout rLayout = new RelativeLayout(aContext);
    RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    rLayout.setLayoutParams(rLayoutParams);
  
    // Convert the text height from dip to pixels
    int textHeight = (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ModalProgressDialog.TEXT_HEIGHT_DIP, aContext.getResources().getDisplayMetrics()));
    
    // Create a TextView to contain the message we display
    mMessageView = new TextView(aContext);
    // The fixed ids 1000 to 1003 let the RelativeLayout rules refer to each view. The bar sits
    // below the message, and the percent and count labels sit below the bar, aligned to its left
    // and right edges.
    mMessageView.setId(1000);
    mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ModalProgressDialog.FONT_MESSAGE_HEIGHT_DIP);
    // The text views use textHeight, which is the 60 dip height converted to pixels and rounded
    // up. Each label therefore keeps the same height whatever its font size.
    RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, textHeight);
    messageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    mMessageView.setLayoutParams(messageLayoutParams);
    rLayout.addView(mMessageView);

    // Create a progress bar to provide UI feedback
    mProgressBar = new ProgressBar(aContext, null, android.R.attr.progressBarStyleHorizontal);
    mProgressBar.setId(1001);
    RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    progressBarLayoutParams.addRule(RelativeLayout.BELOW, mMessageView.getId());
    mProgressBar.setLayoutParams(progressBarLayoutParams);
    rLayout.addView(mProgressBar);
    
    // TextView for percentage
    mProgressPercent = new TextView(aContext);
    mProgressPercent.setId(1002);
    mProgressPercent.setSingleLine();
    mProgressPercent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ModalProgressDialog.FONT_PROGRESS_HEIGHT_DIP);
    RelativeLayout.LayoutParams percentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, textHeight);
    percentLayoutParams.addRule(RelativeLayout.BELOW, mProgressBar.getId());
    percentLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, mProgressBar.getId());
    mProgressPercent.setLayoutParams(percentLayoutParams);
    rLayout.addView(mProgressPercent);

    // TextView for progress string
    mProgressNumber = new TextView(aContext);
    mProgressNumber.setId(1003);
    mProgressNumber.setSingleLine();
    mProgressNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ModalProgressDialog.FONT_PROGRESS_HEIGHT_DIP);
    RelativeLayout.LayoutParams textViewLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, textHeight);
    textViewLayoutParam.addRule(RelativeLayout.BELOW, mProgressBar.getId());
    textViewLayoutParam.addRule(RelativeLayout.ALIGN_RIGHT, mProgressBar.getId());
    mProgressNumber.setLayoutParams(textViewLayoutParam);
    rLayout.addView(mProgressNumber);
      
    // Configure dialog
    mDialog.getWindow().setContentView(rLayout, rLayoutParams);
    // An ARGB colour with partial alpha and zero RGB, so the window behind the content is
    // translucent black.
    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xB0000000));

    // NumberFormat for formated progress strings
    mProgressPercentFormat = NumberFormat.getPercentInstance();
    // Minimum and maximum are both set to two, so the percentage always shows exactly two
    // decimals.
    mProgressPercentFormat.setMinimumFractionDigits(2);
    mProgressPercentFormat.setMaximumFractionDigits(2);
  }

  /**
   * Skips posting when the same code is already queued. That queued message reads the fields only
   * when it runs, so it still shows the newest value.
   */
  private void onProgressChanged(int message)
  {
    if ((mHandler != null) && (mHandler.hasMessages(message) == false))
    {
      mHandler.sendEmptyMessage(message);
    }
  }
  
  public void dismiss()
  {
    if ((mDialog != null) && mDialog.isShowing())
    {
      mDialog.dismiss();
    }
  }

  public boolean isShowing()
  {
    return ((mDialog != null) && mDialog.isShowing());
  }
  
  public void setCancelable(boolean flag)
  {
    if (mDialog != null)
    {
      mDialog.setCancelable(flag);
    }
  }
  
  public void setCanceledOnTouchOutside(boolean cancel)
  {
    if (mDialog != null)
    {
      mDialog.setCanceledOnTouchOutside(cancel);
    }
  }

  /**
   * Only the indeterminate drawable is tinted. On Q and later the colour is multiplied in through
   * BlendModeColorFilter; older versions use the PorterDuff overload with the same multiply mode.
   */
  public void setColor(int color)
  {
    if (mProgressBar != null)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        mProgressBar.getIndeterminateDrawable().setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
      }
      else
      {
        mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
      }
    }
  }
  
  public void setIndeterminate(boolean indeterminate)
  {
    onProgressChanged(indeterminate ? MESSAGE_UPDATE_INDETERMINATE : MESSAGE_UPDATE_DETERMINATE);
  }
  
  public void setMax(long max)
  {
    // Setting the same maximum again posts nothing. A maximum of zero or less makes the bar
    // indeterminate, and anything above zero makes it determinate, before the new maximum is
    // posted.
    if (lMax != max)
    {
      lMax = max;
      
      setIndeterminate((max <= 0));
      
      onProgressChanged(MESSAGE_UPDATE_MAXIMUM);
    }
  }
  
  /**
   * text must be non-null because equals is called on it. Since sMessage starts null, the first
   * non-null message always compares unequal and is posted.
   */
  public void setMessage(String text)
  {
    // Don't update unless it has changed
    if (!text.equals(sMessage))
    {
      sMessage = text;
      
      onProgressChanged(MESSAGE_UPDATE_MESSAGE);
    }
  }
  
  /**
   * Progress only moves forward. With lProgress at 40, setProgress(30) and setProgress(40) are
   * both dropped, while 50 is stored and posted.
   */
  public void setProgress(long progress)
  {
    // Note: update calls are potentially disruptive UI operations
    // we may have gotten the M_PROGRESS notification out of order, so we throw away any progress values that are old.
    if (lProgress < progress)
    {
      lProgress = progress;
      
      onProgressChanged(MESSAGE_UPDATE_PROGRESS);
    }
  }
  
  /**
   * The format is read only when a progress message is handled, so a new one appears from the next
   * progress update.
   */
  public void setProgressNumberFormat(String format)
  {
    sProgressNumberFormat = format;
  }
  
  public void setProgressStyle(int style)
  {
    // Only the horizontal style is supported.
  }

  public void setTitle(String title)
  {
    if (mDialog != null)
    {
      mDialog.setTitle(title);
    }
  }
  
  /**
   * show and dismiss both check isShowing first, so repeated calls do nothing.
   */
  public void show()
  {
    if ((mDialog != null) && !mDialog.isShowing())
    {
      mDialog.show(); 
    }
  }
}
