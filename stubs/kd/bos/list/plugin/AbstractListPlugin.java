/*
 * Stand-in of the kd.bos platform: the base of a list form's plug-in.
 */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {
}
