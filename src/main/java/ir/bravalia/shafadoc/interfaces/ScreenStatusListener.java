package ir.bravalia.shafadoc.interfaces;

/** What ScreenStatusController reports: the screen turned on or off, or the user unlocked it. */
public interface ScreenStatusListener {
    void onScreenOn();

    void onScreenOff();

    void userPresent();
}
