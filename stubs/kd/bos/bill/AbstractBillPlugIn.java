/*
 * Stand-in of the kd.bos platform: the base of a bill's plug-in.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
