/*
 * Minimal view contract: the implementer supplies its own Android Context.
 */
package com.velnodor.suregna.framework.base;

import android.content.Context;

public interface IView {
    Context self();
}
