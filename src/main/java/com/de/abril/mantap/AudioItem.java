/*
 * Holds a track's title, url, description and type as package-visible fields set by the
 * constructor.
 */
package com.de.abril.mantap;

/**
 * One track of a playlist: url is where its audio is.
 */
public class AudioItem {
    String title;
    String url;
    String description;
    String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    @Override
    public String toString() {
        // ListView adapters show this.
        return title;
    }
}
