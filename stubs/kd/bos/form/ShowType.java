// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.form;

/** Stand-in for the platform's ShowType. */
public enum ShowType {
    Modal, MainNewTabPage
}
