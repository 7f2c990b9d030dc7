/*
 * Constructing a Launcher only creates an Animator and keeps no reference.
 */
package unnamed;

public final class Launcher {

    public Launcher() {
        new unnamed.Animator();
    }

}
