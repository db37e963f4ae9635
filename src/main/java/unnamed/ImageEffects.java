/*
 * Builds tinted and partly transparent copies of MIDP images by rewriting the alpha byte of ARGB
 * pixel arrays. tintImage fills a new image with a solid colour. It then reads the source pixels
 * with getRGB, sets their alpha with the routine chosen by type, and draws them back with alpha
 * blending so the colour shows through. Images above pixelThreshold pixels are handled in vertical
 * strips, and type 2 then maps each strip pixel to its whole-image position. makeTransparent
 * separately clears near-white pixels or pixels equal to the first one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageEffects {
    /**
     * Pixel count above which tintImage works in strips; it also sizes each strip to hold about
     * this many pixels.
     */
    private static int pixelThreshold = 10000;

    /**
     * Gives every pixel alpha aStart, or 1 when aStart is 1 or less, and drops the old alpha byte.
     * Pixels whose 24-bit colour equals aEnd get 1 and those equal to amtIncrease get 250.
     * Example: aStart 128 turns 0xFF336699 into 0x80336699.
     */
    public static void setAlphaByColor(int[] arr, int aStart, int aEnd, int amtIncrease) {
        int alphaNew;
        int alpha = aStart, length = arr.length;
        for (int i = 0; i < length; i++) {
            int rgb = arr[i] & 0xffffff;
            alphaNew = 1;
            if (aEnd == rgb) {//minimum alpha
                alphaNew = 1;
            } else if (amtIncrease == rgb) {//highest alpha
                alphaNew = 250;
            } else if (alpha > 1) {//intermediate alpha
                alphaNew = alpha;
            }
            arr[i] = rgb + (alphaNew << 24);
        }
    }

    /**
     * Same colour rules as setAlphaByColor, but alpha restarts at aStart every pixelDistance
     * pixels and rises by one per pixel, staying below 250. Example: aStart 100 with pixelDistance
     * 4 gives 101, 102, 103, 104, then 101 again.
     */
    public static void setAlphaWave(int[] arr, int aStart, int aEnd, int amtIncrease, int pixelDistance) {
        int alphaNew;
        int alpha = aStart, length = arr.length;
        for (int i = 0; i < length; i++) {
            if (i % pixelDistance == 0) {
                alpha = aStart;
            }
            alpha = (alpha + 1 < 250) ? (alpha + 1) : alpha;

            int rgb = arr[i] & 0xffffff;
            alphaNew = 1;
            if (aEnd == rgb) {//minimum alpha
                alphaNew = 1;
            } else if (amtIncrease == rgb) {//highest alpha
                alphaNew = 250;
            } else if (alpha > 1) {//intermediate alpha
                alphaNew = alpha;
            }
            arr[i] = rgb + (alphaNew << 24);
        }
    }

    /**
     * Alpha depends on the row i / pixelDistance: it is aStart on the middle row and grows by
     * gradientAmt per row toward top and bottom, taken modulo 250, with any result below aStart
     * set to 250. Example: 10 rows and aStart 50 give gradientHalf 5 and gradientAmt 40; row 0
     * wraps 250 to 0 and becomes 250, row 2 gets 170, row 5 gets 50.
     */
    public static void setAlphaGradient(int[] arr, int aStart, int aEnd, int amtIncrease, int pixelDistance) {
        int alphaNew;
        int alpha = aStart, length = arr.length;
        // With fewer than two rows of pixelDistance pixels this is 0 and the next line throws
        // ArithmeticException.
        int gradientHalf = arr.length / pixelDistance / 2;
        int gradientAmt = (250 - aStart) / gradientHalf;

        for (int i = 0; i < length; i++) {
            int step = i / pixelDistance;
            int modifier = gradientHalf - step > 0 ? (gradientHalf - step) : ((step - gradientHalf));
            alpha = (aStart + (modifier * gradientAmt)) % 250;
            if (alpha < aStart) {
                alpha = 250;
            }

            int rgb = arr[i] & 0xffffff;
            alphaNew = 1;
            if (aEnd == rgb) {//minimum alpha
                alphaNew = 1;
            } else if (amtIncrease == rgb) {//highest alpha
                alphaNew = 250;
            } else if (alpha > 1) {//intermediate alpha
                alphaNew = alpha;
            }
            arr[i] = rgb + (alphaNew << 24);
        }
    }

    // maps an index inside a column strip to its index in the whole image
    private static int computeIndex(int x, int y, int gradientHalf, int aStart) {
        // Example: strip width 4 as gradientHalf, image width 20 as aStart, strip 2 as y; x 9 is
        // strip row 2, column 1, giving 1 + 8 + 2 * 20 = 49.
        int xB = x % gradientHalf + y * gradientHalf;

        int yB = x / gradientHalf;
        int returnVal = xB + yB * aStart;
        return returnVal;

    }

    // when mode is 1, adds the position within the row to alpha, capped at 250
    private static int clampAlphaStep(int i, int mode, int gradientHalf, int alpha) {
        return (mode == 1 && (alpha = alpha + i % gradientHalf) > 250 ? 250 : alpha);
    }

    /**
     * Returns the 24-bit colour with alpha set to the given value when above 1, otherwise 1.
     */
    private static int withAlpha(int argb, int alpha) {
        int alphaNew = 1;
        int rgb = argb & 0xffffff;
        if (-1 == rgb) {//minimum alpha
            alphaNew = 1;
        } else if (-1 == rgb) {//highest alpha
            alphaNew = 250;
        } else if (alpha > 1) {//intermediate alpha
            alphaNew = alpha;
        }
        rgb = rgb + (alphaNew << 24);
        return rgb;
    }

    /**
     * As tintImage calls it, aStart is the image width, amtIncrease the base alpha and y the strip
     * number. Each pixel's alpha is therefore the base plus its column in the whole image, capped
     * at 250. Example: base 100 at index 49 of a 20-wide image gives 109.
     */
    private static void applyAlphaPass(int[] arr, int aStart, int aEnd, int amtIncrease, int y, int gradientHalf) {
        for (int i = 0; i < arr.length; i++) {
            int index = computeIndex(i, y, gradientHalf, aStart);
            int alpha = clampAlphaStep(index, 1, aStart, amtIncrease);
            arr[i] = withAlpha(arr[i], alpha);
        }
    }

    /**
     * A masked 24-bit colour never equals -1, so these wrappers apply only the alpha rule.
     */
    public static void setAlphaSimple(int[] arr, int aStart, int pixelDistance) {
        setAlphaByColor(arr, aStart, -1, -1);
    }

    public static void setGradientAlpha(int[] arr, int aStart, int pixelDistance) {
        setAlphaGradient(arr, aStart, -1, -1, pixelDistance);
    }

    public static void setWaveAlpha(int[] arr, int aStart, int pixelDistance) {
        setAlphaWave(arr, aStart, -1, -1, pixelDistance);
    }

    public static Image tintImage(Image image, int color, int aStart, int type) {

        int pixelsTotal = image.getWidth() * image.getHeight();
        // The source pixels are blended onto this solid colour, so lower alpha shows more of the
        // tint.
        Image newImage = Image.createImage(image.getWidth(), image.getHeight());
        Graphics g = newImage.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
        if (pixelsTotal > pixelThreshold) {
            // Strip width in columns, about pixelThreshold / height. Example: 200x100 gives 200 *
            // 10000 / 20000 = 100, so times is 2 and left is 0. A height above pixelThreshold
            // makes this 0, and the division below then throws.
            int pixelDistance = image.getWidth() * pixelThreshold / pixelsTotal;
            int top = 0;
            int times = image.getWidth() / pixelDistance;
            int left = image.getWidth() % pixelDistance;
            int[] buffer = new int[image.getHeight() * pixelDistance];

            for (int i = 0; i < times; i++) {
                image.getRGB(buffer, 0, pixelDistance, pixelDistance * i, top, pixelDistance, image.getHeight());
                // Any other type draws the pixels with their own alpha unchanged.
                if (type == 0) {
                    setAlphaSimple(buffer, aStart, pixelDistance);
                } else if (type == 1) {
                    setGradientAlpha(buffer, aStart, pixelDistance);
                } else if (type == 2) {
                    applyAlphaPass(buffer, image.getWidth(), image.getHeight(), aStart, i, pixelDistance);
                }
                g.drawRGB(buffer, 0, pixelDistance, pixelDistance * i, top, pixelDistance, image.getHeight(), true);
            }

            // The last strip is left columns wide but reuses the buffer and its scan length.
            image.getRGB(buffer, 0, pixelDistance, pixelDistance * times, top, left, image.getHeight());
            if (type == 0) {
                setAlphaSimple(buffer, aStart, pixelDistance);
            } else if (type == 1) {
                setGradientAlpha(buffer, aStart, pixelDistance);
            } else if (type == 2) {
                applyAlphaPass(buffer, image.getWidth(), image.getHeight(), aStart, times, pixelDistance);
            }
            g.drawRGB(buffer, 0, pixelDistance, pixelDistance * times, top, left, image.getHeight(), true);

        } else {
            int[] buffer = new int[image.getWidth() * image.getHeight()];
            image.getRGB(buffer, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            if (type == 0) {
                setAlphaSimple(buffer, aStart, image.getWidth());
            } else if (type == 1) {
                setGradientAlpha(buffer, aStart, image.getWidth());
            } else if (type == 2) {
                setWaveAlpha(buffer, aStart, image.getWidth());
            }
            g.drawImage(Image.createRGBImage(buffer, image.getWidth(), image.getHeight(), true), 0, 0, 0);
        }
        return newImage;
    }

    /**
     * True only when blue, green and red are each at least 200; alpha is ignored.
     */
    private static boolean isNearWhite(int pixel) {
        if ((pixel & 0xff) < 200) {
            return false;
        }
        if (((pixel & 0xff00) >> 8) < 200) {
            return false;
        }
        if (((pixel & 0xff0000) >> 16) < 200) {
            return false;
        }
        return true;
    }

    /**
     * @param compareZeroIndex if false, it will make any near white color transparent.
     *                         if true, it will make all pixel colors that are the same color as index 0 transparent.
     * @return a transparent overlay version of the image
     */
    public static Image makeTransparent(Image imgSrc, boolean compareZeroIndex) {
        int[] original = new int[imgSrc.getHeight() * imgSrc.getWidth()];//one ARGB value per pixel
        imgSrc.getRGB(original, 0, imgSrc.getWidth(), 0, 0, imgSrc.getWidth(), imgSrc.getHeight());
        // Read before the loop because index 0 is itself cleared on the first pass; the compare
        // includes alpha.
        int inputRGB = original[0];
        for (int j = 0; j < original.length; j++) {
            if (!compareZeroIndex) {//use a threshold to determine if a pixel is white/near-white
                if (isNearWhite(original[j])) {
                    original[j] = 0x00000000;
                }
            } else {//use a strict compare to determine if a pixel equals the first pixel
                if (original[j] == inputRGB) {
                    original[j] = 0x00000000;
                }
            }
        }
        return Image.createRGBImage(original, imgSrc.getWidth(), imgSrc.getHeight(), true);
    }

}
