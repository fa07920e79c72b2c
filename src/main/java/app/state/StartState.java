/*
 * Singleton marker whose toString gives "Start"; it declares no other state.
 */
package app.state;

public final class StartState {
    public static final StartState INSTANCE = new StartState();

    @Override
    public final String toString() {
        return "Start";
    }
}
