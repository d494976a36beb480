/*
 * Wraps the selection listener as a one-argument Kotlin function reference, delegating invoke and
 * reporting fixed name and signature metadata.
 */
package de.meltevan.io_app_android.services

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
class ActionSheetSelectionReference(
        private val onClickListener: ActionSheetSelectionListener) :
        FunctionReference(1), Function1<Int, Unit> {

    override fun invoke(which: Int) {
        onClickListener.invoke(which)
    }

    override val name: String
        get() = "onClickListener"

    /**
     * No owning declaration container is reported.
     */
    override fun getOwner(): KDeclarationContainer? {
        return null
    }

    /**
     * JVM descriptor for a method taking an int and returning void, matching invoke(Int).
     */
    override fun getSignature(): String? {
        return "invoke(I)V"
    }
}
