/*
 * Renders a grid of selectable icons and marks the selected ones with an orange background. Each
 * cell is sized to a square from the screen width. Selection lives in each IconEntity's isSelect
 * flag, which callers change. selectedStatus and getSelectedPosition then read that flag back from
 * the list.
 */
package com.zalmevik.scene.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import cn.qqtheme.framework.util.ScreenUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.zalmevik.scene.R
import com.zalmevik.scene.entity.IconEntity
import pers.victor.ext.dp2px
import pers.victor.ext.no
import pers.victor.ext.yes

class SelectIconAdapter(data: MutableList<IconEntity>) : BaseQuickAdapter<IconEntity, BaseViewHolder>
    (R.layout.select_icon_item, data) {
    override fun convert(helper: BaseViewHolder, item: IconEntity) {
        helper.itemView.apply {
            findViewById<ImageView>(R.id.iv_select_icon_item).setImageResource(item.imgRes)
            // Picks the orange background when the item is selected and the grey one otherwise.
            findViewById<LinearLayout>(R.id.ll_select_icon_item).setBackgroundResource(
                item.isSelect.yes { R.drawable.bg_orange_big_corner_trans }.no { R.drawable.bg_grey_edit_corner_trans }
            )
        }
    }

    // Three square icons per row, with 15dp spacing on both sides and between them
    override fun getItemView(layoutResId: Int, parent: ViewGroup?): View {
        val view = mLayoutInflater.inflate(R.layout.select_icon_item, parent, false)
        // On a 1080px screen where 15dp is 45px, (1080 - 180) / 3 gives 300px per side.
        val width =
            (ScreenUtils.widthPixels(mContext) - dp2px(15) * 4) / 3
        view.layoutParams = (view.layoutParams).apply {
            height = width
            this.width = width
        }
        return view
    }

    fun selectedStatus(): Boolean {
        return data.any { it.isSelect }
    }

    /**
     * Returns the last selected index, or 0 when none is selected, so check selectedStatus first.
     */
    fun getSelectedPosition(): Int {
        var selectedIndex = 0
        data.forEachIndexed { index, item ->
            if (item.isSelect) {
                selectedIndex = index
            }
        }
        return selectedIndex
    }
}
