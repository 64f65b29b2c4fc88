/*
 * A shared static list of three image file names, filled at class load.
 */
package branotia;

import java.util.ArrayList;

public abstract class ImageAssets {

  public static final ArrayList<String> imageFiles =
    new ArrayList<String>() {{
      add("mk_lock.png");
      add("mk_img_biometric.png");
      add("mk_logo_small.png");
  }};
}
