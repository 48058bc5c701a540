package com.lf.commons.db.update;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An update script: numbered versions, each a list of plain SQL statements without a trailing
 * semicolon.
 *
 * <pre>
 * &lt;update&gt;
 *   &lt;version number="1"&gt;&lt;sql&gt;statement&lt;/sql&gt;...&lt;/version&gt;
 *   ...
 * &lt;/update&gt;
 * </pre>
 */
public class DatabaseUpdate {

  private final TreeMap<Integer, List<String>> versions = new TreeMap<Integer, List<String>>();

  /** Reads the script; the statements of a version number given twice are appended. */
  public void read(InputStream in) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setExpandEntityReferences(false);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc = f.newDocumentBuilder().parse(in);
    NodeList list = doc.getDocumentElement().getElementsByTagName("version");
    for (int i = 0; i < list.getLength(); i++) {
      Element v = (Element) list.item(i);
      Integer number = Integer.valueOf(v.getAttribute("number").trim());
      List<String> statements = versions.computeIfAbsent(number, k -> new ArrayList<String>());
      NodeList sql = v.getElementsByTagName("sql");
      for (int j = 0; j < sql.getLength(); j++) {
        String s = sql.item(j).getTextContent().trim();
        if (!s.isEmpty()) {
          statements.add(s);
        }
      }
    }
  }

  /** The version numbers, ascending. */
  public int[] getVersions() {
    int[] res = new int[versions.size()];
    int i = 0;
    for (Integer v : versions.keySet()) {
      res[i++] = v.intValue();
    }
    return res;
  }

  /** The statements of the version (empty if there is none). */
  public List<String> getStatements(int version) {
    List<String> s = versions.get(Integer.valueOf(version));
    return s != null ? new ArrayList<String>(s) : new ArrayList<String>();
  }

  /** The highest version number, 0 for an empty script. */
  public int getLastVersion() {
    Map.Entry<Integer, List<String>> e = versions.lastEntry();
    return e != null ? e.getKey().intValue() : 0;
  }
}
