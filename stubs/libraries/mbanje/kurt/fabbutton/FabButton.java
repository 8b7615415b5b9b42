// Stand-in for FabButton (mbanje.kurt:fabbutton, not served here): the app only shows or hides it.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FabButton extends ImageButton {

    public FabButton(Context context) {
        super(context);
    }

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
