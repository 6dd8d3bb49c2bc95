/*
 * Defines the name string of the app's custom Maps receive permission.
 */
package cc.polka.ticketeaolimpia;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="cc.polka.ticketeaolimpia.permission.MAPS_RECEIVE";
    }
}
