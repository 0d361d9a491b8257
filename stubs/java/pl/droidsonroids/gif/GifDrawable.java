// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable; its native code is built for
// Android only and cannot load here): a Drawable showing the image's first frame, not animated.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(File file) throws IOException {
        super(null, firstFrame(BitmapFactory.decodeFile(file.getPath())));
    }

    public GifDrawable(InputStream stream) throws IOException {
        super(null, firstFrame(BitmapFactory.decodeStream(stream)));
    }

    private static Bitmap firstFrame(Bitmap bitmap) throws IOException {
        if (bitmap == null) throw new IOException("not a decodable image");
        return bitmap;
    }
}
