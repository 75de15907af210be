/*
 * Pairs each of two file namespaces with a lowercase directory name.
 */
package io.taltelix.model.enums;

public enum FileNamespace {
  PAGES("pages"),
  FORMS("forms");

  private final String dir;

  FileNamespace(String dir) {
    this.dir = dir;
  }

  public String dir() {
    return dir;
  }
}
