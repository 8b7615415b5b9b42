// Stand-in for android.arch.lifecycle:viewmodel (not served here): the classes that
// lifecycle-extensions 1.1.0 and the app call.
package android.arch.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }
}
