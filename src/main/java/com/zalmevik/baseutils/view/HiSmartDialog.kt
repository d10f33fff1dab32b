/*
 * Builds a modal dialog from settings collected by a fluent Builder: title, message, an optional
 * text field, and the text, colour and callback of each button. Builder setters only store values;
 * create() reads them all at once and applies them to a freshly inflated layout. When the text
 * field is shown, a text watcher drives the positive button's state: it turns blue and enabled
 * once the text is non-empty and differs from the preset text. The watcher also cuts input to 30
 * characters. On click, input shorter than 2 is refused with a toast; otherwise the trimmed text
 * goes to the positive callbacks and the dialog closes unless manual dismissal was requested.
 */
package com.zalmevik.baseutils.view

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.text.Selection
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zalmevik.base.R
import com.zalmevik.baseutils.Common
import com.zalmevik.baseutils.util.isRtl
import com.zalmevik.baseutils.util.showToast
import pers.victor.ext.addTextChangedListener
import pers.victor.ext.dp
import pers.victor.ext.findColor
import pers.victor.ext.findDrawable
import pers.victor.ext.gone
import pers.victor.ext.inflate
import pers.victor.ext.isVisible
import pers.victor.ext.value
import pers.victor.ext.visiable
import pers.victor.ext.yes

/**
 * A Dialog themed with R.style.CustomDialog; instances are meant to come from Builder.create(),
 * which fills in the content and window size.
 */
class HiSmartDialog(context: Context) : Dialog(context, R.style.CustomDialog) {

    /**
     * Holds the layout inflated by create(), so callers can reach its views after building; it
     * stays null on a dialog built any other way.
     */
    var dialogView: View? = null


    /**
     * With isEnabled false, the positive button starts grey and disabled when the text field is
     * shown, or when the message is empty; true skips both of these initial greying steps.
     */
    class Builder(context: Context,private val isEnabled: Boolean = false) {

        private var mContext: Context
        private var title: String = ""
        private var message: String = ""
        private var positiveButtonText: String = ""
        private var negativeButtonText: String = ""
        private var hintText: String = ""
        private var editText: String = ""
        /**
         * Receives the EditText itself after every text change, before the enable/disable logic
         * runs.
         */
        private var editTextChangeListener: ((EditText) -> Unit)? = null
        /**
         * Both positive callbacks may be set together; on a valid click the plain one runs first,
         * then the one that also receives the dialog.
         */
        private var positiveListener: ((String) -> Unit)? = null
        private var positiveListenerWithDialog: ((HiSmartDialog, String) -> Unit)? = null
        private var negativeListener: (() -> Unit)? = null
        private var toast = ""
        /**
         * Colour resource ids, resolved with findColor only in create(); the positive default is
         * grey until a setPositiveButton variant replaces it.
         */
        private var negativeTextColor = R.color.black2
        private var positiveTextColor = R.color.grey
        /**
         * True hides both the negative button and the divider beside it.
         */
        private var isGone = false
        /**
         * When true, the positive click runs its callbacks but leaves the dialog open.
         */
        private var isManualDismiss = false

        /**
         * Fills in default button labels so buttons show text even if their setters are never
         * called.
         */
        init {
            mContext = context
            positiveButtonText = context.getString(R.string.confirm)
            negativeButtonText = context.getString(R.string.cancel)
        }

        /**
         * Set the title value of the dialog
         *
         * @param title dialog title
         * @return Builder
         */
        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * Set the message value of the dialog
         *
         * @param message dialog message
         * @return Builder
         */
        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        /**
         * Set the edittext hint of the dialog
         *
         * @param hint edittext hint
         * @return Builder
         */
        fun setHint(hint: String): Builder {
            this.hintText = hint
            return this
        }

        /**
         * Set the toast value of the dialog
         *
         * @param toast dialog toast
         * @return Builder
         */
        fun setToast(toast: String): Builder {
            this.toast = toast
            return this
        }

        /**
         * Set the edittext of the dialog
         *
         * @param editText dialog editText
         * @return Builder
         */
        fun setEditText(editText: String): Builder {
            this.editText = editText
            return this
        }

        /**
         * Set the edittext change listener of the dialog
         *
         * @param editTextChangeListener dialog editText change listener
         * @return Builder
         */
        fun setEditTextChangeListener(editTextChangeListener: (EditText) -> Unit): Builder {
            this.editTextChangeListener = editTextChangeListener
            return this
        }

        /**
         * Set the inputType of the dialog
         *
         * @param inputType InputType.TYPE_XXX
         * @return Builder
         */
        private var inputType: Int = -1
        /**
         * The field above keeps -1 until this is called; create() applies it only when it is not
         * -1, so otherwise the field keeps the layout's own input type.
         */
        fun setInputType(inputType: Int): Builder {
            this.inputType = inputType
            return this
        }

        /**
         * Set the negative button gone
         *
         * @param isGone Whether the button is gone
         * @return Builder
         */
        fun setNegativeButtonStatus(isGone: Boolean = true): Builder {
            // Calling with no argument hides the negative button; passing false shows it again.
            this.isGone = isGone
            return this
        }

        /**
         * Set the negative button of the dialog
         *
         * @param text        button text
         * @param textColor   button color
         * @param func        button func
         * @return Builder
         */
        fun setNegativeButton(
            text: String = mContext.getString(R.string.cancel),
            textColor: Int = R.color.black2,
            func: () -> Unit
        ): Builder {
            // The listener runs after the dialog is dismissed, so it cannot keep the dialog open.
            this.negativeButtonText = text
            this.negativeListener = func
            this.negativeTextColor = textColor
            return this
        }

        /**
         * Set the positive button resource and its listener
         *
         * @param text     The Text on the button
         * @param textColor   button color
         * @param func listener ((HiSmartDialog, String) -> Unit)
         * @return Builder
         */

        fun setPositiveButtonWithDialog(
            text: String = mContext.getString(R.string.confirm),
            textColor: Int = R.color.blue_default,
            func: (HiSmartDialog, String) -> Unit
        ): Builder {
            // The dialog is passed along so that, combined with setManualDismiss(), the callback
            // can decide when to dismiss it.
            this.positiveButtonText = text
            this.positiveListenerWithDialog = func
            this.positiveTextColor = textColor
            return this
        }
        /**
         * Set the positive button resource and its listener
         *
         * @param text     The Text on the button
         * @param color   button color
         * @param func listener ((String) -> Unit)
         * @return Builder
         */
        fun setPositiveButton(
            text: String = mContext.getString(R.string.confirm),
            color: Int = R.color.blue_default,
            func: (String) -> Unit
        ): Builder {
            this.positiveButtonText = text
            this.positiveListener = func
            this.positiveTextColor = color
            return this
        }

        /**
         * Keep the dialog open after the positive button is clicked
         *
         * @return Builder
         */
        fun setManualDismiss(): Builder {
            this.isManualDismiss = true
            return this
        }

        /**
         * Create the custom dialog
         */
        fun create(): HiSmartDialog {
            // Each call makes a new dialog and inflates a new layout, so one Builder can produce
            // several independent dialogs.
            val dialog = HiSmartDialog(mContext)
            val layout = inflate(R.layout.hismart_dialog)
            // grey bottom-corner background for the disabled positive button, mirrored for RTL
            fun greyPositiveBackground(){
                // The grey shape rounds the bottom-right corner in left-to-right layouts and the
                // bottom-left corner in right-to-left ones, matching where the positive button
                // sits.
                if (! isRtl()) {
                    layout.findViewById<TextView>(R.id.tv_positive)
                        .background = findDrawable(R.drawable.bg_grey_corner_bot_right_10_trans)
                }else{
                    layout.findViewById<TextView>(R.id.tv_positive)
                        .background = findDrawable(R.drawable.bg_grey_corner_bot_left_10_trans)
                }
            }

            dialog.addContentView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Back presses and outside touches do not close the dialog; only the button handlers
            // below dismiss it.
            dialog.setCancelable(false)

            // set button texts and colors
            with(layout) {
                findViewById<TextView>(R.id.tv_negative).text = negativeButtonText
                findViewById<TextView>(R.id.tv_negative).setTextColor(findColor(negativeTextColor))
                findViewById<TextView>(R.id.tv_positive).text = positiveButtonText
                findViewById<TextView>(R.id.tv_positive).setTextColor(findColor(positiveTextColor))
            }

            // set title
            title.isEmpty().yes {
                layout.findViewById<TextView>(R.id.tv_title).gone()
            }.otherwise {
                layout.findViewById<TextView>(R.id.tv_title).visiable()
                layout.findViewById<TextView>(R.id.tv_title).text = title
            }

            // set message
            message.isEmpty().yes {
                layout.findViewById<TextView>(R.id.tv_message).gone()
            }.otherwise {
                layout.findViewById<TextView>(R.id.tv_message).visiable()
                layout.findViewById<TextView>(R.id.tv_message).text = message
            }

            // set margin
            if (layout.findViewById<TextView>(R.id.tv_title).visibility != View.GONE) {
                val layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                layoutParams.setMargins(32.dp, 4.dp, 32.dp, 13.dp)
                layout.findViewById<TextView>(R.id.tv_message)
                    .layoutParams = layoutParams
            }else{
                val layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                layoutParams.setMargins(21.dp,0.dp,21.dp,0.dp)
                layout.findViewById<TextView>(R.id.tv_message)
                    .layoutParams = layoutParams
                layout.findViewById<TextView>(R.id.tv_message).gravity = Gravity.CENTER_HORIZONTAL
                layout.findViewById<TextView>(R.id.tv_message).gravity = Gravity.CENTER
            }

            // set edittext
            (hintText.isEmpty() && editText.isEmpty()).yes {
                layout.findViewById<NoEmojiEditText>(R.id.et_content).gone()
            }.otherwise {
                layout.findViewById<NoEmojiEditText>(R.id.et_content).visiable()
                layout.findViewById<NoEmojiEditText>(R.id.et_content).hint = hintText
                layout.findViewById<NoEmojiEditText>(R.id.et_content).setText(editText)
                // Puts the caret after the preset text so typing appends to it.
                layout.findViewById<NoEmojiEditText>(R.id.et_content).apply {
                    Selection.setSelection(this.text, this.text.length)
                }
                // Starts disabled because the field still holds exactly the preset text, which the
                // watcher below also treats as unchanged.
                if (!isEnabled){
                    greyPositiveBackground()
                    layout.findViewById<TextView>(R.id.tv_positive).isEnabled=false

                }
                // Runs after every edit, including edits made by this watcher itself.
                layout.findViewById<NoEmojiEditText>(R.id.et_content).addTextChangedListener {
                    after {
                        editTextChangeListener?.let { it(layout.findViewById<NoEmojiEditText>(R.id.et_content)) }
                        // Example with preset "abc": typing "abcd" enables the button, deleting
                        // back to "abc" disables it, and clearing the field disables it too.
                        if (layout.findViewById<NoEmojiEditText>(R.id.et_content).value.isNotEmpty() && layout.findViewById<NoEmojiEditText>(R.id.et_content).value != editText) {
                            // Clearing the background removes the grey disabled shape that greyPositiveBackground()
                            // set.
                            layout.findViewById<TextView>(R.id.tv_positive).background=null
                            layout.findViewById<TextView>(R.id.tv_positive).setTextColor(findColor(R.color.blue_default))
                            layout.findViewById<TextView>(R.id.tv_positive).isEnabled = true
                        } else {
                            greyPositiveBackground()
                            layout.findViewById<TextView>(R.id.tv_positive).setTextColor(findColor(R.color.grey))
                            layout.findViewById<TextView>(R.id.tv_positive).isEnabled = false
                        }

                        // Only the exact combination TYPE_CLASS_TEXT or
                        // TYPE_TEXT_VARIATION_PASSWORD matches. It re-enables the button on every
                        // edit and overrides the decision just made above; any extra input-type
                        // flag makes this check fail.
                        if (inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            layout.findViewById<TextView>(R.id.tv_positive).background=null
                            layout.findViewById<TextView>(R.id.tv_positive).setTextColor(findColor(R.color.blue_default))
                            layout.findViewById<TextView>(R.id.tv_positive).isEnabled = true
                        }

                        // Cuts the text to 30 characters, so a 35-character paste keeps its first
                        // 30; deleting the excess fires this watcher again with the shortened
                        // text.
                        if (layout.findViewById<NoEmojiEditText>(R.id.et_content).length() > 30) {
                            layout.findViewById<NoEmojiEditText>(R.id.et_content).text.delete(
                                30, layout.findViewById<NoEmojiEditText>(R.id.et_content).length()
                            )
                        }
                        // Reaching exactly 30 characters, by typing or by the cut above, shows a
                        // centred toast. It uses the custom toast text if set, else the default
                        // length-rule message.
                        if (layout.findViewById<NoEmojiEditText>(R.id.et_content).length() == 30) {
                            val lengthToast =
                                if (toast.isEmpty()) Toast.makeText(
                                    mContext,
                                    Common.context.getString(R.string.rule_name_length),
                                    Toast.LENGTH_SHORT
                                ) else Toast.makeText(mContext, toast, Toast.LENGTH_SHORT)
                            lengthToast.setGravity(Gravity.CENTER, 0, 0)
                            lengthToast.show()
                        }
                    }
                }
            }

            // Applied after the watcher is attached, so the watcher's password check compares
            // against the same value that is set on the field here.
            if (inputType != -1){
                layout.findViewById<NoEmojiEditText>(R.id.et_content).inputType = inputType
            }

            // A disabled-start dialog with no message also gets the grey, disabled positive
            // button, whether or not the text field is shown.
            if (!isEnabled){
                if (message.isEmpty()){
                    layout.findViewById<TextView>(R.id.tv_positive).apply {
                        greyPositiveBackground()
                        setTextColor(findColor(R.color.grey))
                        isEnabled = false
                    }
                }
            }

            // set status
            isGone.yes {
                layout.findViewById<TextView>(R.id.tv_negative).gone()
                layout.findViewById<View>(R.id.view_divider).gone()
            }.otherwise {
                layout.findViewById<TextView>(R.id.tv_negative).visiable()
                layout.findViewById<View>(R.id.view_divider).visiable()
            }

            // set negative button listener: with none given, Cancel only closes the dialog
            layout.findViewById<TextView>(R.id.tv_negative).setOnClickListener {
                // Dismisses first and then runs the optional callback; with none set, the button
                // only closes the dialog.
                dialog.dismiss()
                negativeListener?.invoke()
            }

            // set positive button listener
            (positiveListener == null&&positiveListenerWithDialog==null).yes {
                layout.findViewById<TextView>(R.id.tv_positive).isEnabled = false
                dialog.dismiss()
            }.otherwise {
                layout.findViewById<TextView>(R.id.tv_positive).setOnClickListener {
                    // The length check counts untrimmed text while the callbacks get trimmed text:
                    // "a" is refused, but " a" passes with length 2 and the callback receives "a".
                    if (layout.findViewById<NoEmojiEditText>(R.id.et_content).isVisible && layout.findViewById<NoEmojiEditText>(R.id.et_content).length() < 2) {
                        if (toast.isEmpty()) {
                            Common.context.getString(R.string.rule_name_length).showToast()
                        } else {
                            toast.showToast()
                        }
                        return@setOnClickListener
                    }
                    // Both callbacks receive the same trimmed string; either may be null and is
                    // then skipped.
                    positiveListener?.invoke(layout.findViewById<NoEmojiEditText>(R.id.et_content).text.toString().trim())
                    positiveListenerWithDialog?.invoke(dialog,layout.findViewById<NoEmojiEditText>(R.id.et_content).text.toString().trim())
                    // Without setManualDismiss() the dialog closes after the callbacks return.
                    if (!isManualDismiss){
                        dialog.dismiss()
                    }
                }
            }

            // Fixes the dialog window at 270dp by 150dp, whatever the content needs.
            dialog.window!!.attributes.apply {
                width = 270.dp
                height = 150.dp
            }
            // Exposes the same layout whose views the handlers above reference.
            dialog.dialogView = layout
            dialog.setContentView(layout)

            return dialog
        }

    }
}
