/*
 * Mutable tree node with a title, a link and child nodes; children start as an empty list.
 */
package io.taltelix.service.migration.confluence;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConfluenceIndexNode {

    private String title;
    private String href;
    private List<ConfluenceIndexNode> children = new ArrayList<>();
}
