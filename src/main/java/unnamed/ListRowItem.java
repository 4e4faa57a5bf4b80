/*
 * Holds the display values of one list row and derives drawables from keywords in names. A style
 * name picks the background drawable. A row name picks an icon by keyword, or, if it holds "[fa-",
 * marks a glyph icon and loads the fallback typeface into the owning list. Label and subtitle go
 * through a string resource lookup when the list's styleFlags contain "fontawesome".
 */
package unnamed;

import com.lanrino.ioioscript.IOIOScript;
import com.lanrino.ioioscript.ListIF;
import com.tma.app1tma.R;

/**
 * Helper class to build the list row item.
 * Makes it easier to evaluate text and styleflags.
 */
public class ListRowItem {
  public String name, text, subtext;
  public boolean hasIcon;
  public int icon = 0;
  public int background;
  public long titleColor = -1;
  public long rowColor = -1;
  public ListIF list;

  public ListRowItem(ListIF list) {
    this.list = list;
    this.hasIcon = false;
  }

  /**
   * Matching is a case-insensitive substring test, and the first branch wins. For example,
   * "WhiteDarkButton" gets the white row. A name matching nothing leaves the previous background
   * unchanged.
   */
  public void setBackgroundFromName(String name) {
    String lcName = name.toLowerCase();
    if (lcName.indexOf("white") > -1) {
      this.background = R.drawable.list_row_white;
    } else if (lcName.indexOf("black") > -1) {
      this.background = R.drawable.list_row_black;
    } else if (lcName.indexOf("alumbutton") > -1) {
      this.background = R.drawable.list_btn_alum;
    } else if (lcName.indexOf("darkbutton") > -1) {
      this.background = R.drawable.list_btn_dark;
    } else if (lcName.indexOf("greenbutton") > -1) {
      this.background = R.drawable.list_btn_green;
    } else if (lcName.indexOf("orangebutton") > -1) {
      this.background = R.drawable.list_btn_oran;
    }
  }

  public void setName(String name) {
    this.name = name;
    String lcName = name.toLowerCase();
    // Reset first so that renaming a row never keeps an icon from its earlier name.
    icon = 0;
    hasIcon = false;

    if (lcName.indexOf("[fa-") > -1) {
      hasIcon = true;
      // The typeface is cached on the list, so it is loaded at most once per list.
      if (list.fallbackTypeface == null) list.fallbackTypeface = AndroidUtils.loadTypeface(list.context, "/android_asset/fonts/fontawesome-webfont.ttf", IOIOScript.mainDir);
      this.name = AndroidUtils.getStringResourceIdentifier2(list.context, this.name);
      return;
    }

    // Names without a path or extension pick an icon by keyword.
    if (this.name.contains(".") || this.name.contains("/")) {
      // Names that look like file paths keep icon 0 and hasIcon false.
      return;
    }
    // Order matters: the specific folder keywords come before "folder", "audio" and "photo". For
    // example, "PhotoFolder" gets the photofolder icon, not picture. A name with no keyword keeps
    // icon 0.
    if (lcName.indexOf("audiofolder") > -1) {
      icon = R.drawable.audiofolder;
    } else if (lcName.indexOf("photofolder") > -1) {
      icon = R.drawable.photofolder;
    } else if (lcName.indexOf("videofolder") > -1) {
      icon = R.drawable.videofolder;
    } else if (lcName.indexOf("folder") > -1) {
      icon = R.drawable.folder;
    } else if (lcName.indexOf("audio") > -1) {
      icon = R.drawable.track;
    } else if (lcName.indexOf("photo") > -1 || lcName.indexOf("picture") > -1) {
      icon = R.drawable.picture;
    } else if (lcName.indexOf("video") > -1) {
      icon = R.drawable.video;
    } else if (lcName.indexOf("playlist") > -1 || lcName.indexOf("list") > -1) {
      icon = R.drawable.list;
    } else if (lcName.indexOf("album") > -1 || lcName.indexOf("artist") > -1 || lcName.indexOf("genre") > -1) {
      icon = R.drawable.audiofolder;
    } else if (lcName.indexOf("playblue") > -1) {
      icon = R.drawable.list_btn_play_blue;
    } else if (lcName.indexOf("playdark") > -1) {
      icon = R.drawable.list_btn_play_dark;
    }
  }

  public void setLabel(String label) {
    // Requires list.styleFlags to be non-null. setSubtitle below follows the same rule.
    this.text = list.styleFlags.indexOf("fontawesome") > -1 ? AndroidUtils.getStringResourceIdentifier2(list.context, label) : label;
  }

  public void setSubtitle(String subtitle) {
    this.subtext = list.styleFlags.indexOf("fontawesome") > -1 ? AndroidUtils.getStringResourceIdentifier2(list.context, subtitle) : subtitle;
  }
}
