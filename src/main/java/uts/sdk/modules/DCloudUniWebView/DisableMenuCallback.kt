/*
 * Empties the selection action mode's menu when the mode is created and again on each prepare, so
 * the mode stays active with no items to tap.
 */
package uts.sdk.modules.DCloudUniWebView

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

/** The text selection's action mode without its menu (copy, share, …): `disable-user-select-menu`. */
internal class DisableMenuCallback : ActionMode.Callback {
	override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
		menu.clear()
		return true
	}

	/**
	 * Returns false because the menu has just been cleared and nothing was added that needs a
	 * refresh.
	 */
	override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
		menu.clear()
		return false
	}

	override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

	override fun onDestroyActionMode(mode: ActionMode) {}
}
