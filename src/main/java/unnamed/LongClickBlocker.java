/*
 * Returns true to mark every long press as handled, so no default action runs.
 */
package unnamed;

import android.view.View;

public final class LongClickBlocker implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
        return true;
    }
}
