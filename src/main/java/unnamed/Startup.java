package unnamed;

/**
 * One-time start-up work, run by WormsCanvas in STATE_INIT before the mini-game screens are created.
 */
public final class Startup {

    /**
     * Reads the "more games" link properties, which the link screen uses later.
     */
    public static void init() {
        SplashScreen.loadProperties();
    }
}
