/*
 * Builds the login UI in code: a centered vertical column inside a full-screen frame, holding a
 * title, labeled username and password fields, a button, an error line and a spinner. Every color
 * is fixed at construction from the eink flag, and focus listeners swap in freshly built drawables
 * for the focused look. Submitting, by the button or the keyboard Done action, validates the input
 * and hands the credentials to onSubmit. The caller then drives the form through setBusy,
 * setError, prefill and focusForEntry.
 */
package com.jalnonia.v2

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.jalnonia.Lang

// Login form. Manual views so the eink toggle (klar schwarz auf weiss,
// keine Grauabstufungen) is just a color swap on the same structure.
class LoginScreen(
    context: Context,
    prefillUser: String,
    private val eink: Boolean,
    private val onSubmit: (user: String, pass: String) -> Unit,
) {
    /**
     * Clickable, so touches on the empty background are consumed here rather than reaching views
     * beneath the frame.
     */
    val root: FrameLayout

    private val userField: EditText
    private val passField: EditText
    private val loginBtn: Button
    private val errorView: TextView
    private val progress: ProgressBar

    private val density = context.resources.displayMetrics.density
    /**
     * Converts dp to pixels, truncating; at density 2.0, dp(24) gives 48 px.
     */
    private fun dp(v: Int) = (v * density).toInt()

    private val bgColor = if (eink) Color.WHITE else Color.parseColor("#0A0A1A")
    private val panelColor = if (eink) Color.WHITE else Color.parseColor("#1A1A2E")
    private val accentColor = if (eink) Color.BLACK else Color.parseColor("#BB86FC")
    private val textColor = if (eink) Color.BLACK else Color.WHITE
    private val dimColor = if (eink) Color.parseColor("#4D4D4D") else Color.parseColor("#B3B3B3")
    private val errorColor = if (eink) Color.BLACK else Color.parseColor("#E64D4D")
    private val hairline = if (eink) Color.BLACK else Color.parseColor("#33FFFFFF")
    // Text on a filled accent (focused) button.
    private val onAccent = Color.WHITE

    init {
        root = FrameLayout(context).apply { setBackgroundColor(bgColor); isClickable = true }
        // The panel is at most 420 dp wide and keeps 24 dp free on each side on narrow screens; at
        // density 2.0 and a 720 px width, min(840, 624) gives 624 px.
        val panelW = minOf(dp(420), context.resources.displayMetrics.widthPixels - dp(48))

        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(panelW, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }
        TextView(context).apply {
            text = "Oros"
            setTextColor(accentColor)
            textSize = 34f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(32))
            col.addView(this, matchWidth())
        }
        col.addView(label(context, Lang.s("username")), matchWidth())
        userField = field(context, password = false).apply {
            setText(prefillUser)
            imeOptions = EditorInfo.IME_ACTION_NEXT
            setAutofillHints("username")
            importantForAutofill =
                View.IMPORTANT_FOR_AUTOFILL_YES
        }
        col.addView(userField, fieldLp())

        col.addView(label(context, Lang.s("password")), matchWidth().apply { topMargin = dp(16) })
        passField = field(context, password = true).apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            setAutofillHints("password")
            importantForAutofill =
                View.IMPORTANT_FOR_AUTOFILL_YES
            // Only the Done action submits and reports itself handled; other actions return false,
            // so the system handles them as usual.
            setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) { submit(); true } else false
            }
        }
        col.addView(passField, fieldLp())

        loginBtn = Button(context).apply {
            text = Lang.s("login")
            setTextColor(textColor)
            textSize = 18f
            isAllCaps = false
            // With the animator cleared, the drawn background is the only visual state change.
            stateListAnimator = null
            background = buttonBg(false)
            setOnClickListener { submit() }
            // Focus, as from a D-pad or keyboard, fills the button with the accent and switches
            // its text to onAccent; losing focus restores both.
            setOnFocusChangeListener { _, has ->
                background = buttonBg(has)
                setTextColor(if (has) onAccent else textColor)
            }
        }
        // -1 gives MATCH_PARENT width, and the height is fixed at 54 dp.
        col.addView(loginBtn, LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(28) })

        errorView = TextView(context).apply {
            setTextColor(errorColor)
            textSize = 14f
            gravity = Gravity.CENTER
            // Starts GONE, so the hidden error takes no space until setError shows it.
            visibility = View.GONE
            setPadding(0, dp(16), 0, 0)
        }
        col.addView(errorView, matchWidth())

        progress = ProgressBar(context).apply {
            isIndeterminate = true
            indeterminateTintList = android.content.res.ColorStateList.valueOf(accentColor)
            visibility = View.GONE
        }
        col.addView(progress, LinearLayout.LayoutParams(dp(40), dp(40)).apply {
            topMargin = dp(20)
            gravity = Gravity.CENTER_HORIZONTAL
        })

        root.addView(col)
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private fun matchWidth() = LinearLayout.LayoutParams(-1, -2)
    private fun fieldLp() = LinearLayout.LayoutParams(-1, dp(50))

    private fun label(context: Context, text: String) =
        TextView(context).apply {
            this.text = text
            setTextColor(dimColor)
            textSize = 13f
            setPadding(dp(2), 0, 0, dp(6))
        }

    private fun field(context: Context, password: Boolean) = EditText(context).apply {
        setTextColor(textColor)
        setHintTextColor(dimColor)
        textSize = 17f
        setPadding(dp(14), dp(12), dp(14), dp(12))
        isSingleLine = true
        // The password variation masks input; the username field disables suggestions.
        inputType = if (password)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        background = fieldBg(false)
        // A new drawable on each focus change swaps between the thin hairline border and the
        // thicker accent border.
        setOnFocusChangeListener { _, has -> background = fieldBg(has) }
    }

    private fun fieldBg(focused: Boolean) = GradientDrawable().apply {
        setColor(panelColor)
        cornerRadius = dp(if (eink) 4 else 8).toFloat()
        setStroke(dp(if (focused) 2 else 1), if (focused) accentColor else hairline)
    }

    private fun buttonBg(focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) accentColor else panelColor)
        cornerRadius = dp(if (eink) 4 else 8).toFloat()
        // The button border stays accent-colored in both states; only its fill changes with focus.
        setStroke(dp(if (eink) 1 else 2), accentColor)
    }

    private fun submit() {
        // Only the username is trimmed; the password goes on exactly as typed.
        val user = userField.text.toString().trim()
        val pass = passField.text.toString()
        // A blank field shows an error and never calls onSubmit; a username of only spaces counts
        // as blank after trimming.
        if (user.isEmpty() || pass.isEmpty()) {
            setError(Lang.s("all_fields_required"))
            return
        }
        // Clears any earlier error before handing off, so a stale message isn't shown while the
        // caller works.
        setError(null)
        onSubmit(user, pass)
    }

    fun setBusy(busy: Boolean) {
        // Disables every input while busy, so neither the button nor Done can start a second
        // submission; half alpha marks the button as inactive.
        loginBtn.isEnabled = !busy
        loginBtn.alpha = if (busy) 0.5f else 1f
        userField.isEnabled = !busy
        passField.isEnabled = !busy
        progress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    fun setError(msg: String?) {
        // Null and empty both hide the line, which is how callers clear it.
        if (msg.isNullOrEmpty()) {
            errorView.visibility = View.GONE
        } else {
            errorView.text = msg
            errorView.visibility = View.VISIBLE
        }
    }

    fun prefill(user: String) {
        // Puts the cursor after the prefilled name, then empties the password and resets error and
        // busy state, so the form is ready for fresh entry.
        userField.setText(user)
        userField.setSelection(user.length)
        passField.setText("")
        setError(null)
        setBusy(false)
    }

    fun focusForEntry() {
        // Username prefilled -> go straight to password (the fast re-login
        // path); otherwise start at the username field.
        val u = userField.text
        if (u != null && u.isNotEmpty()) passField.requestFocus() else userField.requestFocus()
    }
}
