/*
 * Resources are matched by file name ignoring case, so "Logo.PNG" and "logo.png" refer to one
 * entry. getOrAddResource adds a resource only when no match exists.
 */
package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

public class ResourceList extends ArrayList<Resource> {

    public Resource addResource(String fileName) {
        Resource resource = new Resource();
        resource.setFileName(fileName);
        this.add(resource);
        return resource;
    }

    /**
     * The entries and their file names stay; only each path is reset to null.
     */
    public void clearPaths() {
        for (Resource rs : this) {
            rs.setPath(null);
        }
    }

    public Resource getOrAddResource(String fileName) {
        Resource resource = this.findResource(fileName);
        if (resource == null)
            resource = addResource(fileName);
        return resource;
    }

    /**
     * Returns the first case-insensitive match, or null when there is none.
     */
    public Resource findResource(String fileName) {
        for (Resource entry : this) {
            if (entry.getFileName().equalsIgnoreCase(fileName))
                return entry;
        }
        return null;
    }

    public boolean hasResource(String fileName) {
        return this.findResource(fileName) != null;
    }

}
