package com.rallerex.cyphr.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Attachment;
import com.rallerex.cyphr.model.Message;

import java.io.File;
import java.net.URI;

import pl.droidsonroids.gif.GifDrawable;

/**
 * One page of the full-screen viewer: the first image attachment of one message.
 */
public class FullscreenImagePagerFragment extends Fragment {

    private static final String MESSAGE_ID = "MessageId";

    public static Fragment instantiateWithArgs(Context context, Long messageId) {
        Bundle args = new Bundle();
        args.putLong(MESSAGE_ID, messageId);
        FullscreenImagePagerFragment fragment = new FullscreenImagePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        Message message = GFApplication.getInstance().getController().getDaoContainer().modelSession
                .getMessageDao().load(getArguments().getLong(MESSAGE_ID));
        for (Attachment attachment : message.getAttachments()) {
            if (attachment.getFileUri() == null || !attachment.getMimeType().startsWith("image/")) {
                continue;
            }
            if ("image/gif".equals(attachment.getMimeType())) {
                try {
                    imageView.setImageDrawable(new GifDrawable(new File(URI.create(attachment.getFileUri()))));
                } catch (Exception e) {
                    GFLog.log("FullscreenImage", "gif could not be shown: " + e);
                }
            } else {
                ImageLoader.getInstance().displayImage(attachment.getFileUri(), imageView);
            }
            break;
        }
        return imageView;
    }
}
