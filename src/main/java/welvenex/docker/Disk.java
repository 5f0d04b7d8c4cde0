/*
 * Holds the megabytes available and the percentage used on a disk. Both are boxed Integers, so
 * either can be null.
 */
package welvenex.docker;

public final class Disk {
    private final Integer availableMb;
    private final Integer percentageUsed;

    public Disk(final Integer availableMb, final Integer percentageUsed) {
        this.availableMb = availableMb;
        this.percentageUsed = percentageUsed;
    }

    public Integer getAvailableMb() {
        return availableMb;
    }

    public Integer getPercentageUsed() {
        return percentageUsed;
    }
}
