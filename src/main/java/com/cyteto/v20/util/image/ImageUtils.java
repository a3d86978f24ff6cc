/*
 * Static helpers that read an image's pixel size from its file and convert between icon names and
 * image paths.
 */
package com.cyteto.v20.util.image;

import com.cyteto.v20.J;
import com.cyteto.v20.util.StringUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtils {


    public static Dimension getImageDimension(File imageFile) throws IOException {
        ImageInfo info = new ImageInfo();
        // The stream is closed by try-with-resources whether or not the format is recognised.
        try (FileInputStream in = new FileInputStream(imageFile)) {
            info.setInput(in);
            if (info.check()) {
                return new Dimension(info.getWidth(), info.getHeight());
            } else {
                throw new IOException("Image type not supported");
            }
        }
    }


    public static String imageFromIcon(String icon) {

        // Names starting with "famfamfam/" are kept; "fff_" names become a famfamfam/ PNG path;
        // others get the _i1_16.gif suffix unless they already end with it, so "folder" becomes
        // "folder_i1_16.gif".
        if (J.notEmpty(icon)) {

            if (icon.startsWith("famfamfam/")) {
                return icon;
            } else if (icon.startsWith("fff_")) {
                icon = "famfamfam/" + J.after(icon, "fff_")+".png";
            } else if (! icon.endsWith("_i1_16.gif")) {
                icon += "_i1_16.gif";
            }

            return icon;

        } else {
            return icon;
        }
    }


    public static String iconFromImage(String image) {

        // Only names ending in the suffix imageFromIcon appends go to StringUtils.beforeLast; null
        // and other names return unchanged.
        if ((image != null) && (image.endsWith("_i1_16.gif"))) {
            return StringUtils.beforeLast(image, "_i1_16.gif");
        } else {
            return image;
        }
    }

}
