/*
 * Shows the languages from LanguageListManager.initLanguage in a RecyclerView and marks the
 * selected entry with blue text and a visible RtlImageView. Tapping a row's container sets
 * isSelected on that entry, clears it on every other entry, and redraws all rows. After any tap,
 * exactly one entry is selected. getData hands back the list the adapter changes, so the caller
 * can read which language was picked.
 */
package com.zalmevik.hismartinternational.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.baseutils.Common
import com.zalmevik.baseutils.bean.LanguageEntity
import com.zalmevik.baseutils.util.LanguageListManager
import com.zalmevik.baseutils.view.RtlImageView
import com.zalmevik.hismartinternational.R
import pers.victor.ext.findColor
import pers.victor.ext.no
import pers.victor.ext.yes

class MultilingualAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var languageList: ArrayList<LanguageEntity> = LanguageListManager.initLanguage()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageHolder {
        val view =
            LayoutInflater.from(Common.context).inflate(R.layout.multilingual_item, parent, false)
        return LanguageHolder(view)
    }

    override fun getItemCount(): Int {
        return languageList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_multilingual_item).text =
            languageList[position].languageName
        // Both branches set the color and the icon visibility because row views are reused;
        // setting only the selected case would leave a stale highlight on a recycled row.
        if (languageList[position].isSelected) {
            holder.itemView.findViewById<TextView>(R.id.tv_multilingual_item).setTextColor(findColor(R.color.blue_default))
            holder.itemView.findViewById<RtlImageView>(R.id.rtl_multilingual_item).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_multilingual_item)
                .setTextColor(findColor(R.color.text_black))
            holder.itemView.findViewById<RtlImageView>(R.id.rtl_multilingual_item).visibility =
                View.GONE
        }
        holder.itemView.findViewById<LinearLayout>(R.id.ll_container).setOnClickListener {
            // Select only the tapped language
            languageList.forEachIndexed { index, languageEntity ->
                languageEntity.isSelected = (index == position).yes {
                    true
                }.no {
                    false
                }
            }
            // A full refresh is needed because the previously selected row can be anywhere in the
            // list. For example, tapping index 2 while index 0 was selected changes how both rows
            // look.
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the adapter's own list rather than a new one, so it reflects the isSelected flags
     * set by the latest tap.
     */
    fun getData(): ArrayList<LanguageEntity> {
        return languageList
    }

    class LanguageHolder(view: View) :
        RecyclerView.ViewHolder(view)
}
