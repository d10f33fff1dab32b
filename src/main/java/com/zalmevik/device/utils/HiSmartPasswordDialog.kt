/*
 * Builds a modal text-entry dialog, typically for a password, whose content and buttons are
 * configured on a nested builder. Callers chain the Builder setters in any order; they only store
 * values. create() then inflates the layout, hides an empty title, message or input field, and
 * picks message margins from whether the title shows. It also wires the show-password checkbox and
 * both buttons, and the positive button hands the trimmed field text to whichever callbacks were
 * set. The returned dialog is not cancelable and keeps the inflated view in dialogView.
 */
package com.zalmevik.device.utils

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.text.Selection
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalmevik.baseutils.Common
import com.zalmevik.baseutils.view.NoEmojiEditText
import com.zalmevik.baseutils.view.RtlCheckBox
import com.zalmevik.device.R
import pers.victor.ext.addTextChangedListener
import pers.victor.ext.findColor
import pers.victor.ext.getDp
import pers.victor.ext.gone
import pers.victor.ext.inflate
import pers.victor.ext.visiable
import pers.victor.ext.yes

class HiSmartPasswordDialog(context: Context) : Dialog(context, R.style.CustomDialog) {
    /**
     * Set by create() to the inflated layout so code holding the dialog can reach its views; null
     * until then.
     */
    var dialogView: View? = null

    /**
     * Setters only store values and return the builder for chaining; no view is touched until
     * create(), so setter order does not matter.
     */
    class Builder(context: Context, private val isEnabled: Boolean = false) {
        private var mContext: Context = context
        private var title = ""
        private var message = ""
        private var hintText = ""
        private var editText = ""
        /**
         * -1 keeps the layout's own input type; any other value is applied to the field in
         * create() and also decides whether typing re-enables the positive button.
         */
        private var inputType = -1
        /**
         * When true, create() hides both the negative button and its divider.
         */
        private var isGone = false
        private var negativeButtonText = mContext.getString(R.string.cancel)
        private var positiveButtonText = mContext.getString(R.string.ok)
        private var negativeTextColor = R.color.black2
        private var positiveTextColor = R.color.blue_default
        private var negativeListener: (() -> Unit)? = null
        private var positiveListener: ((String) -> Unit)? = null
        private var positiveListenerWithDialog: ((dialog: HiSmartPasswordDialog, string: String) -> Unit)? = null
        /**
         * When true, tapping positive no longer dismisses, so a callback must close the dialog,
         * for example through the dialog passed to positiveListenerWithDialog.
         */
        private var isManualDismiss = false
        private var editTextChangeListener: ((EditText) -> Unit)? = null

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setHint(hint: String): Builder {
            this.hintText = hint
            return this
        }

        fun setEditText(editText: String): Builder {
            this.editText = editText
            return this
        }

        fun setEditTextChangeListener(editTextChangeListener: ((EditText) -> Unit)): Builder {
            this.editTextChangeListener = editTextChangeListener
            return this
        }

        fun setInputType(inputType: Int): Builder {
            this.inputType = inputType
            return this
        }

        /**
         * The parameter defaults to true, so a bare call hides the negative button, while the
         * field itself starts false.
         */
        fun setNegativeButtonStatus(isGone: Boolean = true): Builder {
            this.isGone = isGone
            return this
        }

        fun setNegativeButton(
            text: String = mContext.getString(R.string.cancel),
            textColor: Int = R.color.black2,
            func: () -> Unit
        ): Builder {
            this.negativeButtonText = text
            this.negativeListener = func
            this.negativeTextColor = textColor
            return this
        }

        /**
         * This setter defaults the label to confirm, unlike the field's initial ok. Its callback
         * also receives the dialog, which together with setManualDismiss lets the callback decide
         * when to dismiss.
         */
        fun setPositiveButtonWithDialog(
            text: String = mContext.getString(R.string.confirm),
            textColor: Int = R.color.blue_default,
            func: (dialog: HiSmartPasswordDialog, string: String) -> Unit
        ): Builder {
            this.positiveButtonText = text
            this.positiveListenerWithDialog = func
            this.positiveTextColor = textColor
            return this
        }

        /**
         * Can be combined with setPositiveButtonWithDialog: on click both callbacks run, this one
         * first, with the same text. Whichever setter is called last decides the label and color.
         */
        fun setPositiveButton(
            text: String = mContext.getString(R.string.confirm),
            textColor: Int = R.color.blue_default,
            func: (String) -> Unit
        ): Builder {
            this.positiveButtonText = text
            this.positiveListener = func
            this.positiveTextColor = textColor
            return this
        }

        fun setManualDismiss(): Builder {
            this.isManualDismiss = true
            return this
        }

        fun create(): HiSmartPasswordDialog {
            val dialog = HiSmartPasswordDialog(mContext)
            val dialogView = inflate(R.layout.hismart_password_dialog)
            dialog.addContentView(dialogView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Back key and outside taps cannot close the dialog, so apart from an explicit
            // dismiss() the button handlers below are what close it.
            dialog.setCancelable(false)
            // 内容为空时，不显示控件
            title.isEmpty().yes {
                dialogView.findViewById<TextView>(R.id.tv_title).gone()
            }.otherwise {
                dialogView.findViewById<TextView>(R.id.tv_title).visiable()
                dialogView.findViewById<TextView>(R.id.tv_title).text = title
            }
            message.isEmpty().yes {
                dialogView.findViewById<TextView>(R.id.tv_message).gone()
            }.otherwise {
                dialogView.findViewById<TextView>(R.id.tv_message).visiable()
                dialogView.findViewById<TextView>(R.id.tv_message).text = message
            }
            // Depends on the title visibility set just above. With a title, the message gets 32dp
            // sides, 4dp top and 13dp bottom. Without one, it gets 21dp sides, no vertical margin
            // and centered text.
            if (dialogView.findViewById<TextView>(R.id.tv_title).visibility != View.GONE) {
                val CONTENT_LINE_SPACE_TOP = 4
                val CONTENT_HORIZONTAL_MARGIN = 32
                val CONTENT_LINE_SPACE_DOWN = 13
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(
                        CONTENT_HORIZONTAL_MARGIN.getDp(),
                        CONTENT_LINE_SPACE_TOP.getDp(),
                        CONTENT_HORIZONTAL_MARGIN.getDp(),
                        CONTENT_LINE_SPACE_DOWN.getDp()
                )
                dialogView.findViewById<TextView>(R.id.tv_message).layoutParams = layoutParams
            } else {
                val CONTENT_HORIZONTAL_MARGIN = 21
                val CONTENT_LINE_SPACE_DOWN = 0
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(
                        CONTENT_HORIZONTAL_MARGIN.getDp(),
                        CONTENT_LINE_SPACE_DOWN.getDp(),
                        CONTENT_HORIZONTAL_MARGIN.getDp(),
                        CONTENT_LINE_SPACE_DOWN.getDp()
                )
                dialogView.findViewById<TextView>(R.id.tv_message).layoutParams = layoutParams
                dialogView.findViewById<TextView>(R.id.tv_message).gravity = Gravity.CENTER_HORIZONTAL
                dialogView.findViewById<TextView>(R.id.tv_message).gravity = Gravity.CENTER
            }
            // The field is shown when either a hint or preset text exists, and hidden only when
            // both are empty.
            if (hintText.isEmpty() && editText.isEmpty()) {
                dialogView.findViewById<NoEmojiEditText>(R.id.et_content).gone()
            } else {
                dialogView.findViewById<NoEmojiEditText>(R.id.et_content).visiable()
                dialogView.findViewById<NoEmojiEditText>(R.id.et_content).hint = hintText

                dialogView.findViewById<NoEmojiEditText>(R.id.et_content).setText(editText)
                // Moves the cursor after the preset text, so a preset of "abcd" leaves the cursor
                // at 4 instead of 0.
                Selection.setSelection(dialogView.findViewById<NoEmojiEditText>(R.id.et_content).text, dialogView.findViewById<NoEmojiEditText>(R.id.et_content).text.length)

                dialogView.findViewById<NoEmojiEditText>(R.id.et_content).addTextChangedListener {
                    after {
                        editTextChangeListener?.invoke(dialogView.findViewById<NoEmojiEditText>(R.id.et_content))
                        // Checks the builder's stored type, not the field's current one, so
                        // toggling the checkbox does not change the result. The match is exact:
                        // only TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD (0x81) qualifies.
                        // When it matches, each edit clears the positive button's background,
                        // colors it blue and enables it.
                        if (inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                            val tvPositive = dialogView.findViewById<TextView>(R.id.tv_positive)
                            tvPositive.background = null
                            tvPositive.setTextColor(findColor(R.color.blue_default))
                            tvPositive.isEnabled = true
                        }
                    }
                }
            }
            // Runs after the text listener is attached; that listener reads the builder field, not
            // the view, so this order does not affect its check.
            if (inputType != -1) {
                dialogView.findViewById<NoEmojiEditText>(R.id.et_content).inputType = inputType
            }
            // Reset before the listener below is registered, so this call fires nothing and the
            // field keeps the type set above.
            dialogView.findViewById<RtlCheckBox>(R.id.password_cb).isChecked = false
            // A checked box shows the text as plain TYPE_CLASS_TEXT. Unchecking restores the
            // type set above (the builder's, or the layout's when -1). The soft keyboard is hidden
            // first, using the dialog view's window token.
            val hiddenInputType = dialogView.findViewById<NoEmojiEditText>(R.id.et_content).inputType
            dialogView.findViewById<RtlCheckBox>(R.id.password_cb).setOnCheckedChangeListener { _, b ->
                val inputManager: InputMethodManager = Common.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(dialogView.windowToken, 0)

                if (b) {
                    dialogView.findViewById<NoEmojiEditText>(R.id.et_content).inputType = InputType.TYPE_CLASS_TEXT
                } else {
                    dialogView.findViewById<NoEmojiEditText>(R.id.et_content).inputType = hiddenInputType
                }
            }
            // Labels and colors come from the builder; the colors are resource ids, resolved here
            // through findColor.
            dialogView.findViewById<TextView>(R.id.tv_negative).text = negativeButtonText
            dialogView.findViewById<TextView>(R.id.tv_negative).setTextColor(findColor(negativeTextColor))
            dialogView.findViewById<TextView>(R.id.tv_positive).text = positiveButtonText
            dialogView.findViewById<TextView>(R.id.tv_positive).setTextColor(findColor(positiveTextColor))
            // isGone hides the divider together with the negative button.
            isGone.yes {
                dialogView.findViewById<TextView>(R.id.tv_negative).gone()
                dialogView.findViewById<View>(R.id.view_divider).gone()
            }.otherwise {
                dialogView.findViewById<TextView>(R.id.tv_negative).visiable()
                dialogView.findViewById<View>(R.id.view_divider).visiable()
            }
            (negativeListener == null).yes {
                dialogView.findViewById<TextView>(R.id.tv_negative).setOnClickListener { dialog.dismiss() }
            }.otherwise {
                dialogView.findViewById<TextView>(R.id.tv_negative).setOnClickListener {
                    dialog.dismiss()
                    negativeListener!!.invoke()
                }
            }

            (positiveListener == null && positiveListenerWithDialog == null).yes {
                // With no positive callback the button just dismisses, and setManualDismiss has no
                // effect.
                dialogView.findViewById<TextView>(R.id.tv_positive).setOnClickListener { dialog.dismiss() }
            }.otherwise {
                dialogView.findViewById<TextView>(R.id.tv_positive).setOnClickListener {
                    // Dismissal is skipped only when setManualDismiss was called, so the callbacks
                    // below can keep the dialog open.
                    if (!isManualDismiss) {
                        dialog.dismiss()
                    }
                    // The text is trimmed before delivery, so "  1234 " arrives as "1234"; each
                    // callback reads the field again and gets the same value.
                    positiveListener?.invoke(dialogView.findViewById<NoEmojiEditText>(R.id.et_content).text.toString().trim())
                    positiveListenerWithDialog?.invoke(dialog, dialogView.findViewById<NoEmojiEditText>(R.id.et_content).text.toString().trim())
                }
            }
            // The window is sized to 270 by 150 dp, each converted to pixels by getDp, through the
            // window's current attributes.
            val CUSTOM_DIALOG_WIDTH = 270
            val CUSTOM_DIALOG_HEIGHT = 150
            dialog.window!!.attributes.apply {
                width = CUSTOM_DIALOG_WIDTH.getDp()
                height = CUSTOM_DIALOG_HEIGHT.getDp()
            }
            // Stored before returning so callers, including positive callbacks that receive the
            // dialog, can look up views through it.
            dialog.dialogView = dialogView
            dialog.setContentView(dialogView)
            return dialog
        }
    }
}
