// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.form;

/** Stand-in for the platform's IClientViewProxy: actions sent to the client. */
public interface IClientViewProxy {

    void addAction(String action, Object param);
}
