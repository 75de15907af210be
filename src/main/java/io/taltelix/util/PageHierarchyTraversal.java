/*
 * Walks a page's parent chain and returns the pages in order, from the start page up to the
 * topmost reachable ancestor.
 */
package io.taltelix.util;

import io.taltelix.model.entity.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class PageHierarchyTraversal {

    private PageHierarchyTraversal() {
    }

    /**
     * A null start gives an empty list. If A's parent is B and B's parent is A, the result is [A,
     * B].
     */
    public static List<Page> lineageFrom(Page start) {
        List<Page> lineage = new ArrayList<>();
        Set<UUID> visitedIds = new HashSet<>();
        Set<Page> visitedInstances = Collections.newSetFromMap(new IdentityHashMap<>());

        // Stop on a repeated instance or id so cyclic parent chains terminate
        Page current = start;
        while (current != null) {
            UUID currentId = current.getId();
            if (!visitedInstances.add(current)) {
                break;
            }
            // A distinct instance whose id was already seen ends the walk before it is added.
            // Pages with null ids are tracked only by instance.
            if (currentId != null && !visitedIds.add(currentId)) {
                break;
            }
            lineage.add(current);
            current = current.getParentPage();
        }

        return lineage;
    }
}
