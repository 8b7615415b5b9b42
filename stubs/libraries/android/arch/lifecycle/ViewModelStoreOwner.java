// Stand-in for android.arch.lifecycle:viewmodel (not served here).
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
