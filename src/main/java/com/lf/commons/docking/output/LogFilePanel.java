package com.lf.commons.docking.output;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Shows the text of a log file; Reload reads it again. */
public class LogFilePanel extends JPanel {

  private final File file;
  private final Charset charset;
  private final JTextArea text = new JTextArea();

  /** charset null: the platform default. */
  public LogFilePanel(File file, Charset charset) {
    super(new BorderLayout());
    this.file = file;
    this.charset = charset != null ? charset : Charset.defaultCharset();
    text.setEditable(false);
    text.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
    JButton reload = new JButton("Reload");
    reload.addActionListener(e -> reload());
    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
    top.add(reload);
    add(top, BorderLayout.NORTH);
    add(new JScrollPane(text), BorderLayout.CENTER);
    reload();
  }

  public File getFile() {
    return file;
  }

  /** Reads the file again (empty text if it does not exist yet) and scrolls to its end. */
  public void reload() {
    String content;
    try {
      content = file.exists() ? new String(Files.readAllBytes(file.toPath()), charset) : "";
    } catch (IOException e) {
      content = String.valueOf(e.getMessage());
    }
    String shown = content;
    SwingUtilities.invokeLater(() -> {
      text.setText(shown);
      text.setCaretPosition(shown.length());
    });
  }

  /** The panel has no help page; the id is ignored. */
  public void setHelpId(String helpId) {
  }
}
