package org.renvaren.app.lib.document;

/**
 * An Entry subtype with no added members. Document2 builds its entry and alternate-entry lists
 * from this type.
 */
public class ExtendedEntry extends Entry
{
}
