/*
 * Lists the visible notifications and keeps the list in step with the shared Notifications store.
 * A DataSetObserver is registered once the view exists and removed before the view is destroyed.
 * Each change notice reloads the whole list and shows the no-results view when the list is empty.
 * Tapping a row marks the notification read and, when it points to a division, opens that
 * division.
 */
package com.evririo.projects.page.notifications

import android.database.DataSetObserver
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.extention.setPadding
import com.evririo.kutils.extention.setVisibleIf
import com.evririo.projects.DivisionActivity
import com.evririo.projects.data.Notifications
import com.evririo.projects.page.BasePage
import mobile.nl.appstudio.bamsafety.R

class NotificationsPage : BasePage() {
    override val pageId = R.id.menu_notifications

    private val adapter = NotificationAdapter()

    /**
     * Reloads on every change, and the reload calls requireView, so this may only be registered
     * while a view exists.
     */
    private val observer = object : DataSetObserver() {
        override fun onChanged() = updateData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_notifications, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.notifications_recycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.notifications_recycler).adapter = adapter
        Notifications.registerObserver(observer)
        // Registering does not deliver the current data, so the first load is done here.
        updateData()
    }

    private fun updateData() {
        // visibleNotifications is ordered newest first.
        adapter.items = Notifications.visibleNotifications
        requireView().findViewById<View>(R.id.notifications_no_results).setVisibleIf(adapter.items.isEmpty())
    }

    private fun onItemClicked(item: Notifications.Notification) {
        Notifications.markRead(item)
        // Only positive division ids open a division; other notifications are just marked read.
        if (item.divisionId > 0) startActivity(DivisionActivity.getLaunchIntent(requireContext(), item))
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets)
    }

    override fun onDestroyView() {
        // Unregistered before the view goes away, so that a late change cannot reach requireView.
        Notifications.unregisterObserver(observer)
        super.onDestroyView()
    }

    private inner class NotificationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replacing the list redraws every row; no per-item diff is computed.
         */
        var items = emptyList<Notifications.Notification>()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.page_notifications_item, parent, false)
            val holder = object : RecyclerView.ViewHolder(view) {}
            // The listener is made once per holder and reads the position at click time, so it
            // stays correct after rebinding. NO_POSITION, which occurs during pending layout
            // changes, is ignored.
            view.setOnClickListener {
                if (holder.adapterPosition != RecyclerView.NO_POSITION) onItemClicked(items[holder.adapterPosition])
            }
            return holder
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(R.id.notification_title).text = item.title
            holder.itemView.findViewById<TextView>(R.id.notification_body).text = item.message
            holder.itemView.findViewById<TextView>(R.id.notification_date).text = item.date
            holder.itemView.findViewById<View>(R.id.notification_new_badge).setVisibleIf(item.unread)
        }
    }
}
