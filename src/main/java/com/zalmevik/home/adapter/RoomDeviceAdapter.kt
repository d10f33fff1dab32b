/*
 * Shows five identical rows of the item_room_device layout in a RecyclerView; each row is inflated
 * into the parent and is never bound to data.
 */
package com.zalmevik.home.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.home.R
import kotlinx.android.extensions.LayoutContainer
import pers.victor.ext.inflate

class RoomDeviceAdapter : RecyclerView.Adapter<RoomDeviceAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflate(R.layout.item_room_device, parent))
    }

    override fun getItemCount(): Int {
        // The count is fixed at five and does not depend on any data.
        return 5
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

    }

    class Holder(override val containerView: View?) : RecyclerView.ViewHolder(containerView!!), LayoutContainer {

    }
}
