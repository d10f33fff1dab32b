/*
 * Shows policy entries as tappable text rows, and a tap opens the agreement screen through
 * SmartPath with a title, a local asset HTML page and the showButton flag. The click listener
 * reads contentType and the tapped item's type when the tap happens, not when the row is bound.
 * "condition" and "policy" each use their own title and asset folder. Any other contentType, null
 * included, uses the disclaimer title. Type 1 picks a fixed australia page and type 0 picks a page
 * named after h5Language; any other type, null included, opens nothing.
 */
package com.zalmevik.account.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalmevik.account.R
import com.zalmevik.baseutils.AppConfig
import com.zalmevik.baseutils.util.h5Language
import pers.victor.dramelor.SmartPath

/**
 * contentType and showButton are vars read inside the listener through the adapter, so changing
 * them affects later taps without rebinding rows.
 */
class PolicyListAdapter(val datas: List<PolicyBean>, var contentType:String?,var showButton:Boolean ,val context: Context) : RecyclerView.Adapter<PolicyListAdapter.InnerHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InnerHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.policy_list_item, parent, false)
        return InnerHolder(view)
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    /**
     * Each bind replaces the row's earlier click listener, so a recycled view responds only for
     * the position it was last bound to.
     */
    override fun onBindViewHolder(viewHolder: InnerHolder, position: Int) {
        viewHolder.itemText.text = datas[position].title
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.e("PolicyListAdapter","contentType is $contentType")
                Log.e("PolicyListAdapter",  "datas[$position].type is ${datas[position].type}")
                // Comparing a null contentType to a string gives false, so null reaches the final
                // else branch and gets disclaimer behaviour.
                if (contentType == "condition") {
                    when (datas[position].type) {
                        // Type 1 always opens CONDITIONS/australia/au.html, whatever h5Language
                        // is.
                        1 -> SmartPath.from(context)
                            .toPath("Account_UserAgreementActivity")
                            .putString(
                                "title_text",
                                String.format(context.getString(R.string.register_agreement_introduction),AppConfig.appName)
                            )
                            .putString(
                                "url",
                                "file:///android_asset/CONDITIONS/australia/au.html")
                            .putBoolean("tag",showButton)
                            .go()
                        0 -> SmartPath.from(context)
                            .toPath("Account_UserAgreementActivity")
                            .putString(
                                "title_text",
                                String.format(context.getString(R.string.register_agreement_introduction),AppConfig.appName)
                            )
                            .putString(
                                "url",
                                "file:///android_asset/CONDITIONS/" + h5Language + ".html")
                            .putBoolean("tag",showButton)
                            .go()
                    }
                } else if (contentType == "policy") {
                    // Type 1 in policy mode opens POLICY/australia/au.html, and a null type fails
                    // both tests, so nothing opens.
                    if(datas[position].type!=null && datas[position].type==(1)){
                        SmartPath.from(context)
                            .toPath("Account_UserAgreementActivity")
                            .putString(
                                "title_text",
                                String.format(context.getString(R.string.register_agreement_policy),AppConfig.appName)
                            )
                            .putString(
                                "url",
                                "file:///android_asset/POLICY/australia/au.html")
                            .putBoolean("tag",showButton)
                            .go()
                    }else if(datas[position].type!=null && datas[position].type==(0)){
                        // Builds the url the same way as condition mode, but from the POLICY
                        // folder and with the policy title.
                        SmartPath.from(context)
                            .toPath("Account_UserAgreementActivity")
                            .putString(
                                "title_text",
                                String.format(context.getString(R.string.register_agreement_policy),AppConfig.appName)
                            )
                            .putString(
                                "url",
                                "file:///android_asset/POLICY/" + h5Language + ".html")
                            .putBoolean("tag",showButton)
                            .go()
                    }
                } else {
                    // Type 1 in this fallback mode opens policyAndCondition/au.html, a folder the
                    // other two modes don't use.
                    if(datas[position].type!=null && datas[position].type==(1)){
                        SmartPath.from(context)
                            .toPath("Account_UserAgreementActivity")
                            .putString(
                                "title_text",
                                String.format(context.getString(R.string.disclaimer),AppConfig.appName)
                            )
                            .putString(
                                "url",
                                "file:///android_asset/policyAndCondition/au.html")
                            .putBoolean("tag",showButton)
                            .go()
                    }else if(datas[position].type!=null && datas[position].type==(0)){
                        // Type 0 here loads the same CONDITIONS page as condition mode but shows
                        // it under the disclaimer title.
                        SmartPath.from(context)
                            .toPath("Account_UserAgreementActivity")
                            .putString(
                                "title_text",
                                String.format(context.getString(R.string.disclaimer),AppConfig.appName)
                            )
                            .putString(
                                "url",
                                "file:///android_asset/CONDITIONS/" + h5Language + ".html")
                            .putBoolean("tag",showButton)
                            .go()
                    }
                }
            }
        })
    }

    /**
     * Looks up the title view once per inflated row, so binds don't repeat the search.
     */
    class InnerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemText: TextView

        init {
            itemText = itemView.findViewById(R.id.tv_policy)
        }
    }

    /**
     * type chooses which page a tap opens and title is the row text; this adapter never reads
     * content.
     */
    class PolicyBean(
        var type: Int?,var title: String?,var content: String?)
}
