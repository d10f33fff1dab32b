// Stand-in for the DrameLor router library's SmartPathEntity (not served by any registry):
// one navigation request as SmartPath hands it to the route's SmartPathInjector.
package pers.victor.dramelor;

public class SmartPathEntity {
    /** The Context (usually an Activity) that navigates. */
    public Object context;
    /** The Intent carrying the flags and extras; the injector sets its target class. */
    public Object intent;
    public boolean isForResult;
    public int requestCode;
    public boolean isTransition;
    public int enterAnim;
    public int exitAnim;
}
