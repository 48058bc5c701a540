package com.lf.commons.gui.combo;

import com.lf.commons.db.Connector;
import com.lf.commons.ui.Icons;

import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;

/** Helpers for combo boxes holding {@link ComboItem}s. */
public final class ComboUtils {

  private ComboUtils() {
  }

  /** Returns the first item whose key, as text, equals key, or null. */
  public static ComboItem findItem(JComboBox box, String key) {
    for (int i = 0; i < box.getItemCount(); i++) {
      Object o = box.getItemAt(i);
      if (o instanceof ComboItem && String.valueOf(((ComboItem) o).getKey()).equals(key)) {
        return (ComboItem) o;
      }
    }
    return null;
  }

  /**
   * Adds one item per row of query (columns OBJECT = key, TEXT = text) and selects the item
   * whose key is selvalue. empty adds a blank first item; split adds every space-separated word
   * of TEXT as its own item (a word only once); markStates strikes inactive rows ('I' in the
   * column ROWSTATE) through and marks deleted rows ('D') with the archived icon.
   */
  public static void fill(JComboBox box, Connector conn, Connection db, String query,
      String selvalue, boolean empty, boolean split, boolean markStates) throws SQLException {
    if (empty) {
      box.addItem(new ComboItem("", ""));
    }
    URL blank = ComboUtils.class.getResource("/com/lf/commons/resource/empty_16.png");
    Set<String> seen = new HashSet<>();
    ComboItem selected = null;
    try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(query)) {
      while (rs.next()) {
        Object key = rs.getObject("OBJECT");
        String text = rs.getString("TEXT");
        String state = markStates ? rs.getString("ROWSTATE") : null;
        for (String word : split ? text.split(" ") : new String[] {text}) {
          if (split && !seen.add(word)) {
            continue;
          }
          String shown = word;
          if ("I".equals(state)) {
            shown = html(blank, "<s>" + word + "</s>");
          } else if ("D".equals(state)) {
            shown = html(Icons.ARCHIVED_ICON, word);
          } else if (markStates) {
            shown = html(blank, word);
          }
          ComboItem item = new ComboItem(key, shown);
          box.addItem(item);
          if (selected == null && selvalue != null && selvalue.equals(String.valueOf(key))) {
            selected = item;
          }
        }
      }
    }
    if (selected != null) {
      box.setSelectedItem(selected);
    }
  }

  private static String html(URL image, String text) {
    return "<html><table border='0' cellspacing='0' cellpadding='0'><tr><td align='center'>"
        + "<img src='" + image + "'/></td><td align='center'>&nbsp;" + text
        + "</td></tr></table></html>";
  }
}
