/*
 * An empty final class in the device router package; it has no setters and no go method.
 */
package dramelor.module.appdevice;

public final class ToSelectRoomActivity {
}
