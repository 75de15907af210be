package io.taltelix.model;

public enum FormAccess {
    NONE,  // no access
    VIEW,  // can view only
    EDIT,  // can edit structure/content
    FULL   // can view, edit, delete, and manage access
}
