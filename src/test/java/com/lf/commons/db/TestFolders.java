package com.lf.commons.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Temporary folders of Derby test databases; a test class drops them in its @AfterAll. */
public final class TestFolders {

  private static final List<Path> FOLDERS = new ArrayList<>();

  private TestFolders() {
  }

  /** A new temporary folder that drop() removes. */
  public static synchronized Path create(String prefix) throws IOException {
    Path dir = Files.createTempDirectory(prefix);
    FOLDERS.add(dir);
    return dir;
  }

  /** Shuts down each Derby database in the folders (not the engine) and deletes the folders. */
  public static synchronized void drop() throws Exception {
    for (Path dir : FOLDERS) {
      List<Path> databases;
      try (Stream<Path> files = Files.walk(dir)) {
        databases = files.filter(f -> f.endsWith("service.properties")).map(Path::getParent)
            .collect(Collectors.toList());
      }
      for (Path db : databases) {
        try {
          DriverManager.getConnection("jdbc:derby:" + db + ";shutdown=true");
        } catch (SQLException e) {
          if (!"08006".equals(e.getSQLState()) && !"XJ004".equals(e.getSQLState())) { // XJ004: not booted
            throw e;
          }
        }
      }
      delete(dir);
    }
    FOLDERS.clear();
  }

  /** Deletes dir with its content, as far as it can. */
  public static void delete(Path dir) {
    try (Stream<Path> files = Files.walk(dir)) {
      files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    } catch (IOException e) {
      // already gone
    }
  }
}
