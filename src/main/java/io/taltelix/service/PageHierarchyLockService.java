/*
 * Serializes hierarchy changes inside one workspace with a PostgreSQL transaction-scoped advisory
 * lock keyed from the workspace id, released when the surrounding transaction commits or rolls
 * back. MANDATORY propagation makes Spring reject a call made with no active transaction.
 */
package io.taltelix.service;

import java.util.UUID;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class PageHierarchyLockService {
  private static final long LOCK_NAMESPACE = 0x5041474554524545L;
  /**
   * pg_advisory_xact_lock returns void, so it is wrapped in a subquery to give getSingleResult one
   * row to read.
   */
  static final String LOCK_QUERY =
      """
        SELECT 1
        FROM (SELECT pg_advisory_xact_lock(:lockKey)) AS acquired
        """;

  private final EntityManager entityManager;

  @Transactional(propagation = Propagation.MANDATORY)
  public void lockWorkspace(UUID workspaceId) {
    entityManager
        .createNativeQuery(LOCK_QUERY)
        .setParameter("lockKey", lockKey(workspaceId))
        .getSingleResult();
  }

  /**
   * Folds the 128-bit UUID into one 64-bit key by XOR. Rotating the low half keeps equal halves
   * from cancelling out; two workspaces sharing a key only wait on each other.
   */
  static long lockKey(UUID workspaceId) {
    return LOCK_NAMESPACE
        ^ workspaceId.getMostSignificantBits()
        ^ Long.rotateLeft(workspaceId.getLeastSignificantBits(), 1);
  }
}
