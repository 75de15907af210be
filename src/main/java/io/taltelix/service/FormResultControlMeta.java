package io.taltelix.service;

/**
 * Immutable package-private holder of one form control's id, title, type and display position.
 */
final class FormResultControlMeta {
  final String id;
  final String title;
  final String type;
  final int position;

  FormResultControlMeta(String id, String title, String type, int position) {
    this.id = id;
    this.title = title;
    this.type = type;
    this.position = position;
  }
}
