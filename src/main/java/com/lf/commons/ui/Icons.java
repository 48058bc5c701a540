package com.lf.commons.ui;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/** Loads icons; an image that cannot be read gives a blank 16x16 icon. */
public final class Icons {

  /** Folder of the library's own icons. */
  public static final String RESOURCE_DIR = "/com/lf/commons/resource/";

  /** Icon of an item that has no icon of its own. */
  public static String defaultIconId = RESOURCE_DIR + "database_16.png";

  /** Image of archived (deleted) rows, for HTML texts. */
  public static final URL ARCHIVED_ICON = Icons.class.getResource(RESOURCE_DIR + "archived_16.png");

  private Icons() {
  }

  /** Loads a URL ("file:...", "jar:...") or, when the text starts with '/', a class path resource. */
  public static ImageIcon load(String urlOrResource) {
    try {
      URL url = urlOrResource.startsWith("/") ? Icons.class.getResource(urlOrResource)
          : new URL(urlOrResource);
      if (url != null) {
        try (InputStream in = url.openStream()) {
          return loadIcon(in);
        }
      }
    } catch (Exception e) {
      // blank icon below
    }
    return blank();
  }

  /** Loads an icon by resource path; a plain file name is looked up in the library's icons. */
  public static ImageIcon loadIcon(String name) {
    return load(name.contains("/") ? name : RESOURCE_DIR + name);
  }

  /** Reads an image (PNG, GIF, JPEG) from a stream. */
  public static ImageIcon loadIcon(InputStream in) {
    try {
      BufferedImage img = ImageIO.read(in);
      if (img != null) {
        return new ImageIcon(img);
      }
    } catch (Exception e) {
      // blank icon below
    }
    return blank();
  }

  private static ImageIcon blank() {
    return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }
}
