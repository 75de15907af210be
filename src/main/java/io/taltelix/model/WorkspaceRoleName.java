package io.taltelix.model;

public enum WorkspaceRoleName {
    ROLE_OWNER,        // propriétaire
    ROLE_PARTICIPANT,  // invité dans un workspace
    ROLE_GUEST,        // visiteur
    ROLE_ADMIN         // administrateur
}
