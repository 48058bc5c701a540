package com.lf.commons.util;

/**
 * Formats rows of cells as an aligned plain-text table for a &lt;pre&gt; block in an HTML view.
 */
public class TextTable {

  private TextTable() {
  }

  /**
   * Each column is padded to its widest cell and columns are separated by gap blanks; rows end
   * with a line break. Null cells are empty. The cell text is HTML-escaped (&amp;, &lt;, &gt;)
   * after padding, so the alignment holds when the HTML is shown.
   */
  public static String format(String[][] rows, int gap) {
    int cols = 0;
    for (String[] row : rows) {
      cols = Math.max(cols, row.length);
    }
    int[] widths = new int[cols];
    for (String[] row : rows) {
      for (int c = 0; c < row.length; c++) {
        widths[c] = Math.max(widths[c], cell(row, c).length());
      }
    }
    StringBuilder sb = new StringBuilder();
    for (String[] row : rows) {
      StringBuilder line = new StringBuilder();
      for (int c = 0; c < row.length; c++) {
        String text = cell(row, c);
        line.append(escape(text));
        if (c < row.length - 1) {
          line.append(" ".repeat(widths[c] - text.length() + gap));
        }
      }
      sb.append(line).append('\n');
    }
    return sb.toString();
  }

  private static String cell(String[] row, int c) {
    return row[c] == null ? "" : row[c];
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
