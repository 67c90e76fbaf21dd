/*
 * Builds a questionnaire screen from the locally stored quiz items, collects the user's answers
 * and posts them as one formatted string. onCreateView loads the questions, and addNewQuestion
 * picks one of four view builders by the item's sub-category title. Each builder's listeners write
 * into the shared answers map keyed by question id, adding or removing entries as the user picks
 * or clears an answer. On submit the map is turned into paragraphs in question order, with a
 * placeholder for unanswered questions, and sent through the back-office service, whose null
 * response counts as success. The map must be created in onCreateView before any listener fires.
 */
package pt.aldalor.talhodaesquina

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener

class BOForm : Fragment() {

    /**
     * Holds only answered questions, keyed by question id. Smiles, text and single-choice answers
     * are one string, while multiple choice holds the selected options joined by semicolons.
     * Listeners remove the key when an answer is cleared, so an empty map means nothing has been
     * answered.
     */
    private var answers: MutableMap<Int, String>? = null
    /**
     * Rebuilt from scratch on every submit, so a retry after an error does not append to the
     * previous payload.
     */
    private var answersToSend: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bo_form, container, false)
        val theme = arguments!!.getString("INFO_THEME")!!
        Utils.navigationBar(view, theme, activity!!)
        answers = HashMap()
        answersToSend = ""
        val container = view.findViewById<LinearLayout>(R.id.container)
        val questions = App.instance.database.getInfoItemsFiltered("category", "Quiz", -1L, "orderValue", true)
        // addNewQuestion inserts each view at index 0, so reversing first makes the screen show
        // the questions in the order the query returned them.
        questions.reverse()
        for (eachQuestion in questions)
            addNewQuestion(inflater, container, eachQuestion)
        view.findViewById<View>(R.id.submit).setOnClickListener {
            // At least one answered question is required; otherwise only a toast is shown and
            // nothing is sent.
            if (!answers!!.isEmpty()) {
                // Disabled while the request is in flight to block a second submission, and
                // re-enabled in the response callback.
                view.findViewById<View>(R.id.submit).isEnabled = false
                val progressDialog = ProgressDialog(activity)
                progressDialog.isIndeterminate = true
                // Cancelling the wait dialog leaves the screen through back navigation.
                progressDialog.setOnCancelListener {
                    activity!!.onBackPressed()
                }
                progressDialog.show()
                progressDialog.setContentView(R.layout.wait)
                answersToSend = ""
                // questions are kept reversed for display; send them in their original order
                for (question in questions.reversed()) {
                    // For example, with Q1 answered 3 and Q2 unanswered, the payload becomes
                    // <p>Q1[WIT]3[WIT]</p><p>Q2[WIT](Não respondido)</p>, so every question is
                    // sent, answered or not.
                    answersToSend += if (answers!!.containsKey(question.id))
                        "<p>" + Utils.getValueFrom(question.optionsStored, "Question") + SEPARATOR + answers!![question.id] + SEPARATOR + "</p>"
                    else
                        "<p>" + Utils.getValueFrom(question.optionsStored, "Question") + SEPARATOR + DEFAULT + "</p>"
                }
                if (answersToSend!!.endsWith(SEPARATOR))
                    answersToSend = answersToSend!!.substring(0, answersToSend!!.lastIndexOf(SEPARATOR))
                App.instance.backOffice.postInfo("Resp_Questionario", answersToSend!!, object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The callback may arrive after the fragment is detached, when touching
                        // its views or activity would fail, so the response is ignored in that
                        // case.
                        if (isAdded) {
                            view.findViewById<View>(R.id.submit).isEnabled = true
                            progressDialog.dismiss()
                            // a null response means the submission succeeded
                            if (response == null)
                                // Dismissing the success dialog also leaves the form through back
                                // navigation.
                                AlertDialog.Builder(activity!!).setOnCancelListener {
                                    if (isAdded)
                                        activity!!.onBackPressed()
                                }.setMessage(getString(R.string.avaliacao_success))
                                        .show()
                            else
                                Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } else
                Toast.makeText(activity, getString(R.string.minimum_questions), Toast.LENGTH_SHORT).show()
        }
        return view
    }

    private fun addNewQuestion(inflater: LayoutInflater, containerLinear: LinearLayout, question: InfoItem) {
        // Items without a sub-category, or whose title matches none of the four types, get no view
        // and can never be answered, yet submit still sends them with the placeholder.
        if (question.subCategoryItem == null)
            return
        val subType = question.subCategoryItem
        when {
            // Titles are compared against the enum's string value, not its name, so SINGLE_CHOICE
            // matches a title of SINGLECHOICE.
            subType!!.title == AVAL_TYPES.SMILES.toString() ->
                containerLinear.addView(createSmilesQuestion(inflater, question), 0)
            subType.title == AVAL_TYPES.TEXT.toString() ->
                containerLinear.addView(createTextQuestion(inflater, question), 0)
            subType.title == AVAL_TYPES.SINGLE_CHOICE.toString() ->
                containerLinear.addView(createSingleChoiceQuestion(inflater, question), 0)
            subType.title == AVAL_TYPES.MULTIPLE_CHOICE.toString() ->
                containerLinear.addView(createMultipleChoiceQuestion(inflater, question), 0)
        }
    }

    private fun createSingleChoiceQuestion(inflater: LayoutInflater, question: InfoItem): View {
        val bigView = inflater.inflate(R.layout.bo_form_single_choice_question, null)
        bigView.findViewById<TextView>(com.facebook.R.id.title).text = Utils.getValueFrom(question.optionsStored, "Question")
        val answers = Utils.getValueFrom(question.optionsStored, "Answers")!!.split(SEMICOLON).toMutableList()
        // Answers is a semicolon-separated list, and reversing it before each insert at index 0
        // keeps the stored order in the radio group.
        answers.reverse()
        for (eachAnswer in answers) {
            val rb = inflater.inflate(R.layout.bo_form_radio_button, null) as RadioButton
            rb.tag = eachAnswer
            rb.text = eachAnswer
            rb.setOnClickListener {
                // Any button other than the Other one records its own text as the answer, locks
                // the free-text field and hides the keyboard.
                if (it.id != bigView.findViewById<View>(R.id.radio_other).id) {
                    this@BOForm.answers!![question.id] = rb.tag as String
                    bigView.findViewById<View>(R.id.other).isEnabled = false
                    (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(bigView.findViewById<View>(R.id.other).windowToken, 0)
                }
            }
            bigView.findViewById<ViewGroup>(R.id.radio_group).addView(rb, 0)
        }
        val radioOther = bigView.findViewById<RadioButton>(R.id.radio_other)
        val otherOption = Utils.getValueFrom(question.optionsStored, "Other")
        if (otherOption != null) {
            radioOther.visibility = View.VISIBLE
            radioOther.text = otherOption
            radioOther.setOnClickListener {
                bigView.findViewById<View>(R.id.other).isEnabled = true
                // Clearing the text fires the watcher with empty input, which drops any earlier
                // answer until the user types a new one.
                bigView.findViewById<EditText>(R.id.other).setText("")
                bigView.findViewById<View>(R.id.other).requestFocus()
            }
            bigView.findViewById<View>(R.id.other).visibility = View.VISIBLE
            bigView.findViewById<EditText>(R.id.other).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Input made only of whitespace or control characters removes the answer
                    // instead of storing an empty string, so the question counts as unanswered.
                    if (bigView.findViewById<EditText>(R.id.other).text.toString().trim { it <= ' ' }.isNotEmpty()) {
                        this@BOForm.answers!![question.id] = bigView.findViewById<EditText>(R.id.other).text.toString().trim { it <= ' ' }
                    } else if (this@BOForm.answers!!.containsKey(question.id))
                        this@BOForm.answers!!.remove(question.id)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        } else {
            // Without an Other entry in the item's options, both the extra radio button and its
            // text field stay hidden.
            radioOther.visibility = View.GONE
            bigView.findViewById<View>(R.id.other).visibility = View.GONE
        }
        return bigView
    }

    private fun createMultipleChoiceQuestion(inflater: LayoutInflater, question: InfoItem): View {
        val bigView = inflater.inflate(R.layout.bo_form_multiple_choice_question, null)
        bigView.findViewById<TextView>(com.facebook.R.id.title).text = Utils.getValueFrom(question.optionsStored, "Question")
        // Options come from the same semicolon-separated Answers value, reversed for the same
        // index-0 insertion as the single-choice builder.
        val answers = Utils.getValueFrom(question.optionsStored, "Answers")!!.split(SEMICOLON).toMutableList()
        answers.reverse()
        for (eachAnswer in answers) {
            val checkBox = inflater.inflate(R.layout.bo_form_check_box, null) as CheckBox
            checkBox.tag = eachAnswer
            checkBox.text = eachAnswer
            checkBox.typeface = ResourcesCompat.getFont(context!!, R.font.helvetica_font_xml)
            checkBox.setOnClickListener {
                // Toggles by the stored string, not the checkbox state. With A;B stored, tapping A
                // leaves B, tapping B then removes the key, and tapping C with nothing stored
                // stores C.
                if (this@BOForm.answers!!.containsKey(question.id)) {
                    if (!this@BOForm.answers!![question.id]!!.split(SEMICOLON).contains(checkBox.tag as String))
                        this@BOForm.answers!![question.id] = this@BOForm.answers!![question.id] + SEMICOLON + checkBox.tag as String
                    else {
                        val newString = this@BOForm.answers!![question.id]!!.split(SEMICOLON).minus(checkBox.tag as String).joinToString(SEMICOLON)
                        if (newString.isEmpty())
                            this@BOForm.answers!!.remove(question.id)
                        else
                            this@BOForm.answers!![question.id] = newString
                    }
                } else
                    this@BOForm.answers!![question.id] = checkBox.tag as String
            }
            bigView.findViewById<ViewGroup>(R.id.check_group).addView(checkBox, 0)
        }
        return bigView
    }

    private fun createTextQuestion(inflater: LayoutInflater, question: InfoItem): View {
        val bigView = inflater.inflate(R.layout.bo_form_text_question, null)
        bigView.findViewById<TextView>(com.facebook.R.id.title).text = Utils.getValueFrom(question.optionsStored, "Question")
        bigView.findViewById<EditText>(R.id.other).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Uses the same trim rule as the Other field, so a blank box leaves the question
                // unanswered.
                if (bigView.findViewById<EditText>(R.id.other).text.toString().trim { it <= ' ' }.isNotEmpty())
                    this@BOForm.answers!![question.id] = bigView.findViewById<EditText>(R.id.other).text.toString().trim { it <= ' ' }
                else if (this@BOForm.answers!!.containsKey(question.id))
                    this@BOForm.answers!!.remove(question.id)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        return bigView
    }

    private fun createSmilesQuestion(inflater: LayoutInflater, question: InfoItem): View {
        val bigView = inflater.inflate(R.layout.bo_form_smiles_question, null)
        bigView.findViewById<TextView>(com.facebook.R.id.title).text = Utils.getValueFrom(question.optionsStored, "Question")
        // Views smile_1 to smile_4 and their drawables are looked up by name, so the layout and
        // resources must provide all four ids plus both a smile_i and a smile_i_act drawable for
        // each.
        for (i in 1..4) {
            val smile = bigView.findViewById<ImageView>(resources.getIdentifier("smile_$i", "id", activity!!.packageName))
            smile.tag = "" + i
            smile.setOnClickListener {
                // Resetting all four faces first leaves only the tapped one highlighted, and
                // tapping the third stores 3 as the answer.
                clearAllSmiles(bigView)
                smile.setImageResource(resources.getIdentifier("smile_" + i + "_act", "drawable", activity!!.packageName))
                this@BOForm.answers!![question.id] = smile.tag as String
            }
        }
        return bigView
    }

    /**
     * Restores the inactive drawable on each of the four faces inside a single question view,
     * leaving other questions untouched.
     */
    private fun clearAllSmiles(view: View) {
        for (i in 1..4) {
            val smile = view.findViewById<ImageView>(resources.getIdentifier("smile_$i", "id", activity!!.packageName))
            smile.setImageResource(resources.getIdentifier("smile_$i", "drawable", activity!!.packageName))
        }
    }

    /**
     * Maps each question type to the sub-category title that addNewQuestion matches against.
     */
    enum class AVAL_TYPES private constructor(private val value: String) {
        SMILES("SMILES"),
        TEXT("TEXT"),
        SINGLE_CHOICE("SINGLECHOICE"),
        MULTIPLE_CHOICE("MULTIPLECHOICE");

        override fun toString(): String {
            return value
        }
    }

    companion object {
        /**
         * Splits the stored option lists and joins the selected multiple-choice answers.
         */
        private const val SEMICOLON = ";"
        /**
         * Separates the question text from its answer in each paragraph of the payload.
         */
        private const val SEPARATOR = "[WIT]"
        /**
         * Sent in place of an answer for every question missing from the answers map.
         */
        private const val DEFAULT = "(Não respondido)"
    }
}
