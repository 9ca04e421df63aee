/*
 * Stand-in of the kd.bos platform: the kinds of message box.
 */
package kd.bos.form;

public enum MessageTypes {
    Default
}
