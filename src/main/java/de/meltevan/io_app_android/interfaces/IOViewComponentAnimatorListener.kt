/*
 * Runs after a press animation ends: it fires the onClick and onActivate events through the
 * component's handler, then resets the scaled view to full scale.
 */
package de.meltevan.io_app_android.interfaces

import android.animation.Animator
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * The flags are Ref.BooleanRef holders read at animation end, so changes made after construction
 * still decide which events fire.
 */
class IOViewComponentAnimatorListener(private val component: IOViewComponent, private val v: View, private val scaledView: View, private val onClick: Ref.BooleanRef, private val onActivate: Ref.BooleanRef) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
        print("Not yet implemented")
    }

    /**
     * Fires the chosen events on v, then restores scaledView to full scale.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (onClick.element) {
            component.onEventHandler(v, "onClick")
        }
        if (onActivate.element) {
            component.onEventHandler(v, "onActivate")
        }
        scaledView.scaleX = 1.0f
        scaledView.scaleY = 1.0f
    }

    override fun onAnimationCancel(animation: Animator) {
        print("Not yet implemented")
    }

    override fun onAnimationStart(animation: Animator) {
        print("Not yet implemented")
    }
}
