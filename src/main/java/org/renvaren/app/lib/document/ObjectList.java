package org.renvaren.app.lib.document;

import java.util.ArrayList;

/**
 * An ArrayList of arbitrary objects, with no added behaviour.
 */
public class ObjectList extends ArrayList<Object> {

}
