/*
 * Builds a start of AddSceneActivity with the extras isEdit and scene, which the extras table maps
 * to fields of the same names.
 */
package dramelor.module.appscene;

import com.zalmevik.hismartsdk.service.scene.bean.SceneBean;
import com.zalmevik.scene.activity.AddSceneActivity;

public final class ToAddSceneActivity {
    /**
     * Stored as a boolean extra. inject skips a missing key, so a start without setIsEdit leaves
     * the field at its default.
     */
    public ToAddSceneActivity setIsEdit(boolean isEdit) {
        DrameLor.intent.putExtra("isEdit", isEdit);
        return this;
    }

    public ToAddSceneActivity setScene(SceneBean scene) {
        DrameLor.intent.putExtra("scene", scene);
        return this;
    }

    public void go() {
        DrameLor.go(AddSceneActivity.class);
    }

    public void go(int requestCode) {
        DrameLor.go(AddSceneActivity.class, requestCode);
    }
}
