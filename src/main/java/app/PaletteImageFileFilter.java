/*
 * Limits a file chooser to palette sources: names ending in .pal, .iff or .lbm in any letter case.
 * Directories are also accepted so the user can move into them.
 */
package app;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class PaletteImageFileFilter
    extends FileFilter {
  private HAM_convert converter;

  PaletteImageFileFilter(HAM_convert parent) {
    converter = parent;
  }

  public final boolean accept(File file) {
    return (file.getName().toLowerCase().endsWith(".pal")) || (file.getName().toLowerCase().endsWith(".iff")) || (file.getName().toLowerCase().endsWith(".lbm")) || (file.isDirectory());
  }

  public final String getDescription() {
    return "All supported types: PAL/IFF/LBM";
  }
}
