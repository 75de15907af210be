/*
 * Static helpers that compare, hash and print entities by their mapped class, unwrapping Hibernate
 * proxies. This way a lazy proxy and a loaded instance of the same entity count as the same class.
 */
package io.taltelix.persistence.hibernate;

import org.hibernate.proxy.HibernateProxy;

public final class HibernateEntitySupport {
  private HibernateEntitySupport() {
  }

  /**
   * If either argument is null, this returns false instead of throwing.
   */
  public static boolean hasSamePersistentClass(Object left, Object right) {
    return left != null && right != null
        && persistentClass(left).equals(persistentClass(right));
  }

  public static int persistentClassHashCode(Object entity) {
    return persistentClass(entity).hashCode();
  }

  public static String idOnlyToString(Object entity, Object id) {
    return persistentClass(entity).getSimpleName() + "{id=" + id + "}";
  }

  /**
   * A proxy's runtime class is a generated subclass, so getClass() would differ from that of a
   * loaded instance. The lazy initializer reports the mapped class instead.
   */
  private static Class<?> persistentClass(Object entity) {
    if (entity instanceof HibernateProxy) {
      return ((HibernateProxy) entity).getHibernateLazyInitializer().getPersistentClass();
    }
    return entity.getClass();
  }
}
