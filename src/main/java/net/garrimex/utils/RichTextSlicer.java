/*
 * Turns HTML with image tags into a vertical layout of text and image views in document order.
 * getRichTextView splits the content at each img tag. The pieces between tags become styled text.
 * Each src becomes an image view that is added at once and filled later by one background loader,
 * on the main thread, only while the fragment is still added.
 */
package net.garrimex.utils;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.garrimex.common.CustomConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shows a task's HTML content: its text, and the images that it names, loaded from their address. */
public class RichTextSlicer {
    /**
     * Captures a double-quoted src in any case, e.g. <IMG alt="x" src="a.png"> gives a.png; a tag
     * with a single-quoted or unquoted src stays in the text pieces.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]*?src=\"([^\"]+)\"[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

    public static LinearLayout getRichTextView(Context context, Fragment fragment, String content) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        Matcher image = IMAGE.matcher(content);
        int start = 0;
        while (image.find()) {
            addText(layout, content.substring(start, image.start()));
            addImage(layout, fragment, image.group(1));
            start = image.end();
        }
        addText(layout, content.substring(start));
        return layout;
    }

    @SuppressWarnings("deprecation")
    private static void addText(LinearLayout layout, String html) {
        // Blank pieces, such as the space between two adjacent images, make no view.
        if (html.trim().isEmpty()) {
            return;
        }
        CharSequence styled = Html.fromHtml(html);
        int end = styled.length();
        // fromHtml ends paragraphs with newlines; trimming them keeps blank lines out of the gap
        // above the next image.
        while (end > 0 && Character.isWhitespace(styled.charAt(end - 1))) {
            end--;
        }
        TextView text = new TextView(layout.getContext());
        text.setText(styled.subSequence(0, end));
        text.setTextColor(Color.parseColor(CustomConfig.CommonSetting.textColor));
        layout.addView(text);
    }

    private static void addImage(LinearLayout layout, Fragment fragment, String address) {
        ImageView image = new ImageView(layout.getContext());
        image.setAdjustViewBounds(true);
        image.setContentDescription(address);
        layout.addView(image);
        LOADER.execute(() -> {
            try (InputStream in = new URL(address).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (fragment.isAdded()) image.setImageBitmap(bitmap);
                });
            } catch (Exception e) {
                Log.w("RichTextSlicer", "cannot load " + address, e);
            }
        });
    }
}
