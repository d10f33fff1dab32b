// Stand-in for the DrameLor router library's SmartPathInjector (not served by any registry):
// one route entry, matched by its path string, that starts its target screen.
package pers.victor.dramelor;

public interface SmartPathInjector {
    void goActivity(SmartPathEntity entity);

    String getPath();
}
