/*
 * Finishes a tab bar show or hide animation. When the container's current offset animator ends, it
 * clears that animator and sets the bar's visibility and final offset. If a tab switch was also
 * animating, it then hides every tab view except the selected one.
 */
package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class OverlayFadeListener(val container: TabBarContainer) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {

      // Ends from an animator that has since been replaced are ignored, so they cannot override
      // the newer state.
      if (container.offsetAnimator !== animation) return

      container.offsetAnimator = null

      container.tabBarContainer.visibility = if (container.tabBarVisible) View.VISIBLE else View.GONE

      container.updateOffset(if (container.tabBarVisible) container.totalBottomInset else 0, animate = true)

      if (container.animating) {

        container.animating = false

        container.tabViews.forEach { (key, view) ->

          if (key != container.selectedKey && view.visibility != View.INVISIBLE) {

            view.visibility = View.INVISIBLE

          }

        }

      }

    }

  }
