/*
 * Entry point returned by from; each call gives a new ToAddSceneActivity builder.
 */
package dramelor.module.appscene;

public final class ToActivity {
    public ToAddSceneActivity toAddSceneActivity() {
        return new ToAddSceneActivity();
    }
}
