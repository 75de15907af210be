/*
 * Mutable tree node holding a title, a link, one of three kinds, and child nodes that start empty.
 */
package io.taltelix.service.migration.notion;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NotionIndexNode {

    private String title;
    private String href;
    private Type type;
    private List<NotionIndexNode> children = new ArrayList<>();

    public enum Type { PAGE, GROUP, EXTERNAL }
}
