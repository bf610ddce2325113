package kd.bos.form.events;

/** Stand-in for the platform's ClosedCallBackEvent; holds only what this module calls. */
public class ClosedCallBackEvent {
}
