/*
 * Renders an IntroOutroTemplateView under Robolectric's native graphics with a vertical template:
 * a white 9x16 PNG background and one black "H" text element of size 100 spanning the full frame
 * width. The view is laid out at 270x480 and snapshotted at that preview size and again at the
 * 1080x1920 export size. textHeight measures the rows that hold dark pixels in each bitmap. The
 * export text must be more than three times as tall as the preview text, so text has to grow with
 * the snapshot rather than keep its preview pixel size.
 */
package com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.zensavan.videoandsetting.videos.merge.functions.inoutro.model.IntroOutroInfo;
import com.zensavan.videoandsetting.videos.merge.functions.inoutro.renderview.template.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A template snapshot drawn at the export size, larger than the preview, with native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroOutroSnapshotTest {
    @Test
    public void textScalesWithTheSnapshotSize() throws Exception {
        // The template is read from a file path, so the white background is written to a temporary
        // PNG.
        File background = File.createTempFile("template", ".png");
        Bitmap white = Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(background)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Element title = new Element();
        title.content = "H";
        title.fontName = "sans";
        title.frame = new Element.Frame();
        title.frame.width = 1f;
        title.text = new Element.Text();
        title.text.size = 100;
        title.text.color = "#000000";
        // as IntroOutroToolView selects a vertical template
        IntroOutroInfo info = new IntroOutroInfo();
        info.templateName = "title";
        // Both orientations share the path and element list, and isVertical picks the vertical
        // one.
        info.vTemplatePath = info.hTemplatePath = background.getPath();
        info.vElementList = info.hElementList = Collections.singletonList(title);
        info.isVertical = true;
        IntroOutroTemplateView view = new IntroOutroTemplateView(RuntimeEnvironment.getApplication());
        view.setIntroOutroInfo(info);
        // Measured and laid out at the preview size, the same size as the first snapshot.
        view.measure(View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 270, 480);

        int preview = textHeight(view.getSnapshot(270, 480));
        int export = textHeight(view.getSnapshot(1080, 1920));
        // The export side is four times the preview side (1080 / 270). Requiring more than three
        // times leaves room for glyph rounding, yet still fails if the text keeps its preview
        // size.
        assertTrue("text " + preview + " px tall at 270x480, " + export + " px at 1080x1920",
                preview > 0 && export > 3 * preview);
    }

    /** Rows from the first to the last that hold a dark pixel. */
    private static int textHeight(Bitmap bitmap) {
        // A pixel counts as dark when its red channel is below 128. Black text on white meets that
        // and the background does not. One dark pixel marks the whole row, so the inner loop
        // breaks early. top stays -1 and 0 is returned when no row is dark.
        int top = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    top = top < 0 ? y : top;
                    bottom = y;
                    break;
                }
            }
        }
        return top < 0 ? 0 : bottom - top + 1;
    }
}
