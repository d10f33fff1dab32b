// Stand-in for the DrameLor router library's SmartPath (not served by any registry):
// SmartPath.from(context).addFlags(..).toPath("route").putString(..).go() finds the route entry in the
// app's route table, the object dramelor.DrameLorIndex (loaded by name), and starts its screen.
package pers.victor.dramelor;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmartPath {
    private static final String TAG = "SmartPath";
    private static Map<String, SmartPathInjector> routes;

    private SmartPath() {
    }

    public static Props from(Context context) {
        return new Props(context);
    }

    @SuppressWarnings("unchecked")
    private static synchronized SmartPathInjector find(String path) {
        if (routes == null) {
            routes = new HashMap<>();
            try {
                Object list = Class.forName("dramelor.DrameLorIndex").getField("routes").get(null);
                for (SmartPathInjector injector : (List<SmartPathInjector>) list) {
                    routes.put(injector.getPath(), injector);
                }
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "no route table dramelor.DrameLorIndex", e);
            }
        }
        return routes.get(path);
    }

    public static final class Props {
        private final SmartPathEntity entity = new SmartPathEntity();
        private final Intent intent = new Intent();

        Props(Context context) {
            entity.context = context;
            entity.intent = intent;
        }

        public Props addFlags(int flags) {
            intent.addFlags(flags);
            return this;
        }

        public Props setAnim(int enterAnim, int exitAnim) {
            entity.isTransition = true;
            entity.enterAnim = enterAnim;
            entity.exitAnim = exitAnim;
            return this;
        }

        public Extras toPath(String path) {
            return new Extras(entity, intent, path);
        }
    }

    public static final class Extras {
        private final SmartPathEntity entity;
        private final Intent intent;
        private final String path;

        Extras(SmartPathEntity entity, Intent intent, String path) {
            this.entity = entity;
            this.intent = intent;
            this.path = path;
        }

        public Extras putString(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public Extras putBoolean(String key, boolean value) {
            intent.putExtra(key, value);
            return this;
        }

        public Extras putParcelable(String key, Parcelable value) {
            intent.putExtra(key, value);
            return this;
        }

        public void go() {
            start();
        }

        public void go(int requestCode) {
            entity.isForResult = true;
            entity.requestCode = requestCode;
            start();
        }

        private void start() {
            SmartPathInjector injector = find(path);
            if (injector == null) {
                Log.e(TAG, "no screen for route " + path);
                return;
            }
            injector.goActivity(entity);
        }
    }
}
