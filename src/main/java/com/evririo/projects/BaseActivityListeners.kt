package com.evririo.projects

import android.content.DialogInterface
import androidx.fragment.app.FragmentManager
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import com.evririo.projects.data.AppData
import com.evririo.projects.page.BasePage

/** Logout dialog: the negative button only closes the dialog. */
class ConfirmationDialogNegativeListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}

/** Logout dialog: the positive button logs out. */
class ConfirmationDialogPositiveListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        AppData.logout()
    }
}

/** On a back transition the old page is only hidden; this removes it once the transition ends. */
class ChangePageTransitionListener(
        private val newPage: BasePage?,
        private val oldPage: BasePage,
        private val isBack: Boolean,
        private val fm: FragmentManager
) : TransitionListenerAdapter() {

    override fun onTransitionEnd(transition: Transition) {
        transition.removeListener(this)
        if (isBack && oldPage.isHidden && oldPage !== newPage) {
            fm.beginTransaction().remove(oldPage).commitAllowingStateLoss()
        }
    }

    override fun onTransitionCancel(transition: Transition) = onTransitionEnd(transition)
}
