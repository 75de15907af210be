/*
 * Holds one picture URL, set in the constructor and returned unchanged by the getter.
 */
package io.taltelix.controller;

class ProfilePicture {
    private String url;

    public ProfilePicture(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
