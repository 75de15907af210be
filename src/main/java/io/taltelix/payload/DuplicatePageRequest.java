/*
 * Holds options for duplicating a page: an optional target parent and workspace, whether children
 * are included, and a title suffix.
 */
package io.taltelix.payload;

import java.util.UUID;

public class DuplicatePageRequest {
  private UUID targetParentId;
  private UUID targetWorkspaceId;

  /**
   * These defaults hold only after the no-argument constructor. If no setter overrides them,
   * children stay included and the suffix stays " (copy)".
   */
  private boolean includeChildren = true;
  private String titleSuffix = " (copy)";

  public UUID getTargetParentId() { return this.targetParentId; }
  public UUID getTargetWorkspaceId() { return this.targetWorkspaceId; }
  public boolean isIncludeChildren() { return this.includeChildren; }
  public String getTitleSuffix() { return this.titleSuffix; }

  public void setTargetParentId(final UUID targetParentId) { this.targetParentId = targetParentId; }
  public void setTargetWorkspaceId(final UUID targetWorkspaceId) { this.targetWorkspaceId = targetWorkspaceId; }
  public void setIncludeChildren(final boolean includeChildren) { this.includeChildren = includeChildren; }
  public void setTitleSuffix(final String titleSuffix) { this.titleSuffix = titleSuffix; }

  /**
   * Assigns every argument as given, so a null suffix here replaces the default instead of falling
   * back to it.
   */
  public DuplicatePageRequest(final UUID targetParentId, final UUID targetWorkspaceId, final boolean includeChildren, final String titleSuffix) {
    this.targetParentId = targetParentId;
    this.targetWorkspaceId = targetWorkspaceId;
    this.includeChildren = includeChildren;
    this.titleSuffix = titleSuffix;
  }

  public DuplicatePageRequest() {

  }
}
