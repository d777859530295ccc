/*
 * Phone-style keypad fragment that types into a TextView owned by the host and reports each change
 * through FrgKeypadEvent. The host must supply the text view, back button and listener through the
 * chained setters before onViewCreated runs, because the back-button listeners are attached there
 * and the key handlers read textInput. Each key press or deletion ends in afterPressKey, which
 * shows or hides the back button and fires onEmpty and onBack.
 */
package com.caltenix.solopin.android.frg

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.Common

class FrgKeypad : Fragment() {

    companion object {
        /**
         * onPressKey gets the whole text after a key is appended. onEmpty fires whenever the text
         * ends up empty. onBack gets the current text after every press or deletion, including ""
         * after clearing.
         */
        interface FrgKeypadEvent{
            fun onPressKey(value:String)
            fun onFinish()
            fun onEmpty()
            fun onBack(value:String)
        }
    }

    private var event: FrgKeypadEvent? = null
    private var textInput: TextView? = null
    private var buttonBack: Button? = null
    private var withPhoneFormat: Boolean? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.content_phonepad, null,true)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listBtn = ArrayList<Button?>()
        listBtn.add(view?.findViewById(R.id.btn_1))
        listBtn.add(view?.findViewById(R.id.btn_2))
        listBtn.add(view?.findViewById(R.id.btn_3))
        listBtn.add(view?.findViewById(R.id.btn_4))
        listBtn.add(view?.findViewById(R.id.btn_5))
        listBtn.add(view?.findViewById(R.id.btn_6))
        listBtn.add(view?.findViewById(R.id.btn_7))
        listBtn.add(view?.findViewById(R.id.btn_8))
        listBtn.add(view?.findViewById(R.id.btn_9))
        listBtn.add(view?.findViewById(R.id.btn_0))
        listBtn.add(view?.findViewById(R.id.btn_sharp))
        listBtn.add(view?.findViewById(R.id.btn_asterisk))

        // Each button's tag is the character it types; a button without a tag is ignored by
        // pressButton.
        for (btn in listBtn){
            btn?.setOnClickListener {
                pressButton(btn)
            }
        }

        // If setButtonBack was not called before the view was created, buttonBack is null and no
        // delete listeners are attached.
        buttonBack?.setOnClickListener {
            deleteText(buttonBack)
        }
        // A long press clears all text; returning true consumes the event, so the plain click
        // handler does not also delete a character.
        buttonBack?.setOnLongClickListener {
            deleteText(buttonBack,true)
            true
        }
    }

    private fun pressButton(button: Button?){
        if (button?.tag==null) return
        // The tag is appended to the existing text: "12" plus tag "3" reports "123" to onPressKey.
        textInput?.append(button.tag.toString())
        event?.onPressKey(textInput?.text.toString())
        afterPressKey()
    }

    private fun deleteText(button: Button?, onLongClick: Boolean=false){
        // Empty text returns with no events; textInput must already be set, or the !! throws.
        if (textInput!!.text.isEmpty()) return
        if (onLongClick)
            textInput!!.text = ""
        else
            textInput!!.text = textInput?.text?.subSequence(0,if (textInput!!.text.isEmpty()) 0 else textInput!!.text.length-1).toString()
        afterPressKey()
    }

    /**
     * Does nothing if no back button was set; otherwise it shows the button only when it is not
     * already visible.
     */
    fun showButtonBack() {
        if(buttonBack==null)return
        if (buttonBack!!.visibility!=View.VISIBLE) Common.showView(buttonBack!!)
    }

    private fun afterPressKey(){
        val visibility = buttonBack?.visibility
        val isEmpty=textInput?.text?.isEmpty()!!
        // Empty text with a visible back button hides it; otherwise showButtonBack is called.
        // onBack fires last in every case.
        if (isEmpty){
            event?.onEmpty()
        }
        if (isEmpty && visibility?.equals(View.VISIBLE)!!){
            Common.hideView(buttonBack!!)
        }else{
            textInput?.text?.length!!
            showButtonBack()
        }

        event?.onBack(textInput?.text.toString())
    }

    /**
     * Each setter returns this, so the host can chain setTextInput, setButtonBack and setEvent.
     */
    fun setTextInput(textInput: TextView):FrgKeypad {
        this.textInput = textInput
        return this
    }

    fun setButtonBack(buttonBack: Button):FrgKeypad {
        this.buttonBack = buttonBack
        return this
    }

    fun setEvent(event: FrgKeypadEvent):FrgKeypad {
        this.event = event
        return this
    }
}
