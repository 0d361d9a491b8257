/*
 * Lays out attachment thumbnails in a grid and reports taps on them to a single listener, together
 * with the message id and the tapped thumbnail's full-size image string. Every thumbnail added
 * through addThumbnailView shares one click handler, which reads the image string back from the
 * view's tag.
 */
package com.rallerex.cyphr.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.rallerex.cyphr.comm.util.GFLog;

public class AttachmentThumbnailGrid extends GridLayout
{
    private long messageId;
    private Listener listener;

    public interface Listener
    {
        public void OnThumbnailClick(long messageId, String fullSizeImage);
    }

    public AttachmentThumbnailGrid(Context context)
    {
        super(context);
    }

    public AttachmentThumbnailGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AttachmentThumbnailGrid(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setMessageId(long messageId)
    {
        this.messageId = messageId;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * messageId is read when the click happens, not when the thumbnail was added, so after
     * setMessageId every existing thumbnail reports the new id. The tap is logged even when no
     * listener is set.
     */
    private OnClickListener thumbnailListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String fullSizeImage = (String) v.getTag();
            GFLog.log("thumb", "Thumbnail clicked, message=" + messageId + " fullsize=" + fullSizeImage);
            if (listener != null)
                listener.OnThumbnailClick(messageId, fullSizeImage);
        }
    };

    /**
     * The tag carries the full-size image string that the shared handler casts back to String.
     * Setting a non-String tag on the child elsewhere would make that cast throw
     * ClassCastException.
     */
    public void addThumbnailView(ImageView child, String fullSizeImage)
    {
        child.setOnClickListener(thumbnailListener);
        child.setTag(fullSizeImage);
        addView(child);
    }
}
