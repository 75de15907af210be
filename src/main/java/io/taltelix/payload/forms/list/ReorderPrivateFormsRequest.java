/*
 * Holds a caller-supplied list of form UUIDs in the order they should be arranged.
 */
package io.taltelix.payload.forms.list;

import java.util.List;
import java.util.UUID;

public class ReorderPrivateFormsRequest {

	private List<UUID> orderedFormIds;

	public List<UUID> getOrderedFormIds() {
		return orderedFormIds;
	}

	public void setOrderedFormIds(List<UUID> orderedFormIds) {
		this.orderedFormIds = orderedFormIds;
	}
}
