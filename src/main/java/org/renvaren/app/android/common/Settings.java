/*
 * Settings type with no members, the type that BaseApplication.createSettings returns.
 */
package org.renvaren.app.android.common;

public class Settings  {
}
