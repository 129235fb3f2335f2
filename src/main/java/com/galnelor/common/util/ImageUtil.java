/*
 * Image scaling helpers that decode image bytes, scale them with AWT and encode the result as JPEG
 * bytes. Both public entry points wrap the data in a CreateThumbnail, ask it for a scaled
 * ImageIcon, and pass that icon back to exportThumbnail. exportThumbnail paints the icon onto an
 * RGB buffer and writes it with ImageIO. Null or empty input is returned unchanged, and encoding
 * failures are logged to the thumbnail logger and yield null.
 */
package com.galnelor.common.util;

import com.galnelor.common.log.Logger;
import com.galnelor.common.log.LoggerManager;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageUtil {
    public static byte[] resizeImageAsJPG(byte[] imageData, int maxWidth) throws IOException {
        if (imageData == null || imageData.length == 0) {
            return imageData;
        }
        CreateThumbnail creator = new CreateThumbnail(imageData);
        // Taking the minimum never enlarges the image: a 1920x1080 source with maxWidth 640
        // becomes 640x360, while a 400-pixel-wide source stays 400 wide.
        int newWidth = Math.min(maxWidth, creator.getOriginalWidth());
        ImageIcon thumb = creator.getThumbnail(newWidth, CreateThumbnail.HORIZONTAL);
        return creator.exportThumbnail(thumb, CreateThumbnail.IMAGE_JPG);
    }

    public static byte[] resizeImageAsJPG(byte[] imageData, int width, int height) throws IOException {
        if (imageData == null || imageData.length == 0) {
            return imageData;
        }
        CreateThumbnail creator = new CreateThumbnail(imageData);
        // Both dimensions are fixed here, so the aspect ratio is not kept.
        ImageIcon thumb = creator.resize(width, height);
        return creator.exportThumbnail(thumb, CreateThumbnail.IMAGE_JPG);
    }

    static class CreateThumbnail {
        /**
         * Direction codes for getThumbnail; only HORIZONTAL is tested for, so any other value
         * scales by height.
         */
        public static final int VERTICAL = 0;
        public static final int HORIZONTAL = 1;
        public static final String IMAGE_JPEG = "jpeg";
        public static final String IMAGE_JPG = "jpg";
        public static final String IMAGE_PNG = "png";
        private ImageIcon image;

        public CreateThumbnail(byte[] data) {
            // ImageIcon loads the image fully before returning, so its width and height are known
            // right after construction.
            image = new ImageIcon(data);
        }

        public CreateThumbnail(Image image) {
            this.image = new ImageIcon(image);
        }

        public CreateThumbnail(String fileName) {
            image = new ImageIcon(fileName);
        }

        public int getOriginalWidth() {
            return image.getIconWidth();
        }

        // Return an ImageIcon, scaled proportionally with the
        // SCALE_SMOOTH hint
        public ImageIcon getThumbnail(int size, int dir) {
            ImageIcon thumb;
            // With HORIZONTAL, size fixes the width and -1 lets the height follow the
            // aspect ratio. Any other value fixes the height instead.
            if (dir == HORIZONTAL) {
                thumb = new ImageIcon(image.getImage().getScaledInstance(size, -1, Image.SCALE_SMOOTH));
            } else {
                thumb = new ImageIcon(image.getImage().getScaledInstance(-1, size, Image.SCALE_SMOOTH));
            }
            return thumb;
        }

        public ImageIcon resize(int width, int height) {
            return new ImageIcon(image.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
        }

        // Still return an ImageIcon, but scaling has a scale hint, one
        // of the SCALE_* hint values in the java.awt.Image class
        public ImageIcon getThumbnail(int size, int dir, int scale) {
            ImageIcon thumb;
            if (dir == HORIZONTAL) {
                thumb = new ImageIcon(image.getImage().getScaledInstance(size, -1, scale));
            } else {
                thumb = new ImageIcon(image.getImage().getScaledInstance(-1, size, scale));
            }
            return thumb;
        }

        // Encode the thumbnail as bytes in the given image format
        public byte[] exportThumbnail(ImageIcon thumb, String imageType) {
            if (thumb != null) {
                int w = thumb.getIconWidth();
                int h = thumb.getIconHeight();
                // TYPE_INT_RGB has no alpha channel, so transparent areas of the source are not
                // kept in the output.
                BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics g = bi.getGraphics();
                g.drawImage(thumb.getImage(), 0, 0, null);
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // imageType names the ImageIO output format; both public methods pass "jpg".
                    ImageIO.write(bi, imageType, stream);
                    return stream.toByteArray();
                }
                catch (IOException ioe) {
                    ImageUtil.getThumbnailLogger().logNewLine("Error occured saving thumbnail " + ioe.getMessage());
                    return null;
                }
            }
            else {
                ImageUtil.getThumbnailLogger().logNewLine("Thumbnail has not yet been created.");
                return null;
            }

        }
    }

    /**
     * Looks up the shared "thumbnail" logger on each call instead of holding it in a field.
     */
    public static Logger getThumbnailLogger() {
        return LoggerManager.getInstance().getLogger("thumbnail", "Thumbnail");
    }

}
