/*
 * Enum of the two content kinds, each with a numeric id of 1 or 2.
 */
package esrg.digitalsignage.standbyplayer.bean;

public enum ContentType {
    PLAYLIST(1), TEMPLATE(2);

    private final long value;
    ContentType(long id) { value = id; }
    public long getValue() { return value; }
}
