/*
 * Shared drawing constants, namely font families, skip/auto mode codes and numbered wipe effect
 * codes, plus static helpers that scale a bitmap by a factor and estimate screen density from the
 * canvas height.
 */
package net.torrario.avg.atled;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

public class TCanvas {
    public static final boolean kindle = false;
    public static final Typeface gpFontFamily = Typeface.MONOSPACE;
    public static final Typeface amFontFamily = Typeface.DEFAULT;

    /**
     * Mode codes for message advancing; ModeOff is zero.
     */
    public static final int ModeOff = 0;
    public static final int ModeSkip = 1;
    public static final int ModeAuto = 2;

    // Wipe effects
    public static final int WipeNone = 0;
    public static final int WipeFlash = 1;
    public static final int WipeFade = 2;
    public static final int WipeFadeInMessage = 3;
    public static final int WipeFadeOutMessage = 4;
    public static final int WipeHTBlind = 5;
    public static final int WipeHBBlind = 6;
    public static final int WipeVLBlind = 7;
    public static final int WipeVRBlind = 8;
    public static final int WipeTtoB = 9;
    public static final int WipeBtoT = 10;
    public static final int WipeLtoR = 11;
    public static final int WipeRtoL = 12;
    public static final int WipeHin = 13;
    public static final int WipeHout = 14;
    public static final int WipeVin = 15;
    public static final int WipeVout = 16;
    public static final int WipeHShutter = 17;
    public static final int WipeVShutter = 18;
    public static final int WipeBoxin = 19;
    public static final int WipeBoxout = 20;
    public static final int WipeRRotate = 21;
    public static final int WipeLRotate = 22;
    public static final int WipeScrollUp = 23;
    public static final int WipeScrollDown = 24;
    public static final int WipeScrollLeft = 25;
    public static final int WipeScrollRight = 26;
    public static final int WipeMaskStep = 27;
    public static final int WipeMask = 28;
    public static final int WipeShake = 29;
    public static final int WipeShakeV = 30;
    public static final int WipeShakeH = 31;
    public static final int WipeShake2 = 32;
    public static final int WipeShakeV2 = 33;
    public static final int WipeShakeH2 = 34;

    public static final int WipeScrollPitch = 1;

    // Returns a scaled copy, the source itself when no scaling is needed, or null on failure
    public static Bitmap scalingBitmap(Bitmap srcbmp, float aspect) {
        Bitmap destbmp = null;
        // A null source or a factor of exactly 1.0 returns the argument itself, so null stays
        // null.
        if ((srcbmp != null) && (aspect != 1.0f)) {
            // Sizes are truncated: 200x100 at 1.5 gives 300x150, and 100 at 0.333 gives 33.
            int width = (int) (srcbmp.getWidth() * aspect);
            int height = (int) (srcbmp.getHeight() * aspect);
            try {
                // The filter flag requests smoothed scaling; if it throws, destbmp stays null and
                // null is returned.
                destbmp = Bitmap.createScaledBitmap(srcbmp, width, height, true);
            } catch (Exception e) {
                // Error scaling bitmap;
            }
        } else {
            destbmp = srcbmp;
        }
        return destbmp;
    }

    // Density estimated from the canvas height
    public static float getPixelDensity(Context context) {
        Avg avg = Avg.avg(context);
        // Uses the current pixel height of the shared canvas view.
        int height = avg.tcanvas.getHeight();

        // Below 480 gives 1.0, 480 to 639 gives 1.5, 640 to 1079 gives 2.0, and 1080 and above
        // gives 3.0; for example, 720 gives 2.0.
        if (height < 480) {
            return 1.0f;
        } else if (height >= 640 && height < 1080) {
            return 2.0f;
        } else if (height >= 1080) {
            return 3.0f;
        } else {
            return 1.5f;
        }
    }
}
