/*
 * Common view of a page member that exposes just a name and a role; PageAccessMemberDto implements
 * it.
 */
package io.taltelix.payload.page;

public interface PageMemberDto {
    /** ユーザー名 */
    String getName();

    String getRole();
}
