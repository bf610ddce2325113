// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity.entity;

/** Stand-in for the platform's LocaleString: one text. */
public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
