/*
 * Response body that carries only a page id, held as a string and set once at construction.
 */
package io.taltelix.payload.page;

public class PageIdResponse {
    private String id;

    public String getId() {
        return id;
    }

    public PageIdResponse(String id) {
        this.id = id;
    }
}
