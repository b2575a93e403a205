package org.renvaren.app.lib.common.settings;

import java.util.ArrayList;

/** Generic List<Object> subclass */
public class ObjectList extends ArrayList<Object>
{
}
